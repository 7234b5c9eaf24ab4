/*
 * Ties app-wide activity lifecycle events to polling-based push and to offline handling of web
 * content. At process start it schedules polling and registers a receiver so that screen-on and
 * unlock events wake the poller. Each resume or pause flips a shared static visibility flag and
 * the poller's foreground state, and each start or resume re-applies offline cache settings to
 * every WebView in the window. Only the main activity gets launch-time state restore, a launch
 * cover and two delayed follow-ups on the main thread.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

public final class PushApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Written by resume and pause and read through isAppVisible, and volatile lets other threads
     * see the latest write. The last call wins, so it reads false between one activity pausing and
     * the next one resuming.
     */
    private static volatile boolean appVisible;
    public static boolean isAppVisible() { return appVisible; }
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Unlock and screen-on both trigger the same wake call, and any other action is
            // ignored.
            if (Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
                PollingPush.onScreenAwake(context.getApplicationContext());
            }
        }
    };
    @Override public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        PollingPush.schedule(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }
    @Override public void onActivityResumed(Activity activity) {
        configureOffline(activity.getWindow().getDecorView()); VoicePlayerStyler.resume(activity); VoicePlayerStyler.showOfflineAtLaunch(activity);
        appVisible = true;
        // NotificationSettingsActivity still sets the visibility flag but leaves the poller's
        // foreground state alone and does not wake it.
        if (!(activity instanceof NotificationSettingsActivity)) {
            PollingPush.foreground(this, true);
            PollingPush.onScreenAwake(this);
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        VoicePlayerStyler.pause(activity);
        appVisible = false;
        if (!(activity instanceof NotificationSettingsActivity)) PollingPush.foreground(this, false);
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The class name must match exactly, so a subclass of MainActivity would not get the
        // launch handling.
        if (!activity.getClass().getName().equals("com.cyrizo.app.MainActivity")) return;
        VoicePlayerStyler.restoreTaskState(activity, savedInstanceState); VoicePlayerStyler.showLaunchCover(activity); VoicePlayerStyler.showOfflineAtLaunch(activity);

        // After 1.5 s, if the activity is still alive, its hideSplash is invoked by reflection.
        // getDeclaredMethod finds it only when the runtime class declares it itself. Any failure
        // is only logged, so the offline view is still shown afterwards.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    Method hideSplash = activity.getClass().getDeclaredMethod("hideSplash");
                    hideSplash.setAccessible(true);
                    hideSplash.invoke(activity);
                } catch (Exception e) {
                    Log.w("72VirginStartup", "Splash timeout fallback failed", e);
                }

                VoicePlayerStyler.showOfflineAtLaunch(activity);
            }
        }, 1500);

        // A second check runs 16 s after creation and is skipped if the activity is finishing or
        // destroyed by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                VoicePlayerStyler.checkStartupPage(activity);
            }
        }, 16000);
    }
    /**
     * Depth-first walk of the view tree. Every WebView at any depth is switched to cache-first
     * loading with DOM storage enabled, and its own children are walked as well.
     */
    private void configureOffline(View view) {
        if (view instanceof WebView) { WebView web=(WebView)view; web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); web.getSettings().setDomStorageEnabled(true); }
        if (view instanceof ViewGroup) for (int i=0;i<((ViewGroup)view).getChildCount();i++) configureOffline(((ViewGroup)view).getChildAt(i));
    }
    @Override public void onActivityStarted(Activity activity) { configureOffline(activity.getWindow().getDecorView()); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { VoicePlayerStyler.rememberTaskState(activity, outState); }
    @Override public void onActivityStopped(Activity activity) {}
    /**
     * Runs for every destroyed activity, not just the main one.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        AiOfflineArchive.release(activity);
    }
}
