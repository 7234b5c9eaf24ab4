/*
 * Receives Firebase Cloud Messaging callbacks. A new token starts a re-registration through
 * PhonePush.sync.
 */
package com.cyrizo.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PhoneMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { PhonePush.sync(this); }
  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String,String> data = message.getData();
    // Data messages missing owner, category or event are dropped, and errors from display are
    // swallowed.
    if (data.get("owner") == null || data.get("category") == null || data.get("event") == null) return;
    try { PhonePush.display(this, data.get("owner"), data.get("category"), data.get("event")); } catch (Exception ignored) {}
  }
}
