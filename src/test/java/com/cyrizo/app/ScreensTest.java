package com.cyrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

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
        assertTrue(upi.getDataString(), upi.getDataString().startsWith("upi://pay?pa=examplepayee%40bank&pn=Example%20Payee&am=51.00&cu=INR"));
        assertEquals(activity.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
    }

    static WebView openTarget(String target) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationOpenActivity activity = Robolectric.buildActivity(NotificationOpenActivity.class,
                NotificationOpenActivity.intentFor(app, target)).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void notificationOpensAllowedTargetsOnlyOnTheSite() {
        assertEquals("https://site.example/?chat=42", openTarget("/?chat=42").getUrl());
        assertEquals("https://site.example/notifications", openTarget("//evil.example/x").getUrl());
    }

    @Test public void settingsTestPostsANotification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationSettingsActivity activity = Robolectric.setupActivity(NotificationSettingsActivity.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(activity.isFinishing());
    }
}
