/*
 * Records one voice clip at a time, using static fields shared by toggle, finish and cancel on the
 * main thread. toggle checks the owner and chat, asks for microphone permission if needed, then
 * starts an AAC recording into a temp file from OfflineOutbox. A second toggle for the same owner
 * and chat calls finish. finish rejects very short clips, then streams the file into
 * OfflineOutbox.enqueueAttachment on a worker thread and deletes the file. cancel stops the
 * recorder and deletes the file; the MAX timer calls it.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

/**
 * Records voice messages for the offline outbox. A recording still running
 * after MAX_MS is discarded.
 */
final class OfflineOutboxVoice {
  private static final long MAX_MS = 120_000L;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Volatile so that active() and seconds() read the latest value set by toggle, finish or cancel.
   */
  private static volatile boolean recording = false;
  private static volatile long began;
  private static MediaRecorder recorder; private static File temp;
  private static String owner, chat;
  private static final Runnable MAX = () -> cancel();
  static boolean active() { return recording; }
  /**
   * Whole seconds since start, rounded down: 2,500 ms elapsed gives 2. The result is 0 when
   * nothing is recording.
   */
  static long seconds() { return recording ? Math.max(0L,(SystemClock.elapsedRealtime()-began)/1000L) : 0L; }
  static void toggle(Activity a, String o, String c) {
    if (!OfflineOutbox.foreground(o) || !OfflineOutbox.chatOk(c)) return;
    // A tap for a different owner or chat only throws away the running clip; it does not start a
    // new one.
    if (recorder != null) { if (o.equals(owner) && c.equals(chat)) finish(a); else cancel(); return; }
    // Without permission, it asks with request code 8102 and returns, so the user has to tap
    // again.
    if (Build.VERSION.SDK_INT >= 23 && a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      a.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8102);
      Toast.makeText(a,"Allow microphone access, then tap the mic again",Toast.LENGTH_LONG).show(); return;
    }
    try {
      temp = OfflineOutbox.newVoiceTemp(a,o);
      MediaRecorder r = new MediaRecorder(); recorder = r;
      r.setAudioSource(MediaRecorder.AudioSource.MIC);
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      r.setAudioEncodingBitRate(48_000); r.setAudioSamplingRate(24_000);
      r.setOutputFile(temp.getAbsolutePath()); r.prepare(); r.start();
      // State is set only after start() succeeds, so a failed start leaves recording false, and
      // cancel in the catch cleans up.
      owner = o; chat = c; began = SystemClock.elapsedRealtime(); recording = true;
      MAIN.postDelayed(MAX, MAX_MS);
    } catch (Exception e) { cancel(); Toast.makeText(a,"Microphone could not start",Toast.LENGTH_SHORT).show(); }
  }
  static void finish(Activity a) {
    if (recorder == null) return;
    MAIN.removeCallbacks(MAX);
    // Copies the fields and clears them before the recorder stops, so that toggle and cancel see
    // nothing to stop during the rest of this method.
    MediaRecorder r = recorder; File f = temp; String o = owner, c = chat;
    long elapsed = SystemClock.elapsedRealtime()-began;
    recorder = null; temp = null; owner = null; chat = null; recording = false;
    // stop() can throw when almost nothing was captured; release() runs either way.
    try { r.stop(); } catch(Exception ignored) {} finally { r.release(); }
    if (f == null) return;
    // Clips under 700 ms or under 200 bytes are deleted. For example, 650 ms or a 150-byte file is
    // rejected.
    if (elapsed < 700L || f.length() < 200L) {
      f.delete(); Toast.makeText(a,"Recording too short",Toast.LENGTH_SHORT).show(); return;
    }
    new Thread(() -> {
      try(FileInputStream in = new FileInputStream(f)) {
        // The duration is rounded down to whole seconds and is at least 1. For example, 3,400 ms
        // gives 3.
        OfflineOutbox.enqueueAttachment(a,o,c,in,"voice-message.m4a","audio/mp4","voice",(int)Math.max(1L,elapsed/1000L));
      } catch(Exception e) { a.runOnUiThread(() -> Toast.makeText(a,"Voice message could not be queued",Toast.LENGTH_SHORT).show()); }
      finally { f.delete(); }
    },"72-offline-voice").start();
  }
  /**
   * Works when nothing is recording: null recorder and null file are skipped.
   */
  static void cancel() { MAIN.removeCallbacks(MAX); MediaRecorder r=recorder; File f=temp; recorder=null; temp=null; owner=null; chat=null; recording=false; if(r!=null){try{r.stop();}catch(Exception ignored){}finally{r.release();}} if(f!=null)f.delete(); }
}
