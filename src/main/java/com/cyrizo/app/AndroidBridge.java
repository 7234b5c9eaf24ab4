/*
 * Exposes native helpers to the page's JavaScript, which calls the annotated methods on a WebView
 * background thread. Each instance owns at most one MediaPlayer in voicePlayer. voiceOpen decodes
 * base64 audio into an unlinked cache file, prepares the player and returns its duration; the
 * other voice methods act on that player, and voiceClose releases it. openVoicePanel builds a
 * second instance with its own player and posts it to the UI thread, where run() shows a dialog.
 * The remaining calls pass the signed-in owner and page arguments to other helpers, posting UI
 * work to the UI thread.
 */
package com.cyrizo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;

/**
 * One instance serves as the dialog-building Runnable, the button's click listener and the
 * dialog's dismiss listener, so all three reach the same voicePlayer.
 */
public class AndroidBridge implements DialogInterface.OnDismissListener,
                                      android.view.View.OnClickListener, Runnable {
    /**
     * The host activity, used for UI-thread posting, the cache directory, starting activities and
     * finding the WebView.
     */
    private final MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    // Opens donation page 
    @JavascriptInterface
    public void openDonate() {
        // Bridge calls arrive off the UI thread, so starting the activity is posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, DonateActivity.class));
            }
        });
    }

    // Opens the phone notification settings.
    @JavascriptInterface
    public void phoneNotificationSettings() {
        NotificationSettingsActivity.open(activity);
    }
/*
 * Plays one base64 recording in native Android media, inside a dialog
 * with a play/pause button.
 */
    @JavascriptInterface
    public boolean openVoicePanel(String base64Audio) {
        // A fresh bridge gets its own voicePlayer, so panel playback stays apart from the player
        // the page drives through this instance's voice methods.
        AndroidBridge bridge = new AndroidBridge(activity);
        // A result of -1 means the audio was too large or could not be decoded or prepared;
        // voiceOpen has already released the fresh bridge's player, and false tells the page no
        // dialog will appear.
        if (bridge.voiceOpen(base64Audio) < 0) return false;
        // The fresh bridge is itself the Runnable, so run() builds the dialog on the UI thread.
        activity.runOnUiThread(bridge);
        return true;
    }

    /**
     * Any dismissal, including the Close button, releases the player.
     */
    @Override
    public void onDismiss(DialogInterface d) { voiceClose(); }

    @SuppressLint("SetTextI18n")
    @Override
    public void run() {
        try {
            // Throwing here sends control to the catch, which releases the player instead of
            // showing a dialog on a closing window.
            if (activity.isFinishing() || activity.isDestroyed()) throw new IllegalStateException();
            Button play = new Button(activity);
            play.setText("Play / Pause");
            play.setOnClickListener(this);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Voice message");
            dialog.setView(play);
            // A null listener only dismisses the dialog, and that dismissal reaches onDismiss.
            dialog.setNegativeButton("Close", null);
            dialog.setOnDismissListener(this);
            dialog.show();
            // Playback starts once the dialog is up; an exception while building or showing the
            // dialog lands in the catch and releases the player.
            voiceStart();
        } catch (Exception ignored) { voiceClose(); }
    }

    @Override
    public void onClick(android.view.View v) {
        try {
            // The field is read once into a local, so a concurrent voiceClose cannot null it
            // between the check and the call; using an already released player throws, and the
            // catch then clears the field.
            MediaPlayer player = voicePlayer;
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else player.start();
        } catch (Exception ignored) { voiceClose(); }
    }

    /**
     * Null when nothing is open; each voiceOpen replaces it.
     */
    private MediaPlayer voicePlayer;
    @JavascriptInterface
    public int voiceOpen(String base64Audio) {
        // The previous player is released first, so an instance never holds two players.
        voiceClose();
        java.io.RandomAccessFile raf = null;
        try {
            // The cap is on base64 characters: 12582912 characters decode to at most 9437184
            // bytes. A null argument throws here and ends in -1.
            if (base64Audio.length() > 12582912) return -1;
            // Malformed base64 throws, which also ends in -1.
            byte[] data = android.util.Base64.decode(base64Audio, android.util.Base64.DEFAULT);
            java.io.File file = java.io.File.createTempFile("voice", ".tmp", activity.getCacheDir());
            raf = new java.io.RandomAccessFile(file, "rw");
            // The file is unlinked at once; its data stays reachable through the open descriptor,
            // so nothing is left in the cache directory.
            file.delete();
            raf.write(data);
            java.io.FileDescriptor fd = raf.getFD();
            MediaPlayer player = new MediaPlayer();
            // Stored before setDataSource, so if setup throws, the voiceClose after the catch
            // still releases this player.
            voicePlayer = player;
            player.setDataSource(fd);
            // The descriptor is closed right after the player has taken it, before prepare;
            // setting raf to null keeps the catch from closing it again.
            raf.close(); raf = null;
            // Formats the player cannot handle throw here. The injected page script answers the
            // resulting -1 by re-encoding the audio as WAV and calling again.
            player.prepare();
            int duration = player.getDuration();
            // An unknown duration of -1 is clamped to 0, so any non-negative result means success
            // and only -1 means failure.
            return duration < 0 ? 0 : duration;
        } catch (Exception e) {
            try { if (raf != null) raf.close(); } catch (Exception ignored) {}
        }
        // Reached only through the catch, since the try always returns.
        voiceClose();
        return -1;
    }
    /**
     * Like the accessors below, this does nothing, or returns 0 or false, when no player is open.
     */
    @JavascriptInterface public void voiceStart() {
        MediaPlayer player = voicePlayer;
        if (player != null) player.start();
    }
    @JavascriptInterface public void voicePause() {
        MediaPlayer player = voicePlayer;
        if (player != null) player.pause();
    }
    /**
     * Positions are in milliseconds, the same unit as the duration voiceOpen returns.
     */
    @JavascriptInterface public void voiceSeek(int positionMs) {
        MediaPlayer player = voicePlayer;
        if (player != null) player.seekTo(positionMs);
    }
    @JavascriptInterface public int voicePosition() {
        MediaPlayer player = voicePlayer;
        return player == null ? 0 : player.getCurrentPosition();
    }
    @JavascriptInterface public boolean voicePlaying() {
        MediaPlayer player = voicePlayer;
        return player != null && player.isPlaying();
    }
    @JavascriptInterface public void voiceClose() {
        MediaPlayer player = voicePlayer;
        // The field is cleared before release, so later accessors see no player rather than a
        // released one.
        if (player != null) { voicePlayer = null; player.release(); }
    }

    // Offline outbox, chat journal and own video staging. The owner is always the signed-in
    // account, never a value from the page.
    private String owner() { return VoicePlayerStyler.outboxOwner(activity); }

    // Starts a voice message for the chat, or stops and queues the one recording.
    @JavascriptInterface public void outboxVoice(String chat) {
        // The owner is read on the bridge thread; only the toggle itself is posted to the UI
        // thread.
        String owner = owner();
        activity.runOnUiThread(() -> OfflineOutboxVoice.toggle(activity, owner, chat));
    }
    @JavascriptInterface public long outboxVoiceSeconds() {
        // -1 means no recording is in progress; otherwise it returns the seconds value
        // OfflineOutboxVoice reports.
        return OfflineOutboxVoice.active() ? OfflineOutboxVoice.seconds() : -1;
    }
    // Picks an "image" or "video" to queue for the chat.
    @JavascriptInterface public void outboxPick(String chat, String kind) {
        // Owner comes from the account; chat and kind come from the page as given.
        Intent pick = new Intent(activity, OfflineOutboxPickerActivity.class)
                .putExtra("owner", owner()).putExtra("chat", chat).putExtra("kind", kind);
        activity.runOnUiThread(() -> activity.startActivity(pick));
    }
    @JavascriptInterface public boolean journalRecord(String message) {
        // The message must parse as a JSON object; a parse error or any failure in record gives
        // false.
        try { return RecentChatJournal.record(activity, owner(), new JSONObject(message)); }
        catch (Exception ignored) { return false; }
    }
    @JavascriptInterface public void journalRemove(String chat, String message) { RecentChatJournal.remove(activity, owner(), chat, message); }
    @JavascriptInterface public String journalList() { return RecentChatJournal.list(activity, owner()); }
    @JavascriptInterface public String journalThread(String chat) {
        // Looks up the stored row for the chat and returns what fallbackThread makes of it.
        return RecentChatJournal.fallbackThread(RecentChatJournal.row(activity, owner(), chat));
    }
    // One packet of the page's own video upload, staged for the chat the page shows. Its ack goes
    // back to the page as a web message.
    @JavascriptInterface public void senderStage(String raw) {
        // Packets that fail isPacket are dropped and get no ack.
        if (!SenderVideoStage.isPacket(raw)) return;
        activity.runOnUiThread(() -> {
            WebView web = activity.findViewById(R.id.webview);
            Uri page = web == null || web.getUrl() == null ? null : Uri.parse(web.getUrl());
            // With no page loaded, the packet is dropped.
            if (page == null) return;
            Uri origin = Uri.parse(page.getScheme() + "://" + page.getAuthority());
            try {
                // An ack for sequence 7 that succeeded is posted as
                // {"senderStageAck":"7","ok":true}. A bad JSON packet or a failing receive is
                // swallowed, and no ack is sent.
                SenderVideoStage.receive(activity, owner(), page.getQueryParameter("chat"), new JSONObject(raw), (seq, ok) ->
                        activity.runOnUiThread(() -> web.postWebMessage(PlatformApi.newWebMessage(
                                "{\"senderStageAck\":\"" + seq + "\",\"ok\":" + ok + "}"), origin)));
            } catch (Exception ignored) {}
        });
    }
}
