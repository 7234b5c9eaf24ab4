// Stand-in for Firebase Cloud Messaging's token source. The real token comes from Google's push
// servers through Google Play services; this one is made on this device once and kept in the
// application's preferences, so it stays the same across runs until the app's data is cleared.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        TokenTask task = new TokenTask();
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("firebase-messaging-token", Context.MODE_PRIVATE);
            synchronized (INSTANCE) {
                String token = prefs.getString("token", null);
                if (token == null) {
                    byte[] bytes = new byte[96];
                    new SecureRandom().nextBytes(bytes);
                    token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    prefs.edit().putString("token", token).commit();
                }
                task.finish(token, null);
            }
        } catch (Exception error) {
            task.finish(null, error);
        }
        return task;
    }

    private static final class TokenTask extends Task<String> {
        void finish(String token, Exception error) { complete(token, error); }
    }
}
