/*
 * Drives plain activities through their lifecycle so the application's callbacks run. It then
 * reads the static counters and flags on AdsManager and the consent fields on MivorioApplication.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start-up as MivorioApplication joins it: visibility reports to AdsManager and the consent form.
 */
@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    @Test
    public void reportsForegroundAndBackgroundOnlyOnFirstStartAndLastStop() {
        // The counters are static and outlive a test, so they are reset before counting.
        AdsManager.foregroundReports = 0;
        AdsManager.backgroundReports = 0;
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AdsManager.foreground);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the first of two started activities leaves one still started, so no background
        // report is made yet.
        first.pause().stop();
        assertEquals(1, AdsManager.foregroundReports);
        assertEquals(0, AdsManager.backgroundReports);
        // Only the last stop turns foreground off and reports background once; starting again
        // reports foreground a second time.
        second.pause().stop();
        assertFalse(AdsManager.foreground);
        assertEquals(1, AdsManager.backgroundReports);
        second.start();
        assertEquals(2, AdsManager.foregroundReports);
    }

    @Test
    public void consentChoiceOnFirstScreenSetsPersonalizedConsent() {
        // Setting up the first activity is what brings up the consent form, whose dialog is
        // reached through the app's consentForm field.
        Robolectric.buildActivity(Activity.class).setup();
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        AlertDialog form = (AlertDialog) app.consentForm.dialog;
        assertTrue(form.isShowing());
        // The positive button is the personalized choice; the main looper is idled so the
        // dismissal and the consent update are processed before the checks.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        assertTrue(app.personalizedConsent);
    }

    @Test
    public void consentFormThatMayNotBeShownClearsPersonalizedConsent() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // Set to true first, so the assertion shows the flag was actively cleared and not merely
        // left false.
        app.personalizedConsent = true;
        // Tagging the user as under the age of consent keeps the form from showing; the tag is
        // reset in finally so it does not carry into later tests.
        ConsentInformation.getInstance(app).setTagForUnderAgeOfConsent(true);
        try {
            Robolectric.buildActivity(Activity.class).setup();
        } finally {
            ConsentInformation.getInstance(app).setTagForUnderAgeOfConsent(false);
        }
        assertFalse(app.consentForm.dialog.isShowing());
        assertFalse(app.personalizedConsent);
    }
}
