/*
 * Checks three smaller screens under Robolectric: the donate form and the UPI payment link it
 * hands to a chooser, how NotificationOpenActivity loads notification targets, and the
 * NotificationSettingsActivity menu items for a test notification and the Firebase token check.
 * openTarget is shared with SiteJobsTest, which uses it to see which URL a notification target
 * opens.
 */
package com.cyrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test public void donateChecksTheFormThenHandsAUpiLinkToAChooser() {
        DonateActivity activity = Robolectric.setupActivity(DonateActivity.class);
        activity.findViewById(R.id.btn_donate).performClick();
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.et_name)).setText("Asha");
        ((EditText) activity.findViewById(R.id.et_email)).setText("asha@mail.example");
        activity.findViewById(R.id.amt_51).performClick();
        activity.findViewById(R.id.btn_donate).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent upi = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The data string is the failure message, so a mismatch prints the whole link.
        assertTrue(upi.getDataString(), upi.getDataString().startsWith("upi://pay?pa=examplepayee%40bank&pn=Example%20Payee&am=51.00&cu=INR"));
        assertEquals(activity.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the screen from intentFor with the given target. It returns the WebView, found as the
     * first child of the content view.
     */
    static WebView openTarget(String target) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationOpenActivity activity = Robolectric.buildActivity(NotificationOpenActivity.class,
                NotificationOpenActivity.intentFor(app, target)).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A relative path loads on the site's host. A protocol-relative target pointing to another
     * host falls back to the notifications page.
     */
    @Test public void notificationOpensAllowedTargetsOnlyOnTheSite() {
        WebView shown = openTarget("/?chat=42");
        assertEquals("https://site.example/?chat=42", shown.getUrl());
        assertEquals("https://site.example/notifications", openTarget("//evil.example/x").getUrl());
        // A second notification tapped while the screen is on top reaches the same instance.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent((Activity) shown.getContext(),
                NotificationOpenActivity.intentFor(RuntimeEnvironment.getApplication(), "/profile/7"));
        assertEquals("https://site.example/profile/7", shown.getUrl());
    }

    /**
     * With POST_NOTIFICATIONS granted, menu item 1 must post exactly one notification and finish
     * the screen.
     */
    @Test public void settingsTestPostsANotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationSettingsActivity activity = Robolectric.setupActivity(NotificationSettingsActivity.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(activity.isFinishing());
    }

    /**
     * Joins any running thread named fcm-token-check, then idles the main looper so anything it
     * posted is handled. If the check has already ended, only the idle runs.
     */
    private static void awaitTokenCheck() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("fcm-token-check")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Item 3 starts the token check. The first screen stays open and shows the unavailable dialog.
     * On the second screen, back is pressed before the check ends. Afterwards the latest dialog is
     * still that menu, so no result dialog opens on a finishing screen.
     */
    @Test public void aFailedTokenCheckIsShownOnlyWhileTheScreenIsOpen() throws Exception {
        // An empty token is a failed check.
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase-messaging-token", Context.MODE_PRIVATE)
                .edit().putString("token", "").commit();
        Robolectric.setupActivity(NotificationSettingsActivity.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        awaitTokenCheck();
        assertEquals("Firebase token unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        NotificationSettingsActivity left = Robolectric.setupActivity(NotificationSettingsActivity.class);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(3);
        left.onBackPressed();
        assertTrue(left.isFinishing());
        awaitTokenCheck();
        assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
    }
}
