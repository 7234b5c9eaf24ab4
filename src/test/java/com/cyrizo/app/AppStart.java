package com.cyrizo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app as its manifest joins it, PushApplication then
 * the launcher MainActivity, inside Robolectric, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("Main screen WebView loaded: " + web.getUrl());
        System.out.println("Splash showing: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("Splash showing after 1.5 s: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs())
            System.out.println("Job scheduled: " + job.getId() + " " + job.getService().getShortClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 60_000 + " min" : " once"));
    }
}
