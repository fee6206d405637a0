/*
 * Drives the rating prompt through its thresholds and through each of its three buttons.
 * launchedBefore writes the launch counter and first-launch time straight into the "appirater"
 * preferences, so each step sets the state it needs before calling Appirater.appLaunched. Whether
 * a prompt appeared is judged by object identity: ShadowDialog's latest dialog is compared with
 * the one seen before. A new dialog means the prompt showed, and the same object means nothing new
 * was shown.
 */
package com.midavel.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.appirater.Appirater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The L suffix keeps the product
     * and days * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Six launches counted since the given number of days: the next launch is the seventh. */
    private static SharedPreferences launchedBefore(long days) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appirater", Context.MODE_PRIVATE);
        // With days = 3 the first launch lies 259,200,000 ms in the past. commit() writes
        // synchronously, so the next appLaunched reads these values.
        prefs.edit().putLong("launch_count", 6).putLong("first_launch", System.currentTimeMillis() - days * DAY).commit();
        return prefs;
    }

    /**
     * Fails unless the latest dialog is a different object from before and is on screen. Pass null
     * when no dialog has been seen yet.
     */
    private static AlertDialog shown(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("rating dialog shown", latest != before && latest.isShowing());
        return (AlertDialog) latest;
    }

    @Test
    public void ratingDialogShowsAfterSevenLaunchesAndThreeDaysAndEachChoiceDoesWhatItSays() {
        launchedBefore(3);
        AppActivity activity = AppHarness.launch();
        AlertDialog dialog = shown(null);
        assertTrue(AppHarness.screen().toString(), AppHarness.screen().toString().contains("Remind me later"));
        // later: counting starts over, so the next launches do not ask
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the click handlers posted to the main looper before the next launch is counted.
        ShadowLooper.idleMainLooper();
        Appirater.appLaunched(activity);
        // Still the same dialog object, so this launch showed no new prompt.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // enough launches but too few days: no dialog
        launchedBefore(2);
        // The launch count is high enough but only two days have passed, so the same dialog stays
        // the latest.
        Appirater.appLaunched(activity);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // rate: the store's page of the app, and never again
        launchedBefore(3);
        Appirater.appLaunched(activity);
        dialog = shown(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=com.midavel.android", store.getDataString());
        // Counters reset to values that showed the prompt before, yet after a rate choice no
        // prompt comes.
        launchedBefore(3);
        Appirater.appLaunched(activity);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // no, thanks: never again
        SharedPreferences prefs = launchedBefore(3);
        // Removing the dont_show_again key undoes the earlier rate choice, so the prompt can show
        // once more.
        prefs.edit().remove("dont_show_again").commit();
        Appirater.appLaunched(activity);
        dialog = shown(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // No counters are reset here: the negative choice alone keeps this launch from showing a
        // new prompt.
        Appirater.appLaunched(activity);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
