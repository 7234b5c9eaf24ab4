package com.cyrizo.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-account queue of files waiting to be sent to a chat: attachments picked while offline and
 * recorded voice messages. Each account has its own folder under the no-backup files, with the
 * queued files and an index of entries.
 */
final class OfflineOutbox {
    /**
     * 25 MiB, a little above the largest own video the site stages.
     */
    private static final long MAX_BYTES = 25L * 1024 * 1024;
    private OfflineOutbox() {}

    /** The site's chat ids: 1 to 20 digits. */
    static boolean chatOk(String chat) { return chat != null && chat.matches("[0-9]{1,20}"); }

    /** An owner as VoicePlayerStyler.outboxOwner makes it: 64 lowercase hex characters. */
    static boolean ownerOk(String owner) { return owner != null && owner.matches("[0-9a-f]{64}"); }

    static boolean accountMatches(Context c, String owner) { return ownerOk(owner) && owner.equals(VoicePlayerStyler.outboxOwner(c)); }

    /** True while the app is visible and owner is the signed-in account. */
    static boolean foreground(String owner) { return PushApplication.isAppVisible() && accountMatches(null, owner); }

    /**
     * The owner string becomes part of the path, so it must pass ownerOk first.
     */
    private static File folder(Context c, String owner) throws IOException {
        if (!ownerOk(owner)) throw new IOException("Sign in to queue messages");
        File dir = new File(new File(c.getNoBackupFilesDir(), "offline-outbox-v1"), owner);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Offline outbox unavailable");
        return dir;
    }

    static File newVoiceTemp(Activity a, String owner) throws IOException { return File.createTempFile("voice-", ".part", folder(a, owner)); }

    /**
     * Copies the stream into the owner's outbox and adds its entry to the index. A copy past
     * MAX_BYTES is deleted and refused; the message of every failure can be shown as it is.
     */
    static synchronized void enqueueAttachment(Activity a, String owner, String chat, InputStream in, String name,
            String mime, String kind, int seconds) throws IOException {
        if (!accountMatches(a, owner) || !chatOk(chat)) throw new IOException("Sign in again to queue this file");
        File dir = folder(a, owner), file = new File(dir, UUID.randomUUID() + ".bin");
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192]; long total = 0; int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
                if (total > MAX_BYTES) throw new IOException("This file is too large for the offline outbox");
                out.write(buffer, 0, n);
            }
            if (total == 0) throw new IOException("This file is empty");
            File index = new File(dir, "outbox.json");
            JSONArray entries = read(index);
            entries.put(new JSONObject().put("chat", chat).put("file", file.getName())
                    .put("name", name == null || name.isEmpty() ? "attachment" : name.length() > 200 ? name.substring(0, 200) : name)
                    .put("mime", mime == null ? "application/octet-stream" : mime).put("kind", kind)
                    .put("seconds", seconds).put("time", System.currentTimeMillis()));
            AiOfflineArchive.atomic(index, entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            file.delete();
            throw e instanceof IOException ? (IOException) e : new IOException("Could not queue this file");
        }
    }

    static void enqueueUri(Activity a, String owner, String chat, Uri uri, String name, String type, String kind) throws IOException {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Could not open this file");
            enqueueAttachment(a, owner, chat, in, name, type, kind, 0);
        }
    }

    private static JSONArray read(File index) {
        try { return new JSONArray(new String(new AtomicFile(index).readFully(), StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return new JSONArray(); }
    }
}
