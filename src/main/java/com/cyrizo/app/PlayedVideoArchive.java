package com.cyrizo.app;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Per-account archive of the videos played or sent in chats: for each message its video and
 * poster URLs, and the files adopted from the sender's own staging.
 */
final class PlayedVideoArchive {
    private PlayedVideoArchive() {}

    /** An https URL on the site's own host, on the default port, without user info. */
    static boolean senderSourceOk(String url) {
        if (url == null || url.length() > 2048) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("site.example".equals(uri.getHost()) || "www.site.example".equals(uri.getHost()));
    }

    /**
     * The owner's archive folder, made if needed; null for a bad owner, chat or message id, which
     * all become part of its paths.
     */
    private static File folder(Context c, String owner, String chat, String id) {
        if (!OfflineOutbox.ownerOk(owner) || !OfflineOutbox.chatOk(chat) || id == null || !id.matches("[1-9][0-9]{0,19}")) return null;
        File dir = new File(new File(c.getNoBackupFilesDir(), "played-video-archive-v1"), owner);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    static void remember(Context c, String owner, String chat, String id, String source) { put(c, owner, chat, id, "video", source); }

    static void rememberSenderPoster(Context c, String owner, String chat, String id, String poster) { put(c, owner, chat, id, "poster", poster); }

    /**
     * Moves a staged file into the owner's archive as the given kind of the message. True when it
     * is stored and indexed.
     */
    static synchronized boolean adoptSender(Context c, String owner, String chat, String id, String kind, String mime, File staged) {
        File dir = folder(c, owner, chat, id);
        if (dir == null || !kind.matches("video|poster|poster-visible") || staged == null || !staged.isFile()) return false;
        File target = new File(dir, chat + "-" + id + "-" + kind + "." + mime.substring(mime.indexOf('/') + 1));
        if (!staged.renameTo(target)) {
            try (InputStream in = new FileInputStream(staged); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } catch (Exception e) { target.delete(); return false; }
        }
        if (put(c, owner, chat, id, "file-" + kind, target.getName())) return true;
        target.delete();
        return false;
    }

    /**
     * The index maps "chat/id" to the message's entry and is written atomically.
     */
    private static synchronized boolean put(Context c, String owner, String chat, String id, String key, String value) {
        File dir = folder(c, owner, chat, id);
        if (dir == null) return false;
        File index = new File(dir, "index.json");
        try {
            JSONObject all;
            try { all = new JSONObject(new String(new AtomicFile(index).readFully(), StandardCharsets.UTF_8)); }
            catch (Exception ignored) { all = new JSONObject(); }
            JSONObject entry = all.optJSONObject(chat + "/" + id);
            if (entry == null) all.put(chat + "/" + id, entry = new JSONObject());
            entry.put(key, value);
            AiOfflineArchive.atomic(index, all.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) { return false; }
    }
}
