/*
 * Exposes a JavaScript bridge that lets the page in a WebView ask the system DownloadManager to
 * save a data export file. The page passes an export link to enqueue, which checks it against a
 * fixed pattern. The download is then queued on the main thread, but only if the WebView is still
 * on the data-controls settings page of the same host. The signed-in cookie and the WebView's user
 * agent are copied onto the request, so the download runs under the current session.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public final class SalaamDataDownload {
    /**
     * The whole string must match: https, one of two host forms, and a token of exactly 64
     * lowercase hex characters. Anything else makes enqueue return "invalid".
     */
    private static final Pattern LINK=Pattern.compile("https://(?:chat\\.site\\.example/|(?:www\\.)?site\\.example/chat)\\?cg_data_download=[a-f0-9]{64}");
    /**
     * The current page must be on the data-controls path, with an optional trailing slash and
     * query. A fragment makes the match fail.
     */
    private static final Pattern ROUTE=Pattern.compile("https://(?:chat\\.site\\.example/settings/data-controls|(?:www\\.)?site\\.example/chat/settings/data-controls)/?(?:\\?[^#]*)?");
    /**
     * Weak keys let a WebView be garbage-collected without this map holding it. The map stops
     * install from adding the bridge to the same view twice.
     */
    private static final Map<WebView,Boolean> INSTALLED=Collections.synchronizedMap(new WeakHashMap<WebView,Boolean>());
    private final WeakReference<Activity> owner; private final WeakReference<WebView> webView;
    private SalaamDataDownload(Activity activity,WebView view){owner=new WeakReference<>(activity);webView=new WeakReference<>(view);}
    public static void install(Activity activity,WebView view){if(INSTALLED.containsKey(view))return;view.addJavascriptInterface(new SalaamDataDownload(activity,view),"SalaamDataDownload");INSTALLED.put(view,Boolean.TRUE);}
    /**
     * Bridge calls arrive off the main thread, so the work is posted there. "ok" only means the
     * request was queued; save can still drop it silently.
     */
    @JavascriptInterface public String enqueue(String value){if(value==null||!LINK.matcher(value).matches())return "invalid";if(owner.get()==null||webView.get()==null)return "unavailable";new Handler(Looper.getMainLooper()).post(()->save(value));return "ok";}
    /**
     * Silently drops the request if the page has left the settings route or the link's host
     * differs from the page's. A missing cookie or DownloadManager throws into the catch, which
     * shows a toast. The file name carries the current millis so that repeated exports don't
     * collide.
     */
    private void save(String value){Activity activity=owner.get();WebView view=webView.get();if(activity==null||view==null||activity.isFinishing()||activity.isDestroyed())return;try{String current=view.getUrl();if(current==null||!ROUTE.matcher(current).matches())return;Uri uri=Uri.parse(value);if(!uri.getHost().equals(Uri.parse(current).getHost()))return;String cookie=CookieManager.getInstance().getCookie(value);if(cookie==null||cookie.trim().isEmpty())throw new IllegalStateException("Sign-in cookie missing");DownloadManager manager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);if(manager==null)throw new IllegalStateException("Downloads unavailable");DownloadManager.Request request=new DownloadManager.Request(uri).setTitle("SalaamGPT data export").setMimeType("application/json").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"SalaamGPT-data-"+System.currentTimeMillis()+".json").addRequestHeader("Cookie",cookie).addRequestHeader("User-Agent",view.getSettings().getUserAgentString());manager.enqueue(request);}catch(RuntimeException ignored){Toast.makeText(activity,"Could not save export. Try again or use SalaamGPT in your browser.",Toast.LENGTH_LONG).show();}}
}
