/*
 * Shows the site page a notification points to in its own WebView. intentFor packs a site-relative
 * path. onCreate and onNewIntent check it against a fixed set of shapes, fall back to the
 * notifications page and load it under ORIGIN. Links to the site's hosts stay in the WebView,
 * while other web links open outside the app. Back steps through the WebView history before it
 * returns to the launcher activity.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Opens the site page a notification points to in a standalone WebView. */
public final class NotificationOpenActivity extends Activity {
    private static final String ORIGIN = "https://site.example";
    private static final String TARGET = "72virgin_notification_target";
    private WebView web;

    static Intent intentFor(Context context, String target) {
        var intent = new Intent(context, NotificationOpenActivity.class);
        intent.putExtra(TARGET, target);
        // With these flags an instance already on top gets the new target through onNewIntent
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static boolean safe(String path) {
        // Accepts only site-relative paths of at most 320 characters in four shapes: "/?chat=123",
        // "/feed/abc" with an optional "#comment-x" or "#comment-x-reply-y", "/profile/7" and
        // "/notifications"; "/feed/abc?x=1" fails. The path starts with a single slash, so
        // appending it to ORIGIN keeps the load on that origin.
        return path != null && path.length() <= 320 && path.startsWith("/")
                && !path.startsWith("//") && path.matches(
                "^/(?:\\?chat=[0-9]{1,20}|feed/[a-zA-Z0-9_-]{1,90}"
                + "(?:#comment-[a-zA-Z0-9_-]{1,90}(?:-reply-[a-zA-Z0-9_-]{1,90})?)?|"
                + "profile/[0-9]{1,20}|notifications)$"
        );
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        String requested = getIntent().getStringExtra(TARGET);
        // A missing or rejected target falls back to the notifications page.
        if (!safe(requested)) requested = "/notifications";
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setLoadsImagesAutomatically(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // HTTPS links to the site's two hosts load inside this WebView; returning false
                // lets it continue.
                if ("https".equals(uri.getScheme()) && ("site.example".equals(uri.getHost())
                        || "www.site.example".equals(uri.getHost())))
                    return false;
                // Other web links go to an external viewer and a missing handler is ignored; links
                // with any other scheme are blocked by returning true.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (Exception ignored) { }
                }
                return true;
            }
        });
        setContentView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        web.loadUrl(ORIGIN + requested);
    }

    /** A notification tapped while this screen is on top opens its own target here. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent so later reads see the newest notification's extras.
        setIntent(intent);
        String requested = intent.getStringExtra(TARGET);
        if (!safe(requested)) requested = "/notifications";
        if (web != null) web.loadUrl(ORIGIN + requested);
    }

    @Override @SuppressWarnings("MissingSuperCall")
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        // On the first page, back returns to the app's launch activity, reusing one already in the
        // task through CLEAR_TOP, and then closes this screen; super.onBackPressed is never
        // called, hence the suppressed lint warning.
        Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (home != null) {
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
        }
        finish();
    }

    @Override protected void onDestroy() {
        if (web != null) {
            // Destroyed before super.onDestroy and set to null so onNewIntent skips a dead
            // WebView.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
