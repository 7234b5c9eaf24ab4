/*
 * Lets the main WebView send file inputs that ask for several images on the site's chat page to
 * the system photo picker, and forwards every other chrome callback to the client it wraps. When a
 * request qualifies and the account checks pass, it stores a Pending entry for that WebView. It
 * then starts OfflineOutboxPickerActivity with the entry's random key and sets a 15-minute
 * timeout. The picker activity checks the key with waiting, picks with photoIntent or
 * legacyIntent, filters the returned Intent through results and hands the URIs back through
 * complete. complete checks the activity, the open chat and the account again, and answers the
 * page's callback with null when any of them no longer holds.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

/** Wraps the main WebView's chrome client and routes multi-image file inputs on chat pages to the system photo picker. */
final class MainPhotoPicker extends WebChromeClient {
    /**
     * Upper bound on files one pick returns; used both as the photo picker's maximum and as the
     * cap in results.
     */
    static final int LIMIT = 10;
    /**
     * Intent extra that carries a Pending key to OfflineOutboxPickerActivity, which uses it to
     * tell this flow from its own outbox flow.
     */
    static final String TOKEN = "com.cyrizo.app.ALBUM_PICK_TOKEN";
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * At most one open request per WebView; weak keys let a discarded WebView drop its entry
     * without an explicit remove. Static so the picker activity can reach it through waiting and
     * complete.
     */
    private static final WeakHashMap<WebView, Pending> pending = new WeakHashMap<>();
    /**
     * Weak so the wrapper installed on the WebView does not keep the activity alive.
     */
    private final WeakReference<Activity> activity;
    private final WebChromeClient stock;

    private MainPhotoPicker(Activity value, WebChromeClient wrapped) {
        activity = new WeakReference<>(value);
        stock = wrapped;
    }

    static void install(Activity owner, WebView web) {
        // Does nothing before API 33, for a null WebView or for a destroyed activity.
        if (Build.VERSION.SDK_INT < 33 || web == null || owner.isDestroyed()) return;
        var current = web.getWebChromeClient();
        // Wraps only an existing client and skips one that is already a wrapper, so repeated
        // install calls do not stack wrappers; a WebView with no client is left alone.
        if (current != null && !(current instanceof MainPhotoPicker))
            web.setWebChromeClient(new MainPhotoPicker(owner, current));
    }

    /** Returns the chat id when the URL is the site's chat page, otherwise an empty string. */
    private static String ownChat(String value) {
        if (value == null) return "";
        Uri parsed = Uri.parse(value);
        // Rejects anything but the site's own HTTPS origin on the default port, with no user info
        // and an empty or root path; for example a URL with path "/feed/x" or port 8443 yields "".
        if (!"https".equals(parsed.getScheme()) || parsed.getUserInfo() != null
                || (parsed.getPort() != -1 && parsed.getPort() != 443)
                || (parsed.getPath() != null && !parsed.getPath().isEmpty() && !"/".equals(parsed.getPath()))
                || !("site.example".equals(parsed.getHost()) || "www.site.example".equals(parsed.getHost())))
            return "";
        var chat = parsed.getQueryParameter("chat");
        // The chat value is returned only when OfflineOutbox.chatOk accepts it, so callers test
        // for the empty string.
        return OfflineOutbox.chatOk(chat) ? chat : "";
    }

    private static boolean isMultiImage(WebChromeClient.FileChooserParams params) {
        // Camera-capture inputs and single-file inputs go to the stock chooser.
        if (params == null || params.isCaptureEnabled()
                || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) return false;
        var types = params.getAcceptTypes();
        // An input with no accept list is not treated as image-only.
        if (types == null || types.length == 0) return false;
        for (var value : types) {
            if (value == null || !value.trim().toLowerCase(Locale.ROOT).matches("image/(?:\\*|jpeg|png|webp|gif)"))
                return false;
        }
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        var owner = activity.get();
        var chat = ownChat(view.getUrl());
        // If any condition fails, the wrapped client gets the request with the same callback.
        if (Build.VERSION.SDK_INT < 33 || owner == null || owner.isFinishing()
                || chat.isEmpty() || !isMultiImage(params))
            return stock.onShowFileChooser(view, callback, params);
        var account = VoicePlayerStyler.cacheOwner(owner);
        // The account from VoicePlayerStyler.cacheOwner must pass both OfflineOutbox checks; it is
        // stored in the request and checked again in complete.
        if (!OfflineOutbox.ownerOk(account) || !OfflineOutbox.accountMatches(owner, account))
            return stock.onShowFileChooser(view, callback, params);
        var request = new Pending(owner, view, account, chat, callback);
        // A newer chooser on the same WebView replaces the older one, whose callback is answered
        // with null so the page is not left waiting; the old key no longer resolves, so its
        // timeout and any late result do nothing.
        var old = pending.put(view, request);
        if (old != null) old.callback.onReceiveValue(null);
        try {
            owner.startActivity(new Intent(owner, OfflineOutboxPickerActivity.class)
                    .putExtra(TOKEN, request.key));
        } catch (RuntimeException ignored) {
            // The entry is dropped before falling back, so the stock client becomes the only one
            // to answer this callback.
            pending.remove(view);
            return stock.onShowFileChooser(view, callback, params);
        }
        // Gives up on the pick after 15 minutes.
        UI.postDelayed(() -> complete(request.key, null), 15 * 60_000L);
        // Returning true tells the WebView that this client now owns the callback and will answer
        // it.
        return true;
    }

    private static Pending request(String key) {
        if (key == null) return null;
        // Finds the request by key with a linear scan of open requests; a null or unknown key
        // gives null.
        for (var item : pending.values()) if (item.key.equals(key)) return item;
        return null;
    }

    static boolean waiting(String key) {
        return request(key) != null;
    }

    static void complete(String key, Uri[] uris) {
        var request = request(key);
        if (request == null) return;
        var web = request.web.get();
        var owner = request.activity.get();
        // Removing the entry first means a key completes at most once; the timeout or a duplicate
        // result then finds nothing and returns.
        if (web != null && pending.get(web) == request) pending.remove(web);
        // The URIs are dropped if the activity is gone or finishing, if the WebView left the chat
        // the pick began in, or if the account no longer matches. The callback is still answered,
        // with null.
        if (owner == null || web == null || owner.isDestroyed() || owner.isFinishing()
                || !request.chat.equals(ownChat(web.getUrl()))
                || !OfflineOutbox.accountMatches(owner, request.owner)) uris = null;
        request.callback.onReceiveValue(uris);
    }

    static Intent photoIntent() {
        // The maximum is the smaller of LIMIT and the platform's own limit, which
        // ACTION_PICK_IMAGES does not allow the extra to exceed.
        return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(LIMIT, MediaStore.getPickImagesMaxLimit()));
    }

    static Intent legacyIntent() {
        // The GET_CONTENT fallback asks for multiple files but sets no count; results applies the
        // LIMIT cap.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static Uri[] results(Intent data) {
        if (data == null) return null;
        // LinkedHashSet drops repeated URIs and keeps the picker's order.
        var uris = new LinkedHashSet<Uri>();
        var clip = data.getClipData();
        // Clip data holds multi-select results; only content URIs are kept and collection stops at
        // LIMIT, so 12 picked files yield the first 10.
        for (var i = 0; clip != null && i < clip.getItemCount() && uris.size() < LIMIT; i++) {
            var uri = clip.getItemAt(i).getUri();
            if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
        }
        var one = data.getData();
        // The single-result URI is added only while there is room; the set ignores it if the clip
        // data already held it.
        if (uris.size() < LIMIT && one != null && "content".equals(one.getScheme())) uris.add(one);
        // Null rather than an empty array when nothing usable came back, which the WebView
        // callback treats as a cancel.
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    /**
     * Each callback from here down is forwarded unchanged to the wrapped client, so the WebView
     * keeps its existing behavior for them.
     */
    @Override public Bitmap getDefaultVideoPoster() { return stock.getDefaultVideoPoster(); }
    @Override public View getVideoLoadingProgressView() { return stock.getVideoLoadingProgressView(); }
    @Override public void onProgressChanged(WebView view, int progress) { stock.onProgressChanged(view, progress); }
    @Override public void onReceivedTitle(WebView view, String title) { stock.onReceivedTitle(view, title); }
    @Override public void onReceivedIcon(WebView view, Bitmap icon) { stock.onReceivedIcon(view, icon); }
    @Override public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) { stock.onReceivedTouchIconUrl(view, url, precomposed); }
    @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) { return stock.onCreateWindow(view, dialog, user, msg); }
    @Override public void onCloseWindow(WebView view) { stock.onCloseWindow(view); }
    @Override public void onRequestFocus(WebView view) { stock.onRequestFocus(view); }
    @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) { stock.onShowCustomView(view, callback); }
    @Override public void onHideCustomView() { stock.onHideCustomView(); }
    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) { return stock.onJsAlert(view, url, message, result); }
    @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { return stock.onJsConfirm(view, url, message, result); }
    @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { return stock.onJsPrompt(view, url, message, defaultValue, result); }
    @Override public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) { return stock.onJsBeforeUnload(view, url, message, result); }
    @Override public void onPermissionRequest(PermissionRequest request) { stock.onPermissionRequest(request); }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) { stock.onPermissionRequestCanceled(request); }
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { stock.onGeolocationPermissionsShowPrompt(origin, callback); }
    @Override public void onGeolocationPermissionsHidePrompt() { stock.onGeolocationPermissionsHidePrompt(); }
    @Override public boolean onConsoleMessage(ConsoleMessage message) { return stock.onConsoleMessage(message); }

    /**
     * One open pick. The random key is the only handle given to the picker activity. Weak
     * references keep the entry from holding the activity or the WebView. owner and chat record
     * the account and chat that complete must still find when the pick returns.
     */
    private static final class Pending {
        final String key = UUID.randomUUID().toString();
        final WeakReference<Activity> activity;
        final WeakReference<WebView> web;
        final String owner;
        final String chat;
        final ValueCallback<Uri[]> callback;

        Pending(Activity current, WebView currentWeb, String currentOwner, String currentChat,
                ValueCallback<Uri[]> currentCallback) {
            activity = new WeakReference<>(current);
            web = new WeakReference<>(currentWeb);
            owner = currentOwner;
            chat = currentChat;
            callback = currentCallback;
        }
    }
}
