package com.cyrizo.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Launch and lifecycle hooks of the main screen, and the signed-in account that the offline parts
 * belong to. Every hook does nothing for an activity other than MainActivity.
 */
final class VoicePlayerStyler {
    private static final String MODE = "p72_archive_mode";
    /**
     * The archive mode ("ai", "legacy" or "") each main screen was restored with. Weak keys let a
     * destroyed activity go.
     */
    private static final Map<Activity, String> MODES = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private VoicePlayerStyler() {}

    /**
     * The account hash that the site's login cookies give, "" when signed out. The context is not
     * needed: the cookies are process-wide.
     */
    static String outboxOwner(Context context) { return AiOfflineArchive.owner("legacy"); }

    static String cacheOwner(Activity activity) { return outboxOwner(activity); }

    private static WebView main(Activity activity) {
        return activity instanceof MainActivity ? activity.findViewById(R.id.webview) : null;
    }

    /**
     * The mode of the page the main WebView shows, or, while it has no page yet, the one the task
     * was restored with.
     */
    private static String mode(Activity activity) {
        WebView web = main(activity);
        String url = web == null ? null : web.getUrl();
        return url == null ? MODES.getOrDefault(activity, "") : MainActivity.archiveMode(url);
    }

    private static boolean online(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static void rememberTaskState(Activity activity, Bundle state) {
        if (activity instanceof MainActivity && state != null) state.putString(MODE, mode(activity));
    }

    static void restoreTaskState(Activity activity, Bundle state) {
        if (activity instanceof MainActivity && state != null) MODES.put(activity, state.getString(MODE, ""));
    }

    static void paintWindowCanvas(Activity activity, int color) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    static void showLaunchCover(Activity activity) {
        if (!(activity instanceof MainActivity)) return;
        String mode = mode(activity);
        if (mode.isEmpty()) return;
        paintWindowCanvas(activity, Boolean.TRUE.equals(AiOfflineArchive.preferredDark(activity, mode)) ? 0xFF212121 : Color.WHITE);
    }

    static void showOfflineAtLaunch(Activity activity) {
        if (!(activity instanceof MainActivity) || activity.isFinishing() || online(activity)) return;
        String mode = mode(activity);
        if (!mode.isEmpty()) AiOfflineArchive.show(activity, main(activity), mode);
    }

    /**
     * Runs 16 s after create: a page that has still not finished is replaced by the stored copy.
     */
    static void checkStartupPage(Activity activity) {
        WebView web = main(activity);
        String mode = mode(activity);
        if (web != null && web.getProgress() < 100 && !mode.isEmpty()) AiOfflineArchive.show(activity, web, mode);
    }

    static void resume(Activity activity) {
        WebView web = main(activity);
        if (web == null) return;
        MainPhotoPicker.install(activity, web);
        SalaamDataDownload.install(activity, web);
        reconnect(activity, web);
    }

    /**
     * While the main screen is resumed, an archive panel is checked every second: with the network
     * back, AiOfflineArchive.reconnect loads the live page and polls it until the copy can leave.
     * pause ends the checks.
     */
    private static void reconnect(Activity activity, WebView web) {
        if (AiOfflineArchive.hasPanel(activity) && online(activity)) AiOfflineArchive.reconnect(activity, web);
        MAIN.postAtTime(() -> reconnect(activity, web), activity, SystemClock.uptimeMillis() + 1000);
    }

    static void pause(Activity activity) {
        MAIN.removeCallbacksAndMessages(activity);
        if (activity instanceof MainActivity && OfflineOutboxVoice.active()) OfflineOutboxVoice.cancel();
    }
}
