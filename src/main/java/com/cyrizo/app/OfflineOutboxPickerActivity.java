/*
 * Runs one of two pick flows, chosen by whether the intent carries MainPhotoPicker.TOKEN. With the
 * token it serves the chat page's multi-image input: it uses the system photo picker on API 33+
 * and GET_CONTENT otherwise, and returns the outcome through MainPhotoPicker.complete. Without the
 * token it checks owner and chat and opens a single-document picker for images or videos. It then
 * reads the display name and MIME type and passes the file to OfflineOutbox.enqueueUri as a draft
 * on a background thread. Both flows finish the activity when done.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

public final class OfflineOutboxPickerActivity extends Activity {
    /**
     * Separate request codes for the chat-page flow and the outbox flow.
     */
    private static final int ONLINE_PICK = 8102;
    private static final int PICK = 8101;
    private String chat;
    private String onlineToken;
    private String owner;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        onlineToken = getIntent().getStringExtra(MainPhotoPicker.TOKEN);
        if (onlineToken != null) {
            // Photo pick requested by the main WebView's file input.
            if (!MainPhotoPicker.waiting(onlineToken)) { finish(); return; }
            // On recreation the earlier picker is still open and its result will arrive, so no
            // second picker starts; the token is read from the intent again, so onActivityResult
            // still routes correctly.
            if (saved != null) return;
            try {
                // Before API 33 the thrown exception skips straight to the GET_CONTENT fallback.
                if (Build.VERSION.SDK_INT < 33) throw new ActivityNotFoundException();
                startActivityForResult(MainPhotoPicker.photoIntent(), ONLINE_PICK);
            } catch (RuntimeException ignored) {
                // If the fallback cannot start either, the page's callback is answered with null
                // rather than left for the timeout.
                try { startActivityForResult(MainPhotoPicker.legacyIntent(), ONLINE_PICK); }
                catch (RuntimeException ignored2) { MainPhotoPicker.complete(onlineToken, null); finish(); }
            }
            return;
        }
        owner = getIntent().getStringExtra("owner");
        chat = getIntent().getStringExtra("chat");
        // Owner and chat are read before the saved-state check, so a recreated activity still has
        // them for onActivityResult.
        if (!OfflineOutbox.accountMatches(this, owner) || !OfflineOutbox.chatOk(chat)) { finish(); return; }
        if (saved != null) return;
        String kind = getIntent().getStringExtra("kind");
        if (!"image".equals(kind) && !"video".equals(kind)) { finish(); return; }
        // The document picker is limited to the listed MIME types for the requested kind, with
        // read access granted on the returned URI.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType(kind + "/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, kind.equals("image")
                        ? new String[]{"image/jpeg", "image/png", "image/gif", "image/webp"}
                        : new String[]{"video/mp4", "video/webm", "video/ogg"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(picker, PICK); }
        catch (Exception ignored) { Toast.makeText(this, "No Android file picker is available", Toast.LENGTH_SHORT).show(); finish(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (onlineToken != null) {
            // Any result in this flow completes the key; a cancel or a different request code
            // sends null.
            MainPhotoPicker.complete(onlineToken, request == ONLINE_PICK && result == RESULT_OK ? MainPhotoPicker.results(data) : null);
            finish();
            return;
        }
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) { finish(); return; }
        Uri uri = data.getData();
        String name = "attachment";
        // The display name stays "attachment" when the provider gives none or the query throws.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (Exception ignored) { }
        String finalName = name;
        String type = getContentResolver().getType(uri);
        // The outbox copy runs off the main thread; the activity finishes after success, or after
        // a toast with the error text on failure.
        new Thread(() -> {
            try {
                OfflineOutbox.enqueueUri(this, owner, chat, uri, finalName, type, "draft");
                runOnUiThread(this::finish);
            } catch (Exception error) {
                runOnUiThread(() -> { Toast.makeText(this, error.getMessage() == null ? "Could not open this file" : error.getMessage(), Toast.LENGTH_LONG).show(); finish(); });
            }
        }, "72-outbox-copy").start();
    }
}
