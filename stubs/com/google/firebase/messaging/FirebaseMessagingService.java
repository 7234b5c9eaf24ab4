// Stand-in for Firebase Cloud Messaging's service base class. The real one receives pushes through
// Google Play services and Google's push servers, neither of which exists here; this one is a plain
// Service whose callbacks the push's deliverer calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
