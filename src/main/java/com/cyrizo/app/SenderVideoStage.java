/*
 * Stages a sender's own video, canonical poster and visible poster for one outbox owner from JSON
 * packets, then hands the finished files to PlayedVideoArchive. receive validates each packet and
 * queues handle on a single worker thread, so STAGES is read and changed only from that thread. A
 * Pending holds one token, chat and message id plus one Lane per file, and a Lane fills by
 * strictly ordered chunks. Files finished before stageBind wait in their Lane until the bind
 * adopts them, while those finished after it are adopted at stageEnd.
 */
package com.cyrizo.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Video lanes accept 16 bytes up to 24 MiB (25,165,824 bytes), and poster lanes up to 768 KiB
 * (786,432 bytes).
 */
final class SenderVideoStage {
    static final int CHUNK = 24 * 1024;
    static final long IMAGE_LIMIT = 768L * 1024;
    static final long VIDEO_LIMIT = 24L * 1024 * 1024;
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{24}");
    private static final Pattern MSG = Pattern.compile("[1-9][0-9]{0,19}");
    private static final Pattern SEQ = Pattern.compile("[1-9][0-9]{0,8}");
    private static final Map<String, Pending> STAGES = new HashMap<>();
    /**
     * One thread with a queue of eight runs every handle call in arrival order. A ninth queued
     * packet makes execute throw, and receive answers that with a failed ack.
     */
    private static final ThreadPoolExecutor WORKER =
            new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(8), r -> {
                        Thread t = new Thread(r, "72VirginOwnVideo");
                        t.setDaemon(true);
                        return t;
                    });

    static {
        // Lets the single daemon thread exit after five idle seconds; the pool starts a new one on
        // the next packet.
        WORKER.allowCoreThreadTimeOut(true);
    }

    interface Ack {
        void complete(String seq, boolean ok);
    }

    private SenderVideoStage() {
    }

    static boolean isPacket(String raw) {
        // A cheap pre-filter on the raw text before any JSON parsing. 34,500 characters leaves
        // room for a 32 KiB chunk of base64 plus its envelope.
        return raw != null && raw.length() <= 34500 && raw.contains("\"senderStage\":");
    }

    static void receive(Context app, String owner, String chat, JSONObject root, Ack ack) {
        String seq = root.optString("senderStage");
        JSONObject packet = root.optJSONObject("packet");
        // A bad sequence number or a missing packet is dropped without an ack, because there is no
        // valid seq to answer with.
        if (!SEQ.matcher(seq).matches() || packet == null) {
            return;
        }
        if (!OfflineOutbox.ownerOk(owner) || !OfflineOutbox.chatOk(chat)
                || !chat.equals(packet.optString("chat"))) {
            ack.complete(seq, false);
            return;
        }
        try {
            // Only the application context goes to the worker, so the queued task holds no caller
            // context.
            Context appContext = app.getApplicationContext();
            WORKER.execute(() -> {
                boolean ok = false;
                try {
                    ok = handle(appContext, owner, chat, packet);
                } catch (RuntimeException ignored) {
                } catch (IOException ignored) {
                }
                // Each packet that passed the checks gets exactly one ack, and any exception
                // counts as failure.
                ack.complete(seq, ok);
            });
        } catch (RuntimeException ignored) {
            ack.complete(seq, false);
        }
    }

    private static boolean handle(Context app, String owner, String chat,
            JSONObject packet) throws IOException {
        // Packets are refused unless the owner matches the current outbox owner.
        if (!owner.equals(VoicePlayerStyler.outboxOwner(app))) {
            return false;
        }
        String token = packet.optString("token");
        String op = packet.optString("op");
        String lane = packet.optString("lane");
        if (!TOKEN.matcher(token).matches()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Map.Entry<String, Pending>> it = STAGES.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Pending> e = it.next();
            // Drops expired stages and those of any other owner, deleting their temp files, so at
            // most the current owner's stage survives.
            if (e.getValue().until < now || !e.getKey().equals(owner)) {
                e.getValue().clear();
                it.remove();
            }
        }
        Pending p = STAGES.get(owner);
        if (p != null && (!p.chat.equals(chat) || !p.token.equals(token))) {
            // A new token may replace an existing stage only through a bind or a new video start.
            // Other operations under a stale token fail and leave the stage as it was.
            if ("stageBind".equals(op) || ("stageStart".equals(op) && "video".equals(lane))) {
                p.clear();
                STAGES.remove(owner);
                p = null;
            } else {
                return false;
            }
        }
        if ("stageBind".equals(op)) {
            String id = packet.optString("id");
            String source = packet.optString("url");
            String poster = packet.optString("poster");
            if (!MSG.matcher(id).matches() || !PlayedVideoArchive.senderSourceOk(source)) {
                return false;
            }
            if (p == null) {
                p = new Pending(token, chat);
                STAGES.put(owner, p);
            }
            // A stage binds to one message id at most once; a second bind fails.
            if (p.id != null) {
                return false;
            }
            p.id = id;
            Lane video = p.files.get("video");
            Lane canonical = p.files.get("canonicalPoster");
            boolean adopted = false;
            // The video is adopted only when its upload finished and the sender also reports it
            // ready. Otherwise the source URL is remembered instead.
            if (video != null && video.complete && packet.optBoolean("videoReady")) {
                adopted = PlayedVideoArchive.adoptSender(app, owner, chat, id,
                        "video", video.mime, video.temp);
            }
            if (canonical != null && canonical.complete) {
                PlayedVideoArchive.adoptSender(app, owner, chat, id,
                        "poster", canonical.mime, canonical.temp);
            }
            // The video lane is discarded after a bind even when it is incomplete, so a video
            // upload cannot go on once the id is bound.
            if (video != null) {
                video.temp.delete();
                p.files.remove("video");
            }
            if (canonical != null && canonical.complete) {
                canonical.temp.delete();
                p.files.remove("canonicalPoster");
            }
            if (PlayedVideoArchive.senderSourceOk(poster)) {
                PlayedVideoArchive.rememberSenderPoster(app, owner, chat, id, poster);
            }
            if (!adopted) {
                PlayedVideoArchive.remember(app, owner, chat, id, source);
            }
            return true;
        }
        boolean video = "video".equals(lane);
        boolean canonical = "canonicalPoster".equals(lane);
        boolean visible = "visiblePoster".equals(lane);
        if (!video && !canonical && !visible) {
            return false;
        }
        if ("stageStart".equals(op)) {
            long size = packet.optLong("size", -1L);
            String mime = packet.optString("mime");
            long limit = video ? VIDEO_LIMIT : IMAGE_LIMIT;
            if (size < 16 || size > limit
                    || !mime.matches(video ? "video/(mp4|webm|ogg)" : "image/(jpeg|png|webp)")) {
                return false;
            }
            if (p == null) {
                // Only video or canonical-poster uploads may open a new stage; a visible poster
                // needs an existing bound stage.
                if (!video && !canonical) {
                    return false;
                }
                p = new Pending(token, chat);
                STAGES.put(owner, p);
            }
            // A video must start before the bind, a visible poster after it, and each lane starts
            // only once per stage.
            if ((video && p.id != null) || (visible && p.id == null)
                    || p.files.containsKey(lane)) {
                return false;
            }
            File dir = new File(app.getNoBackupFilesDir(),
                    "sender-video-stage-v1");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File[] old = dir.listFiles((d, n) -> n.startsWith("p72-") && n.endsWith(".part"));
            if (old != null) {
                for (File file : old) {
                    // Removes leftover part files older than seven minutes (420,000 ms), which is
                    // longer than the 330-second stage lifetime.
                    if (System.currentTimeMillis() - file.lastModified() > 7 * 60 * 1000) file.delete();
                }
            }
            p.files.put(lane, new Lane(File.createTempFile("p72-", ".part", dir),
                    size, mime));
            return true;
        }
        if (p == null) {
            return false;
        }
        Lane stage = p.files.get(lane);
        if (stage == null || stage.complete) {
            return false;
        }
        if ("stageChunk".equals(op)) {
            // Chunks must arrive in order: the offset has to equal the bytes already written. A
            // repeat or a gap is refused without writing.
            if (packet.optLong("offset", -1L) != stage.written) {
                return false;
            }
            String data = packet.optString("data", "");
            // 32,772 characters covers the 32,768 base64 characters of a full 24 KiB chunk.
            if (data.isEmpty() || data.length() > 32 * 1024 + 4) {
                return false;
            }
            byte[] bytes;
            try {
                bytes = Base64.decode(data, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (bytes.length == 0 || bytes.length > CHUNK
                    || stage.written + bytes.length > stage.size) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(stage.temp, true)) {
                out.write(bytes);
                // The file is synced to disk only on the chunk that reaches the declared size.
                if (stage.written + bytes.length == stage.size) out.getFD().sync();
            }
            // The counter moves only after the write succeeds. stageEnd also checks the file
            // length, so bytes from a failed partial write cause a mismatch.
            stage.written += bytes.length;
            return true;
        }
        if ("stageEnd".equals(op)) {
            if (stage.written != stage.size || stage.temp.length() != stage.size) {
                return false;
            }
            stage.complete = true;
            // A video lane, or a canonical poster finished before the bind, is only marked
            // complete here and waits for stageBind to adopt it.
            if (!visible && (!canonical || p.id == null)) return true;
            boolean adopted = PlayedVideoArchive.adoptSender(app, owner, chat, p.id,
                    canonical ? "poster" : "poster-visible", stage.mime, stage.temp);
            stage.temp.delete();
            p.files.remove(lane);
            return adopted;
        }
        return false;
    }

    private static final class Pending {
        final String token;
        final String chat;
        String id;
        final Map<String, Lane> files = new HashMap<>();
        /**
         * The deadline is set once when the stage is created and never extended, so a stage lives
         * 330 seconds whatever its activity.
         */
        final long until = SystemClock.elapsedRealtime() + 330_000;

        Pending(String token, String chat) {
            this.token = token;
            this.chat = chat;
        }

        /**
         * Deletes every lane's temp file before the map is emptied; handle calls this before it
         * drops a stage.
         */
        void clear() {
            for (Lane file : files.values()) {
                file.temp.delete();
            }
            files.clear();
        }
    }


    private static final class Lane {
        final File temp;
        final long size;
        final String mime;
        /**
         * Bytes appended so far, always at most size. It is also the offset the next chunk must
         * carry.
         */
        long written;
        boolean complete;

        Lane(File temp, long size, String mime) {
            this.temp = temp;
            this.size = size;
            this.mime = mime;
        }
    }
}
