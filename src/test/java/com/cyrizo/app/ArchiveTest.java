/*
 * Robolectric tests of the AI chat's offline archive, driven through MainActivity. They check what
 * is written under the signed-in account's folder and what the offline panel WebView shows.
 * capture stores a page by loading a URL, firing onPageFinished and answering the capture script's
 * callback as the page would. offlineRelaunch saves the activity state, cuts the network and
 * builds a new activity from that bundle, and panel, shown and open read and drive the copy it
 * displays. Most tests must capture a page while online before any offline relaunch can show a
 * copy.
 */
package com.cyrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The AI chat's offline archive, from MainActivity on the AI chat. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * The /c/abc route of this URL is the one the snapshot's history row points at.
     */
    private static final String CHAT = "https://chat.site.example/c/abc";
    private Application app;

    /** A device paints the live page; here the paint is reported at once. */
    @Implements(WebView.class)
    public static class PaintedWebView extends ShadowWebView {
        /**
         * Callbacks keyed by the first 24 characters of their script, so a test can answer a
         * particular script by its opening text; a later script with the same start replaces the
         * earlier callback, and a script given a callback must be at least 24 characters long.
         */
        final java.util.Map<String, ValueCallback<String>> answers = new java.util.LinkedHashMap<>();
        /**
         * Completing at once with the same id lets code that waits for the live page to paint go
         * on within the same call.
         */
        @Implementation protected void postVisualStateCallback(long id, WebView.VisualStateCallback callback) { callback.onComplete(id); }
        @Override @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling the parent keeps getLastEvaluatedJavascript and its callback working for the
            // other tests.
            super.evaluateJavascript(script, callback);
            if (callback != null) answers.put(script.substring(0, 24), callback);
        }
    }

    /**
     * Runs before each test so that folder() resolves to account u1.
     */
    @Before public void signIn() {
        app = RuntimeEnvironment.getApplication();
        signIn("u1");
    }

    static void signIn(String user) {
        // The offline-launch test switches this user id to u2 and then expects no copy, so the
        // stored copy is tied to these cookies.
        CookieManager.getInstance().setCookie("https://chat.site.example", "72virgin_user_id=" + user);
        CookieManager.getInstance().setCookie("https://chat.site.example", "72virgin_remember=0123456789abcdef0123456789abcdef");
    }

    private void online(boolean on) {
        // A null active network counts as offline, since VoicePlayerStyler.online needs a
        // non-null, connected NetworkInfo.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Folder that the archive is expected to use: no-backup files, then the versioned archive
     * folder, then the account's "ai" owner.
     */
    private File folder() { return new File(new File(app.getNoBackupFilesDir(), "p72-ai-offline-v1"), AiOfflineArchive.owner("ai")); }

    private int pages() {
        // list returns null while the folder does not exist yet, which counts as zero pages.
        String[] names = folder().list((dir, name) -> name.startsWith("page-"));
        return names == null ? 0 : names.length;
    }

    static String snapshot(String text) throws Exception {
        // The reply the capture script is expected to give: format 2, ready, light theme, and one
        // history row for /c/abc titled "Trip plan". The text goes into the HTML unescaped, so
        // tests can pass markup as well as words.
        return new JSONObject().put("format", 2).put("ready", true).put("css", "p{margin:0}").put("dark", false)
                .put("html", "<div id=\"chatContainer\"><p>" + text + "</p><input id=\"userInput\"></div>")
                .put("historyMode", "chat").put("historyRows", new JSONArray().put(new JSONArray().put("/c/abc").put("Trip plan").put(false)))
                .toString();
    }

    /** Loads url in the main WebView, finishes it, and answers the capture as the page would. */
    private void capture(MainActivity activity, String url, String text) throws Exception {
        // The page count before the reply tells the loop below when a new page has been written.
        int before = pages();
        ValueCallback<String> answer = finish(activity, url);
        // evaluateJavascript hands back a JSON-encoded value, so the snapshot string is quoted
        // once more.
        answer.onReceiveValue(JSONObject.quote(snapshot(text)));
        // Waits up to 250 × 20 ms = 5 s for the page count to change or a page-x file to appear,
        // so a capture that adds no file, such as the 25th in the 24-page test, costs the full 5
        // s.
        for (int i = 0; i < 250 && pages() == before && !new File(folder(), "page-x").exists(); i++) Thread.sleep(20);
        // A short extra pause before the next step.
        Thread.sleep(50);
    }

    private static ValueCallback<String> finish(MainActivity activity, String url) {
        WebView web = MainScreenTest.web(activity);
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Checks that the last script run on finish is the capture script, by its leading comment,
        // before its callback is handed back.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("// Captures the signed-in AI chat page"));
        return shadowOf(web).getLastEvaluatedJavascriptCallback();
    }

    /**
     * The copy's WebView is found by tag; null means no copy is shown, which is how tests assert
     * that nothing was shown.
     */
    static WebView panel(MainActivity activity) { return activity.getWindow().getDecorView().findViewWithTag("offline-local-view"); }

    static String shown(MainActivity activity) { return shadowOf(panel(activity)).getLastLoadDataWithBaseURL().data; }

    static void open(MainActivity activity, String query) {
        WebView panel = panel(activity);
        // Acts as a tap on a link inside the copy; the query carries either path= or theme=.
        shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "https://ai-offline.site.example/open?" + query);
    }

    /**
     * setup runs the activity through create, start and resume, so the launch and resume hooks
     * run.
     */
    private static ActivityController<MainActivity> launch() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    /** The task is restored with no network, as after the system ended it in the background. */
    private ActivityController<MainActivity> offlineRelaunch(ActivityController<MainActivity> first) {
        Bundle state = new Bundle();
        // The saved bundle holds the archive mode of the page shown, which VoicePlayerStyler uses
        // after restore while the new WebView has no URL yet.
        first.saveInstanceState(state);
        // The network is cut before the new activity is built, so its launch hooks see it offline.
        online(false);
        return Robolectric.buildActivity(MainActivity.class).setup(state);
    }

    @Test public void capturedPageIsStoredUnderTheAccount() throws Exception {
        capture(launch().get(), CHAT, "Trip ideas");
        assertEquals(1, pages());
        // The query-free route of the last captured page.
        assertEquals("/c/abc", new String(java.nio.file.Files.readAllBytes(new File(folder(), "last-route").toPath())));
    }

    @Test public void offlineLaunchShowsTheStoredCopyAndAnotherAccountNothing() throws Exception {
        ActivityController<MainActivity> first = launch();
        capture(first.get(), CHAT, "Trip ideas");
        MainActivity again = offlineRelaunch(first).get();
        assertTrue(shown(again).contains("<p>Trip ideas</p>"));
        // The history title appears JSON-quoted in the shown page.
        assertTrue(shown(again).contains("\"Trip plan\""));
        // A light snapshot gives a white window behind the copy.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) again.getWindow().getDecorView().getBackground()).getColor());

        signIn("u2");
        // Same saved state, another signed-in account: no panel at all.
        assertNull(panel(offlineRelaunch(first).get()));
    }

    @Test public void failedLoadAndTheStartupCheckShowTheStoredCopy() throws Exception {
        MainActivity activity = launch().get();
        capture(activity, CHAT, "Trip ideas");
        WebView web = MainScreenTest.web(activity);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed load of the chat brings up the stored
        // copy.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", CHAT);
        assertTrue(shown(activity).contains("Trip ideas"));

        MainActivity slow = launch().get();
        MainScreenTest.web(slow).loadUrl(CHAT);
        // The page is loaded but never finished; after 15 s nothing is shown yet, and a second
        // later the 16 s startup check shows the copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(panel(slow));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(slow).contains("Trip ideas"));
    }

    @Test public void navigationSettingsThemeAndDraftsInsideTheCopy() throws Exception {
        ActivityController<MainActivity> activity = launch();
        capture(activity.get(), "https://chat.site.example/c/xyz", "Second chat");
        capture(activity.get(), CHAT, "Trip ideas");
        MainActivity offline = offlineRelaunch(activity).get();

        // An uncaptured route is refused with a toast and the copy stays as it is.
        open(offline, "path=" + Uri.encode("/c/unknown"));
        assertEquals("Open this page online once to save it", ShadowToast.getTextOfLatestToast());
        Object bridge = shadowOf(panel(offline)).getJavascriptInterface("P72OfflinePhoto");
        // The draft is stored through the panel's JavaScript bridge and is expected back when
        // /c/abc is opened again, passed as text, route and false.
        bridge.getClass().getMethod("draft", String.class, String.class).invoke(bridge, "/c/abc", "half a thought");
        open(offline, "path=" + Uri.encode("/c/xyz"));
        assertTrue(shown(offline).contains("Second chat"));
        open(offline, "path=" + Uri.encode("/c/abc"));
        assertTrue(shown(offline).contains("(\"half a thought\"," + JSONObject.quote("/c/abc") + ",false)"));

        open(offline, "path=" + Uri.encode("/settings"));
        assertTrue(shown(offline).contains("<section id=\"cgFull\""));
        open(offline, "path=" + Uri.encode("/settings/general"));
        open(offline, "path=" + Uri.encode("/settings/appearance"));
        assertTrue(shown(offline).contains("cgThemeSelect"));
        open(offline, "theme=dark");
        // The dark theme repaints the window in the same dark grey that the launch cover uses.
        assertEquals(0xFF212121, ((ColorDrawable) offline.getWindow().getDecorView().getBackground()).getColor());
        // Back returns true and steps through the copy's own history: appearance, general, the
        // settings page, then the chat.
        assertTrue(offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shown(offline).contains(">General<"));
        offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(offline).contains("Trip ideas"));
        // The theme chosen inside the copy lasts after navigating back to a chat.
        assertTrue(shown(offline).contains("<body class=\"dark\""));
    }

    @Test @Config(shadows = PaintedWebView.class)
    public void backOnlineTheLivePageReplacesTheCopy() throws Exception {
        ActivityController<MainActivity> first = launch();
        capture(first.get(), CHAT, "Trip ideas");
        // Each pass relaunches from the same saved state; the first answers the live page's check
        // as signed in, the second as a guest.
        for (String answer : new String[]{"\"signed\"", "\"guest\""}) {
            ActivityController<MainActivity> relaunched = offlineRelaunch(first);
            MainActivity offline = relaunched.get();
            WebView web = MainScreenTest.web(offline);
            online(true);
            // Two seconds let the once-a-second reconnect check see the network and load the live
            // chat URL.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(CHAT, web.getUrl());
            PaintedWebView page = org.robolectric.shadow.api.Shadow.extract(web);
            page.answers.get("(function(){if(document.").onReceiveValue(answer);
            // Only a signed-in page is then asked for its theme, answered here as light.
            if (answer.contains("signed")) page.answers.get("(function(url,account,de").onReceiveValue("\"light\"");
            assertNull(panel(offline));
            // Either way the copy goes away; a guest ends on the chat host's root instead of the
            // chat.
            assertEquals(answer.contains("signed") ? CHAT : "https://chat.site.example/", web.getUrl());
        }
    }

    @Test public void aRestoredModeCountsOnlyUntilTheMainWebViewHasAPage() throws Exception {
        ActivityController<MainActivity> first = launch();
        capture(first.get(), CHAT, "Trip ideas");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        // The restored mode is "ai", but this URL's mode is "", and once the WebView has a URL its
        // mode wins.
        MainScreenTest.web(restored.get()).loadUrl("https://site.example/?chat=12");
        online(false);
        // Pausing and resuming offline brings no copy, and saving this state stores "" for the
        // next relaunch.
        restored.pause().resume();
        assertNull(panel(restored.get()));
        assertNull(panel(offlineRelaunch(restored).get()));
    }

    /** Loads html at url in HtmlUnit, a headless browser with a real DOM, where the app's scripts run. */
    private static HtmlPage browse(WebClient browser, String url, String html) throws Exception {
        MockWebConnection site = new MockWebConnection();
        // Every request gets the same HTML, so the app's scripts run against that DOM.
        site.setDefaultResponse(html);
        browser.setWebConnection(site);
        return browser.getPage(url);
    }

    @Test public void aGuestPageIsNotStoredAsTheAccountsCopy() throws Exception {
        MainActivity activity = launch().get();
        ValueCallback<String> answer = finish(activity, CHAT);
        try (WebClient browser = new WebClient()) {
            HtmlPage guest = browse(browser, CHAT, "<div class=\"guest-shell\"><div id=\"chatContainer\"><p>Sign in to chat</p></div></div>");
            String script = shadowOf(MainScreenTest.web(activity)).getLastEvaluatedJavascript();
            // The real capture script runs on a guest page and its result is handed back as the
            // page's reply; nothing may be stored.
            answer.onReceiveValue(JSONObject.quote((String) guest.executeJavaScript(script).getJavaScriptResult()));
        }
        Thread.sleep(200);
        assertEquals(0, pages());
    }

    @Test public void theRecentsToggleWorksInsideTheCopy() throws Exception {
        ActivityController<MainActivity> first = launch();
        // The captured markup holds a recents toggle and a sidebar, to check that the copy's own
        // scripts work.
        capture(first.get(), CHAT, "<button data-p72-recents-toggle>Recents</button><div id=\"sidebarContent\"></div>");
        MainActivity offline = offlineRelaunch(first).get();
        try (WebClient browser = new WebClient()) {
            HtmlPage copy = browse(browser, "https://ai-offline.site.example/", shown(offline));
            copy.<org.htmlunit.html.HtmlElement>querySelector("[data-p72-recents-toggle]").click();
            // Clicking the toggle in the offline copy is expected to hide the sidebar.
            assertTrue(copy.getElementById("sidebarContent").hasAttribute("hidden"));
        }
    }

    /** Native graphics: the export checks the image's real type, which legacy graphics does not report. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offlineImagesAreSavedAndBadOnesRefused() throws Exception {
        ActivityController<MainActivity> activity = launch();
        capture(activity.get(), CHAT, "Trip ideas");
        MainActivity offline = offlineRelaunch(activity).get();
        Object bridge = shadowOf(panel(offline)).getJavascriptInterface("P72OfflinePhoto");
        java.lang.reflect.Method export = bridge.getClass().getMethod("exportImage", String.class, boolean.class);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8 × 8 PNG sent as a data URL is saved; four bytes labelled as PNG below are refused.
        export.invoke(bridge, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), false);
        SiteJobsTest.await(() -> "Image saved to Pictures/72Virgin".equals(ShadowToast.getTextOfLatestToast()));
        export.invoke(bridge, "data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3, 4}, Base64.NO_WRAP), false);
        SiteJobsTest.await(() -> "Unable to save this image".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void routesAndModesFollowTheAllowList() {
        assertEquals("ai", MainActivity.archiveMode("https://chat.site.example/c/abc-1/"));
        assertEquals("legacy", MainActivity.archiveMode("https://www.site.example/chat"));
        assertEquals("", MainActivity.archiveMode("https://site.example/"));
        assertEquals("/image?id=x1", AiOfflineArchive.routeFor("ai", "https://chat.site.example/image?id=x1"));
        assertEquals("/c/abc", AiOfflineArchive.routeFor("ai", "https://chat.site.example/c/abc?x=1"));
        assertEquals("/settings/billing", AiOfflineArchive.routeFor("ai", "https://chat.site.example/settings/billing"));
        // Refused: plain http, a non-default port, user info, an encoded slash, an unknown
        // settings page, a double slash and another host.
        for (String refused : new String[]{"http://chat.site.example/c/abc", "https://chat.site.example:8443/", "https://u@chat.site.example/",
                "https://chat.site.example/c/a%2Fb", "https://chat.site.example/settings/unknown", "https://chat.site.example//evil", "https://evil.example/c/abc"})
            assertEquals(refused, "", AiOfflineArchive.routeFor("ai", refused));
        assertEquals("", AiOfflineArchive.routeFor("legacy", "https://site.example/chat/c/abc"));
    }

    @Test public void atMost24PagesAreKeptAndStaleRepliesAreIgnored() throws Exception {
        MainActivity activity = launch().get();
        // 25 different chats are captured, but only 24 page files are kept.
        for (int i = 0; i < 25; i++) capture(activity, "https://chat.site.example/c/chat" + i, "Chat " + i);
        assertEquals(24, pages());

        ValueCallback<String> late = finish(activity, "https://chat.site.example/c/late");
        MainScreenTest.web(activity).loadUrl("https://chat.site.example/c/other");
        // This reply arrives after the WebView has moved to another chat, so it is not stored as
        // the last route.
        late.onReceiveValue(JSONObject.quote(snapshot("Late")));
        Thread.sleep(200);
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(folder(), "last-route").toPath())).contains("late"));
        assertNotNull(folder());
    }
}
