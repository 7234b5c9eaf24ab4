package com.cyrizo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import example.site.SiteServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the app as its manifest joins it, PushApplication then
 * the launcher MainActivity, inside Robolectric, against the site stand-in (stubs/example/site), and
 * prints what the main screen shows and what the app's polling of the site finds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        // The site stand-in, with one signed-in account that has one chat, as a user would have it.
        SiteServer site = SiteServer.start();
        site.signIn("start-session", "1");
        site.addMessage("start-session", "12", "Sam", 1, "received", "Welcome back");
        CookieManager.getInstance().setCookie("https://site.example", SiteServer.SESSION + "=start-session");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("Main screen WebView loaded: " + web.getUrl());
        System.out.println("Splash showing: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("Splash showing after 1.5 s: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs())
            System.out.println("Job scheduled: " + job.getId() + " " + job.getService().getShortClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 60_000 + " min" : " once"));

        // The first foreground poll (3 s after resume), then a new message found by the polling job.
        for (int i = 0; i < 200 && PollingPush.status(activity).equals("No check yet"); i++) Thread.sleep(50);
        System.out.println("Foreground website check: " + PollingPush.status(activity));
        site.addMessage("start-session", "12", "Sam", 2, "received", "Are you coming tonight?");
        Robolectric.setupService(PollingJob.class).onStartJob(null);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (int i = 0; i < 200 && notifications.getActiveNotifications().length == 0; i++) Thread.sleep(50);
        for (StatusBarNotification shown : notifications.getActiveNotifications())
            System.out.println("Notification: " + shown.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + ": " + shown.getNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
