/*
 * Checks polling, activity details and push registration against SiteServer, a local site started
 * before each test with session s1 for owner 7. poll moves the main looper's clock ahead 31
 * seconds, runs PollingPush.check and waits until the static DETAIL_RUNNING flag reads false, so
 * each assertion sees a finished round. Account state is read from the polling-push-v1
 * preferences, and shown notifications from the shadow NotificationManager. await repeats a
 * condition while idling the looper. Static fields that would carry over between tests are reset
 * or fetched by reflection in signIn.
 */
package com.cyrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import example.site.SiteServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Polling, activity details and push against the site stand-in (stubs/example/site). */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    private SiteServer site;
    /**
     * The AtomicBoolean that PollingPush raises while it fetches activity details. poll waits for
     * it to read false.
     */
    private java.util.concurrent.atomic.AtomicBoolean detailsRunning;
    private Application app;

    @Before public void signIn() throws Exception {
        site = SiteServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        site.signIn("s1", "7");
        login("s1");
        // The full-fetch throttle lives as long as the process; each test starts as a new process.
        java.lang.reflect.Field last = ActivityNotifications.class.getDeclaredField("lastFullFetch");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // The flag object itself is kept, so each later get reads its live value.
        java.lang.reflect.Field running = PollingPush.class.getDeclaredField("DETAIL_RUNNING");
        running.setAccessible(true);
        detailsRunning = (java.util.concurrent.atomic.AtomicBoolean) running.get(null);
    }

    /**
     * Sets the session cookie under the name SiteServer reads. The server answers according to
     * which session it gets.
     */
    static void login(String session) {
        CookieManager.getInstance().setCookie("https://site.example", SiteServer.SESSION + "=" + session);
    }

    /**
     * Up to 500 rounds of idling, checking and sleeping 20 ms, about ten seconds, before failing.
     * Idling each round runs anything background threads posted to the main looper.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences polling() { return app.getSharedPreferences("polling-push-v1", 0); }
    private List<Notification> shown() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /** Each notification shown, as "title: text -> target". */
    private List<String> activity() {
        List<String> all = new java.util.ArrayList<>();
        // The target is the 72virgin_notification_target extra of the content intent. A
        // notification without that extra is listed with null.
        for (Notification n : shown()) all.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT)
                + " -> " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("72virgin_notification_target"));
        return all;
    }

    /** A check, then the activity details it starts, finished. */
    private void poll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        PollingPush.check(app);
        await(() -> !detailsRunning.get());
    }

    /**
     * Clicks a menu item, waits until a new dialog replaces the menu, and returns that dialog's
     * title as a string.
     */
    private static String dialogAfter(int item) throws InterruptedException {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Item 0 runs a real check. With the session cookie it reports success; with all cookies
     * removed it reports that the login cookie is missing.
     */
    @Test public void checkNowShowsTheStatusOfARealCheck() throws Exception {
        Robolectric.setupActivity(NotificationSettingsActivity.class);
        assertEquals("Notification check", dialogAfter(0));
        assertEquals("Poll completed successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        CookieManager.getInstance().removeAllCookies(null);
        Robolectric.setupActivity(NotificationSettingsActivity.class);
        dialogAfter(0);
        assertEquals("Website login cookie unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * The first poll only records existing history, so message 1 gives no notification. On the
     * second poll only Sam's received message 2 is shown. The sent reply is ignored, and so is the
     * chat with id bad/id, which gets no chat_bad/id key. The notification's target opens chat 12.
     */
    @Test public void newReceivedMessageNotifiesOnceAndOpensItsChat() throws Exception {
        site.addMessage("s1", "12", "Sam", 1, "received", "old history");
        site.addMessage("s1", "bad/id", "Odd", 1, "received", "skipped");
        poll();
        assertTrue(shown().isEmpty());
        site.addMessage("s1", "12", "Sam", 2, "received", "hello there");
        site.addMessage("s1", "12", "Sam", 3, "sent", "my reply");
        site.addMessage("s1", "bad/id", "Odd", 2, "received", "never shown");
        poll();
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("Sam", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://site.example/?chat=12", ScreensTest.openTarget(open.getStringExtra("72virgin_notification_target")).getUrl());
        assertFalse(polling().contains("chat_bad/id"));
    }

    /**
     * Only follows are enabled. The first poll sets the baseline. A new like still raises the
     * unread count and shows the generic text. After everything is read, the count drops to 0;
     * that is stored but not notified.
     */
    @Test public void aRiseOfTheUnreadCountNotifiesAndADropDoesNot() throws Exception {
        polling().edit().putBoolean("comments", false).putBoolean("likes", false).putBoolean("follows", true).commit();
        poll();
        site.addNotification("s1", "n1", "4", "Sam", "Sam liked your post", "/feed/abc");
        poll();
        assertEquals("You have new comments, follows or likes.", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        app.getSystemService(NotificationManager.class).cancelAll();
        site.readAll("s1");
        poll();
        assertTrue(shown().isEmpty());
        assertEquals(0, polling().getInt("activity_count", -1));
    }

    /**
     * Under s1, chat_12 records 5. After the switch to s2, the poll drops chat_12 and stores
     * chat_30 as 9 for a baseline without notifying. The likes choice stays false.
     */
    @Test public void aChangedLoginResetsTheAccountStateButKeepsTheChoices() throws Exception {
        polling().edit().putBoolean("likes", false).commit();
        site.addMessage("s1", "12", "Sam", 5, "received", "hi");
        poll();
        assertEquals(5, polling().getLong("chat_12", 0));
        site.signIn("s2", "8");
        site.addMessage("s2", "30", "Ana", 9, "received", "history of the new account");
        login("s2");
        poll();
        assertFalse(polling().contains("chat_12"));
        assertEquals(9, polling().getLong("chat_30", 0));
        assertFalse(polling().getBoolean("likes", true));
        assertTrue(shown().isEmpty());
    }

    /**
     * With an unknown session the site answers non-200. The check still reports success, and no
     * chat, count or initialized key is written.
     */
    @Test public void anExpiredSessionGetsNon200AnswersAndNothingIsRecorded() throws Exception {
        site.addMessage("s1", "12", "Sam", 3, "received", "not for another session");
        site.addNotification("s1", "n1", "4", "Sam", "Sam liked your post", "/feed/abc");
        login("expired");
        poll();
        assertEquals("Poll completed successfully", PollingPush.status(app));
        assertFalse(polling().contains("chat_12"));
        assertFalse(polling().contains("activity_count"));
        assertFalse(polling().contains("details_activity_initialized"));
        assertTrue(shown().isEmpty());
    }

    /**
     * onStartJob returns true because its work goes on. The test waits until the job reports
     * finished to the shadow.
     */
    @Test public void pollingJobRunsACheck() throws Exception {
        PollingJob job = Robolectric.setupService(PollingJob.class);
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals("Poll completed successfully", PollingPush.status(app));
    }

    /**
     * A periodic job 7219001 is pending from the start. cancelAll clears it, so only jobs
     * scheduled afterwards are pending. Screen-on schedules 7219002 with at most 30 s delay, and
     * pausing MainActivity schedules 7219003 with at most 120 s.
     */
    @Test public void jobsAreScheduledPeriodicallyOnWakeAndOnLeaving() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo periodic = jobs.getPendingJob(7219001);
        assertTrue(periodic.isPeriodic());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        jobs.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30_000L, jobs.getPendingJob(7219002).getMaxExecutionDelayMillis());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        assertEquals(120_000L, jobs.getPendingJob(7219003).getMaxExecutionDelayMillis());
    }

    /**
     * n1 exists at the first poll and only sets the baseline. n2 has no link and targets
     * /profile/4821 from its actor id, with the name left out of the text. n3's link with ..
     * segments falls back to /notifications, n4 keeps /feed/xyz, and a summary notification with
     * no target appears. With listMissing set, n5 is not marked seen and details_activity_count
     * stays 4.
     */
    @Test public void unreadActivityItemsBecomeNotificationsWithSafeTargets() throws Exception {
        site.addNotification("s1", "n1", "4", "Sam", "Sam commented on your post", "/feed/abc#comment-1");
        poll();
        assertTrue(shown().isEmpty());
        site.addNotification("s1", "n2", "4821", "Lee", "Lee started following you", null);
        poll();
        assertTrue(activity().contains("Lee: started following you -> /profile/4821"));
        site.addNotification("s1", "n3", "5", "Ria", "Ria replied to your comment", "/feed/x/../../evil");
        site.addNotification("s1", "n4", "6", "Kai", "Kai liked your post", "/feed/xyz");
        poll();
        assertTrue(activity().containsAll(List.of("Ria: replied to your comment -> /notifications", "Kai: liked your post -> /feed/xyz",
                "Lee: started following you -> /profile/4821", "72Virgin: You have new comments, follows or likes. -> null")));

        site.addNotification("s1", "n5", "6", "Kai", "Kai liked your photo", "/feed/p2");
        site.listMissing = true;
        poll();
        assertFalse(polling().getStringSet("activity_seen_ids", null).contains("n5"));
        assertEquals(4, polling().getInt("details_activity_count", -1));
    }

    /**
     * Item 2 opens the choices, and OK registers one device for owner 7 with all four categories
     * and the current Firebase token. Afterwards, item 3 reports the connection.
     */
    @Test public void savedPreferencesRegisterTheDeviceWithItsToken() throws Exception {
        Robolectric.setupActivity(NotificationSettingsActivity.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> site.devices().size() == 1);
        JSONObject device = site.devices().get(0);
        assertEquals("7", device.getString("owner"));
        assertEquals("[\"messages\",\"comments\",\"follows\",\"likes\"]", device.getJSONArray("categories").toString());
        String token = com.google.android.gms.tasks.Tasks.await(
                com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken(), 1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(token, device.getString("token"));
        Robolectric.setupActivity(NotificationSettingsActivity.class);
        assertEquals("Firebase connected", dialogAfter(3));
    }

    /**
     * applyChoices with only messages enabled registers a device, and onNewToken registers a
     * second one. Pushes for likes, for owner 8, or without an event id show nothing. A messages
     * push for owner 7 with event e3 shows the generic message text.
     */
    @Test public void pushesRegisterAndShowOnlyEnabledCategoriesOfTheSignedInOwner() throws Exception {
        PhonePush.applyChoices(app, new boolean[]{true, false, false, false});
        await(() -> site.devices().size() == 1);
        PhoneMessagingService service = Robolectric.setupService(PhoneMessagingService.class);
        service.onNewToken("renewed");
        await(() -> site.devices().size() == 2);

        service.onMessageReceived(new RemoteMessage(Map.of("owner", "7", "category", "likes", "event", "e1")));
        service.onMessageReceived(new RemoteMessage(Map.of("owner", "8", "category", "messages", "event", "e2")));
        service.onMessageReceived(new RemoteMessage(Map.of("owner", "7", "category", "messages")));
        assertTrue(shown().isEmpty());
        service.onMessageReceived(new RemoteMessage(Map.of("owner", "7", "category", "messages", "event", "e3")));
        assertEquals("You have a new message.", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
