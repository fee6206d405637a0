package com.midavel.android.misc;

import android.widget.Toast;

import com.midavel.android.AppActivity;

/**
 * Marks a developer build that points at a test portal: a note with the server, once a run.
 */
public class TestSite {
    /**
     * This lasts for the process, so the note appears once per run.
     */
    private static boolean shown = false;

    public static void show() {
        // If no activity exists yet, nothing is shown and the flag stays false, so a later call
        // tries again.
        if (!shown && AppActivity.instance != null) {
            shown = true;
            Toast.makeText(AppActivity.instance, "Test site: " + AppActivity.instance.mPref.getServerString(), Toast.LENGTH_LONG).show();
        }
    }
}
