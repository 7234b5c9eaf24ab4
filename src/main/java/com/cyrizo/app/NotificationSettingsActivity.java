/*
 * Shows a four-item dialog menu for Android notifications. The first three items call PollingPush
 * to check messages, post a test notification or open preferences. The fourth fetches the FCM
 * registration token on a background thread, shows it with an option to copy it and reports
 * failure in its own dialog. Closing or cancelling the menu or the Firebase dialogs finishes the
 * activity, and a result for PhonePush's permission request is passed to PollingPush before the
 * activity closes.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

public final class NotificationSettingsActivity extends Activity {
    public static void open(Activity parent) {
        // Posted to the parent's UI thread so callers on other threads can use it; the launch is
        // skipped if the parent is closing by then.
        parent.runOnUiThread(() -> {
            if (!parent.isFinishing() && !parent.isDestroyed()) {
                parent.startActivity(new Intent(parent, NotificationSettingsActivity.class));
            }
        });
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        var choices = new String[]{"Check website messages now", "Test Android notification bar", "Notification preferences", "Check Firebase connection"};
        new AlertDialog.Builder(this)
                .setTitle("ExampleApp Android notifications")
                .setItems(choices, (dialog, index) -> {
                    // Only the test item finishes at once; checking now and preferences leave the
                    // activity open, and the Firebase item finishes from its result dialog.
                    if (index == 0) PollingPush.checkNow(this);
                    else if (index == 1) { PollingPush.test(this); finish(); }
                    else if (index == 2) PollingPush.settings(this);
                    else firebaseToken();
                })
                .setNegativeButton("Close", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void firebaseToken() {
        // Tasks.await blocks and may not run on the main thread, so the token fetch runs on its
        // own named thread.
        new Thread(() -> {
            try {
                var task = FirebaseMessaging.getInstance().getToken();
                // Waits at most 20 seconds; a timeout, a failed task and an empty token all end in
                // the failure dialog below.
                var token = Tasks.await(task, 20, TimeUnit.SECONDS);
                if (token == null || token.isEmpty()) throw new IllegalStateException("Token empty");
                runOnUiThread(() -> {
                    // The activity may have closed during the wait, and a dialog cannot be shown
                    // on a finished activity.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Firebase connected")
                            .setMessage("FCM registration token received. Copy it only for testing in your Firebase Console. Do not share it publicly.")
                            .setPositiveButton("Copy token", (dialog, which) -> {
                                var clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // Without a clipboard service the copy is skipped, but the toast
                                // and finish still run.
                                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("ExampleApp FCM test token", token));
                                Toast.makeText(this, "Token copied", Toast.LENGTH_SHORT).show();
                                finish();
                            })
                            .setNegativeButton("Close", (dialog, which) -> finish())
                            .setOnCancelListener(dialog -> finish())
                            .show();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Firebase token unavailable")
                            .setMessage("Firebase registration did not complete. Check Google Play services, internet access, and app configuration.")
                            .setPositiveButton("Close", (dialog, which) -> finish())
                            .setOnCancelListener(dialog -> finish())
                            .show();
                });
            }
        }, "fcm-token-check").start();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only PhonePush's request code is handled: the activity goes to
        // PollingPush.permissionResult and then closes; other codes are ignored.
        if (request == PhonePush.PERMISSION_REQUEST) {
            PollingPush.permissionResult(this);
            finish();
        }
    }
}
