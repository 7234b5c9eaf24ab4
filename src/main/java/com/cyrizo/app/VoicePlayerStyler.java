package com.cyrizo.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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
     * The mode of the page the main WebView shows, or else the one the task was restored with.
     */
    private static String mode(Activity activity) {
        WebView web = main(activity);
        String mode = web == null ? "" : MainActivity.archiveMode(web.getUrl());
        if (mode.isEmpty()) mode = MODES.getOrDefault(activity, "");
        return mode;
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
        if (AiOfflineArchive.hasPanel(activity) && online(activity)) AiOfflineArchive.reconnect(activity, web);
    }

    static void pause(Activity activity) {
        if (activity instanceof MainActivity && OfflineOutboxVoice.active()) OfflineOutboxVoice.cancel();
    }
}
