/*
 * Exercises the page-facing side of MainActivity for a signed-in account on a chat page: the
 * data-export download interface, the multi-image photo picker, the offline outbox for images and
 * voice, voice playback, the message journal and staged video uploads. Before each test, openChat
 * grants audio and image permissions, sets the login cookies, launches the activity, loads chat 12
 * and keeps the AndroidBridge object for direct calls. Results are checked on disk, in no-backup
 * folders split by account owner, and through the web messages that the MessagedWebView shadow
 * records. Asynchronous work is waited for with SiteJobsTest.await.
 */
package com.cyrizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The parts the site's page calls, from MainActivity on a chat page of the signed-in account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridgeTest.MessagedWebView.class)
public class PageBridgeTest {
    private Application app;
    private MainActivity activity;
    private WebView web;
    /**
     * The object the activity registered as AndroidBridge. Tests call its methods directly, as
     * page script would.
     */
    private AndroidBridge bridge;

    /** Keeps the web messages the app posts to the page. */
    @Implements(WebView.class)
    public static class MessagedWebView extends ShadowWebView {
        /**
         * The data of each posted WebMessage, in posting order. Tests read them by index.
         */
        final List<String> messages = new ArrayList<>();
        /**
         * The class-level Config installs this shadow for every WebView in these tests. Posting
         * only records the data and ignores the target origin.
         */
        @Implementation protected void postWebMessage(WebMessage message, Uri origin) { messages.add(message.getData()); }
    }

    /**
     * Permissions and cookies are set before the activity is built, so both are in place when it
     * starts.
     */
    @Before public void openChat() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        signIn("u1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainScreenTest.web(activity);
        // Puts the WebView on chat 12. The outbox, journal and staging calls below use the same
        // chat id.
        web.loadUrl("https://site.example/?chat=12");
        bridge = (AndroidBridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
    }

    static void signIn(String user) {
        // Sets the user id and remember cookies on the site. Switching the user id changes the
        // owner whose journal and folders are used, as the journal test shows.
        CookieManager.getInstance().setCookie("https://site.example", "72virgin_user_id=" + user);
        CookieManager.getInstance().setCookie("https://site.example", "72virgin_remember=fedcba9876543210fedcba9876543210");
    }

    /**
     * Resolves a folder at no-backup files dir / name / the owner string from
     * VoicePlayerStyler.outboxOwner, so each account's files are kept apart.
     */
    private File folder(String name) { return new File(new File(app.getNoBackupFilesDir(), name), VoicePlayerStyler.outboxOwner(app)); }

    /**
     * Reads the outbox index as a JSON array. A missing index counts as empty instead of failing.
     */
    private JSONArray queued() throws Exception {
        File index = new File(folder("offline-outbox-v1"), "outbox.json");
        return index.exists() ? new JSONArray(new String(Files.readAllBytes(index.toPath()))) : new JSONArray();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The chat subdomain's cookie must go with the download, but only while the WebView is on data
     * controls. From a chat page, enqueue still answers "ok" but no request reaches
     * DownloadManager. A link on another host is answered "invalid".
     */
    @Test public void dataExportIsQueuedWithTheSessionCookieOnlyFromDataControls() {
        CookieManager.getInstance().setCookie("https://chat.site.example", "session=abc");
        SalaamDataDownload download = (SalaamDataDownload) shadowOf(web).getJavascriptInterface("SalaamDataDownload");
        // The query value is 32 copies of "0a", 64 hex characters in all.
        String link = "https://chat.site.example/?cg_data_download=" + "0a".repeat(32);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        web.loadUrl("https://chat.site.example/c/abc");
        assertEquals("ok", download.enqueue(link));
        // Idling lets any posted enqueue run before the request count is read.
        idle();
        assertEquals(0, shadowOf(downloads).getRequestCount());
        web.loadUrl("https://chat.site.example/settings/data-controls");
        assertEquals("invalid", download.enqueue("https://evil.example/?cg_data_download=" + "0a".repeat(32)));
        assertEquals("ok", download.enqueue(link));
        idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(link, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    }

    /**
     * On a chat page, MODE_OPEN_MULTIPLE goes to OfflineOutboxPickerActivity, which opens the
     * system photo picker. Twelve clip items come back, and the page receives only the first ten
     * in order, so index 9 holds item 10. A single-file input still gets the plain chooser.
     */
    @Test public void multiImageInputOnAChatOpensThePhotoPickerAndGetsAtMostTen() {
        Uri[][] picked = {null};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web, value -> picked[0] = value, new MainScreenTest.Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent toPicker = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineOutboxPickerActivity.class.getName(), toPicker.getComponent().getClassName());
        OfflineOutboxPickerActivity picker = Robolectric.buildActivity(OfflineOutboxPickerActivity.class, toPicker).setup().get();
        Intent photos = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.getAction());
        ClipData clip = ClipData.newRawUri("photos", Uri.parse("content://media/picker/0/1"));
        // Adds items 2 to 12 after item 1, the raw URI, for twelve items.
        for (int i = 2; i <= 12; i++) clip.addItem(new ClipData.Item(Uri.parse("content://media/picker/0/" + i)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(picker).receiveResult(photos, Activity.RESULT_OK, result);
        assertEquals(10, picked[0].length);
        assertEquals("content://media/picker/0/10", picked[0][9].toString());

        assertTrue(chrome.onShowFileChooser(web, value -> {}, new MainScreenTest.Params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * outboxPick for chat 12 with kind "image" opens the picker, which asks for a document. Once
     * the result is handled, the outbox index holds a draft entry for chat 12. The file it names,
     * in the owner's outbox folder, holds the picked bytes.
     */
    @Test public void pickedImageIsQueuedInTheOwnersOutbox() throws Exception {
        bridge.outboxPick("12", "image");
        idle();
        OfflineOutboxPickerActivity picker = Robolectric.buildActivity(OfflineOutboxPickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent documents = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        File photo = new File(app.getFilesDir(), "cat.jpg");
        Files.write(photo.toPath(), "cat photo bytes".getBytes());
        shadowOf(picker).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // await idles the looper repeatedly until the picker is finishing, and only then is the
        // index read.
        SiteJobsTest.await(() -> picker.isFinishing());
        JSONObject entry = queued().getJSONObject(0);
        assertEquals("12", entry.getString("chat"));
        assertEquals("draft", entry.getString("kind"));
        assertArrayEquals("cat photo bytes".getBytes(), Files.readAllBytes(new File(folder("offline-outbox-v1"), entry.getString("file")).toPath()));
    }

    /**
     * The first outboxVoice starts a recording whose file shows up as voice-* in the outbox
     * folder. After two seconds outboxVoiceSeconds reports 2. The second call stops it and queues
     * a voice entry with seconds 2, after which the count reads -1. Starting and stopping at once
     * gives the too-short toast and leaves a single entry.
     */
    @Test public void voiceToggleRecordsAndQueuesAndDropsATooShortOne() throws Exception {
        bridge.outboxVoice("12");
        idle();
        File[] recording = folder("offline-outbox-v1").listFiles((dir, name) -> name.startsWith("voice-"));
        // Gives the recording file content, 600 zero bytes, before it is stopped.
        Files.write(recording[0].toPath(), new byte[600]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, bridge.outboxVoiceSeconds());
        bridge.outboxVoice("12");
        idle();
        SiteJobsTest.await(() -> { try { return queued().length() == 1; } catch (Exception e) { return false; } });
        JSONObject entry = queued().getJSONObject(0);
        assertEquals("voice", entry.getString("kind"));
        assertEquals(2, entry.getInt("seconds"));
        assertEquals(-1, bridge.outboxVoiceSeconds());

        bridge.outboxVoice("12");
        bridge.outboxVoice("12");
        idle();
        assertEquals("Recording too short", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued().length());
    }

    /**
     * voiceOpen returns the 1000 ms duration. 300 ms after voiceStart it is playing at 300.
     * Pausing and seeking to 600 leaves it stopped at 600, and voiceClose resets the position to
     * 0.
     */
    @Test public void voiceMessagePlaysStartsPausesSeeksAndCloses() {
        // Robolectric's MediaPlayer does not decode: it is told the length of the clip, one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // 44 header bytes plus 8000 data bytes. At mono, 8000 Hz and 8 bits, 8000 bytes is one
        // second, matching the length given to ShadowMediaPlayer.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // A standard WAV header: RIFF size 36 plus the data size, a 16-byte fmt chunk with PCM
        // format 1, one channel, 8000 samples and 8000 bytes per second, block align 1, 8 bits per
        // sample, then the data chunk size.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        assertEquals(1000, bridge.voiceOpen(Base64.encodeToString(wav.array(), Base64.NO_WRAP)));
        bridge.voiceStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(bridge.voicePlaying());
        assertEquals(300, bridge.voicePosition());
        bridge.voicePause();
        bridge.voiceSeek(600);
        idle();
        assertFalse(bridge.voicePlaying());
        assertEquals(600, bridge.voicePosition());
        bridge.voiceClose();
        assertEquals(0, bridge.voicePosition());
    }

    /**
     * journalRecord accepts message 5 and refuses the older message 4 of the same chat, so only
     * the newest per chat is kept. journalThread renders HTML with the message id and the text
     * escaped. As u2 the list is empty; back as u1, removing chat 12 message 5 empties it.
     */
    @Test public void journalKeepsTheNewestConfirmedMessagePerChatForItsAccount() throws Exception {
        assertTrue(bridge.journalRecord("{\"chat\":\"12\",\"msg\":\"5\",\"name\":\"Sam\",\"text\":\"See you <b>soon</b>\"}"));
        assertFalse(bridge.journalRecord("{\"chat\":\"12\",\"msg\":\"4\",\"name\":\"Sam\",\"text\":\"older\"}"));
        assertEquals("Sam", new JSONArray(bridge.journalList()).getJSONObject(0).getString("name"));
        String thread = bridge.journalThread("12");
        assertTrue(thread.startsWith("<div class=\"chat-window") && thread.contains("data-msg-id=\"5\"")
                && thread.contains("See you &lt;b&gt;soon&lt;/b&gt;"));
        signIn("u2");
        assertEquals("[]", bridge.journalList());
        signIn("u1");
        bridge.journalRemove("12", "5");
        assertEquals("[]", bridge.journalList());
    }

    /**
     * Five packets go through senderStage, each tagged with a number that comes back in a
     * senderStageAck web message. The start is ok. A chunk at offset 4 is refused, and the same
     * bytes at offset 0 are accepted. The end is ok, and bind attaches message id 77 and its URLs.
     * The staged bytes then sit in the played-video archive as 12-77-video.mp4.
     */
    @Test public void stagedOwnVideoIsAdoptedIntoTheArchiveAndEveryPacketAcked() throws Exception {
        MessagedWebView page = Shadow.extract(web);
        byte[] video = "a small own video for staging".getBytes();
        JSONObject base = new JSONObject().put("token", "abcdefghijklmnopqrstuvwx").put("chat", "12");
        // For each packet in turn, the ack number and ok flag expected.
        String[][] expected = {{"1", "true"}, {"2", "false"}, {"3", "true"}, {"4", "true"}, {"5", "true"}};
        JSONObject[] packets = {
                new JSONObject(base.toString()).put("op", "stageStart").put("lane", "video").put("size", video.length).put("mime", "video/mp4"),
                new JSONObject(base.toString()).put("op", "stageChunk").put("lane", "video").put("offset", 4).put("data", Base64.encodeToString(video, Base64.NO_WRAP)),
                new JSONObject(base.toString()).put("op", "stageChunk").put("lane", "video").put("offset", 0).put("data", Base64.encodeToString(video, Base64.NO_WRAP)),
                new JSONObject(base.toString()).put("op", "stageEnd").put("lane", "video"),
                new JSONObject(base.toString()).put("op", "stageBind").put("id", "77").put("url", "https://site.example/uploads/v.mp4")
                        .put("poster", "https://site.example/uploads/p.jpg").put("videoReady", true)};
        for (int i = 0; i < packets.length; i++) {
            bridge.senderStage(new JSONObject().put("senderStage", expected[i][0]).put("packet", packets[i]).toString());
            // Copied into a final local so the lambda can capture it. await waits until this
            // packet's ack has been posted.
            int acks = i + 1;
            SiteJobsTest.await(() -> page.messages.size() == acks);
            assertEquals("{\"senderStageAck\":\"" + expected[i][0] + "\",\"ok\":" + expected[i][1] + "}", page.messages.get(i));
        }
        File archive = folder("played-video-archive-v1");
        assertArrayEquals(video, Files.readAllBytes(new File(archive, "12-77-video.mp4").toPath()));
        // JSONObject.toString escapes forward slashes, so the poster path appears as
        // uploads\/p.jpg in the index file.
        assertTrue(new String(Files.readAllBytes(new File(archive, "index.json").toPath())).contains("uploads\\/p.jpg"));
    }
}
