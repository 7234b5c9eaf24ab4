/*
 * Drives MainActivity under Robolectric and checks how the screen treats the site's page: the
 * start URL and splash timing, which incoming links and link clicks stay in the app, JavaScript
 * alerts, file picks, the JavaScript bridge, camera and microphone requests, the back key during
 * fullscreen video, and sign-in popups. Each test builds a fresh activity with start and reaches
 * its WebView with web. It then takes the WebViewClient or WebChromeClient the activity installed
 * from the WebView's shadow and calls the callbacks WebView itself would call. Idling the main
 * looper lets posted work and delays run before assertions. Request and Params are hand-made
 * subclasses of the platform's permission request and file chooser parameters.
 */
package com.cyrizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs the activity through create, start and resume with setup and returns it. A null intent
     * gives the default launch intent, so the activity opens its home page as in the first test.
     */
    static MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Finds the WebView by its layout id. PageBridgeTest also uses this helper.
     */
    static WebView web(Activity activity) { return activity.findViewById(R.id.webview); }

    /**
     * The splash is still visible right after setup. Advancing only the clock by 1500 ms must run
     * the delayed hide, after which the splash is GONE and the WebView VISIBLE.
     */
    @Test public void startLoadsTheSiteAndHidesTheSplashAfterTheFallback() {
        MainActivity activity = start(null);
        assertEquals("https://site.example/", web(activity).getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, web(activity).getVisibility());
    }

    @Test public void viewLinksOpenInTheAppOnlyForTheSite() {
        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example/feed/abc"));
        assertEquals("https://www.site.example/feed/abc", web(start(own)).getUrl());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/feed/abc"));
        assertEquals("https://site.example/", web(start(other)).getUrl());
    }

    /**
     * A false return from shouldOverrideUrlLoading keeps the URL in the WebView, so both the
     * sign-in host and the site's own pages stay in the app. A true return means the activity took
     * the URL and started an ACTION_VIEW intent for it. The third case shows that a host which
     * only begins with the site's name is still treated as foreign.
     */
    @Test public void otherHostsGoToOtherAppsWhileSignInStays() {
        MainActivity activity = start(null);
        WebView view = web(activity);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://accounts.google.com/o/oauth2/auth"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://site.example/profile/7"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://site.example.other.example/page"));
        // Each getNextStartedActivity call removes one recorded intent. This line takes the first
        // external launch and leaves the second for the assertions below.
        assertEquals("https://site.example.other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/page"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/page", external.getDataString());
    }

    /**
     * The JsResult receiver stores the boolean the result is completed with. Clicking the dialog's
     * positive button must confirm the alert once the main looper has run.
     */
    @Test public void pageAlertIsAnsweredByTheDialog() {
        MainActivity activity = start(null);
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onJsAlert(web(activity), "https://site.example/", "Saved", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the flag is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test public void pickedFileReachesThePageThroughTheFileProvider() throws Exception {
        // With image read permission granted up front, the next started activity is expected to be
        // the chooser itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity activity = start(null);
        // Single-element arrays let the lambdas store a result the test reads later, because
        // captured locals must be effectively final.
        Uri[][] answer = {null};
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), callback, new Params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File picked = new File(activity.getFilesDir(), "photo.jpg");
        Files.write(picked.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertNotNull(answer[0]);
        Uri served = answer[0][0];
        assertTrue(served.toString().startsWith("content://com.cyrizo.app.fileprovider/files/upload_"));
        try (InputStream in = activity.getContentResolver().openInputStream(served)) {
            assertArrayEquals("jpeg bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    /**
     * Fetches the bridge object by the name it was registered under and calls it directly, as page
     * script would. openDonate must start DonateActivity.
     */
    @Test public void bridgeOpensTheDonateScreen() {
        MainActivity activity = start(null);
        ((AndroidBridge) shadowOf(web(activity)).getJavascriptInterface("AndroidBridge")).openDonate();
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * RECORD_AUDIO is held before launch. The activity is expected to open a permission dialog at
     * startup; the first answer call denies it so it stays apart from the later requests.
     * Microphone is then granted with no dialog. Camera stays unanswered until its dialog is
     * denied, giving "denied". A second camera request whose dialog is granted passes exactly that
     * resource to grant.
     */
    @Test public void pageCameraAndMicrophoneAreGrantedWhenHeldOrOnceAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start(null);
        Request.answer(activity, PackageManager.PERMISSION_DENIED);
        // Arrays.toString turns the granted array into the bracketed form compared here.
        assertEquals("[" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", Request.ask(activity, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);

        Request camera = Request.ask(activity, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The camera permission is not held, so nothing is answered until the permission dialog
        // returns.
        assertNull(camera.answer);
        Request.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", camera.answer);
        Request again = Request.ask(activity, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("[" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", again.answer);
    }

    /**
     * Two history entries make goBack possible. While a custom view is shown the WebView is
     * hidden. The first back press must run the custom-view callback, detach the video and show
     * the WebView again without calling goBack. Only the second back press goes back in history.
     */
    @Test public void backLeavesFullscreenVideoFirstThenWalksHistory() {
        MainActivity activity = start(null);
        WebView web = web(activity);
        shadowOf(web).pushEntryToHistory("https://site.example/");
        shadowOf(web).pushEntryToHistory("https://site.example/feed/abc");
        boolean[] hidden = {false};
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /**
     * onCreateWindow gets a Message whose obj is a WebViewTransport. Returning true means the app
     * puts a new WebView on the transport and sends the message. The popup must be the first child
     * of the dialog's content view. When the popup's own chrome client gets onCloseWindow, idling
     * must dismiss the dialog and destroy the popup.
     */
    @Test public void signInPopupOpensAsADialogThatThePageCloses() {
        MainActivity activity = start(null);
        WebView web = web(activity);
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, opened));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView popup = transport.getWebView();
        assertTrue(dialog.isShowing());
        assertEquals(popup, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    /** The page's request for its camera or microphone, as WebView hands it over. */
    static final class Request extends PermissionRequest {
        /**
         * The single resource this request asks for. getResources returns it alone.
         */
        private final String resource;
        /**
         * The outcome: null while unanswered, "denied" after deny, or the bracketed list passed to
         * grant.
         */
        String answer;
        private Request(String resource) { this.resource = resource; }
        /**
         * Gives a new request to the activity's WebChromeClient, then idles the main looper so any
         * posted handling finishes before the caller reads answer.
         */
        static Request ask(MainActivity activity, String resource) {
            Request request = new Request(resource);
            shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(request);
            shadowOf(activity.getMainLooper()).idle();
            return request;
        }
        /** The user answers the permission dialog that the activity opened first, for all it asks. */
        static void answer(MainActivity activity, int result) {
            // The activity's permission request appears as a started intent that lists the asked
            // names in EXTRA_REQUEST_PERMISSIONS_NAMES. Popping it means calls must follow the
            // order in which the activity asked.
            Intent dialog = shadowOf(activity).getNextStartedActivity();
            String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[asked.length];
            java.util.Arrays.fill(results, result);
            // Granting in the shadow application before the result is delivered keeps permission
            // checks in line with the answer the activity receives.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Delivers the result in the extras that onRequestPermissionsResult is built from,
            // with the same result for every asked name.
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
        /**
         * The origin is always the site's home URL.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://site.example/"); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { answer = java.util.Arrays.toString(resources); }
        @Override public void deny() { answer = "denied"; }
    }

    /** A page's image input (one file, or several with MODE_OPEN_MULTIPLE), as WebView describes it. */
    static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * The chooser mode, MODE_OPEN or MODE_OPEN_MULTIPLE, which getMode returns.
         */
        private final int mode;
        Params(int mode) { this.mode = mode; }
        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
