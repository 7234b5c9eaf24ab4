/*
 * Each method just calls one constructor from the API level in its annotation. @TargetApi only
 * silences lint, so callers such as PhonePush.display must check Build.VERSION.SDK_INT first.
 */
package com.cyrizo.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

/**
 * Wraps constructors of newer Android APIs so callers can guard them by SDK version.
 */
public final class PlatformApi {
  private PlatformApi() {}

  /**
   * WebMessage needs API 23.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static WebMessage newWebMessage(String data) {
    return new WebMessage(data);
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
    return new WebMessage(data, ports);
  }

  /**
   * Used by PhonePush.display for each category's channel on API 26+.
   */
  @TargetApi(Build.VERSION_CODES.O)
  public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static Notification.Builder newBuilder(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }
}
