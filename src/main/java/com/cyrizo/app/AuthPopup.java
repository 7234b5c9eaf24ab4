package com.cyrizo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// -----------------------------------------------------------------------
// OAuth popup host. Shows a window.open() popup in an in-process Dialog
// WebView and tears it down when the page closes the window or the
// dialog is dismissed.
// -----------------------------------------------------------------------
public class AuthPopup extends WebChromeClient implements DialogInterface.OnDismissListener {

    private final Dialog dialog;
    private final WebView web;

    /**
     * Holds both ends so either closing path can tear down the other.
     */
    AuthPopup(Dialog dialog, WebView web) {
        this.dialog = dialog;
        this.web = web;
    }

    // Strip the android-webview markers ("; wv" and the "Version/4.0"
    // prefix) so the popup presents as a standard mobile Chrome UA.
    public static String chromeUa(String ua) {
        if (ua == null) return null;
        // Removes "; wv" and "Version/4.0 " from the UA. A null UA returns null.
        return ua.replace("; wv", "").replace("Version/4.0 ", "");
    }

    // True only for identity-provider hosts and the site's own origin.
    public static boolean isAuthUrl(String u) {
        if (u == null) return false;
        Uri p = Uri.parse(u);
        String h = p.getHost(); if (h == null) return false;
        h = h.toLowerCase();
        // matches() covers the whole host, so only a listed domain or its subdomains pass.
        // "api.supabase.co" passes; "supabase.co.other.net" does not.
        return h.matches("(.*\\.)?(accounts\\.(google|youtube)\\.com|(googleapis|gstatic)\\.com|firebaseapp\\.com|web\\.app|supabase[.]co|site[.]example)");
    }

    public static boolean open(Activity act, Message resultMsg) {
        if (resultMsg == null) return false;
        try {
            WebView w = new WebView(act);
            WebSettings s = w.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            s.setUserAgentString(chromeUa(s.getUserAgentString()));
            CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
            Dialog d = new Dialog(act);
            d.setContentView(w);
            // Any navigation inside the popup stays in the popup.
            w.setWebViewClient(new WebViewClient());
            AuthPopup host = new AuthPopup(d, w);
            d.setOnDismissListener(host);
            w.setWebChromeClient(host);
            d.show();
            // Set after show() so the popup window fills the screen.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(w);
            resultMsg.sendToTarget();
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    public void onCloseWindow(WebView view) {
        // Dismissing fires onDismiss, which destroys the WebView.
        try { dialog.dismiss(); } catch (Exception ignore) {}
    }

    /** Any dismissal of the dialog tears the popup WebView down. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including back-press and onCloseWindow.
        try { web.stopLoading(); web.destroy(); } catch (Exception ignore) {}
    }
}
