/*
 * Keeps three values in private preferences: the launch count, the time of the first counted
 * launch and a flag that ends all prompting. appLaunched, called once per launch, updates them and
 * shows the rating dialog once both resource thresholds are reached. The dialog's buttons either
 * set the flag or clear the counts so that counting begins again.
 */
package com.midavel.android.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.midavel.android.R;

/**
 * Counts the app's launches and days of use; past both thresholds it asks the user to rate the app.
 */
public class Appirater {
    private static final String PREFERENCES = "appirater";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static void appLaunched(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Once the user has rated or declined, launches are no longer counted.
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launchCount = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        // Defaults to now only on the first counted launch; storing it at once fixes the start of
        // the day count.
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
        preferences.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).apply();

        Resources resources = context.getResources();
        // Both thresholds must be met. With values of 10 launches and 3 days, the tenth launch on
        // day two does not prompt, but the next launch after 3 × 86,400,000 = 259,200,000 ms does.
        // The int day count times the long DAY_MILLIS is computed in long.
        if (launchCount >= resources.getInteger(R.integer.appirater_launches_until_prompt)
                && now - firstLaunch >= resources.getInteger(R.integer.appirater_days_until_prompt) * DAY_MILLIS) {
            showRateDialog(context, preferences);
        }
    }

    /**
     * A dialog closed with back runs no listener, so nothing is stored and it appears again on the
     * next launch.
     */
    private static void showRateDialog(final Context context, final SharedPreferences preferences) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.appirater_rate_title, appName))
                .setMessage(context.getString(R.string.appirater_rate_message, appName))
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before opening the store, so the prompt stays off even when no store
                        // app takes the link and the exception is only printed.
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.appirater_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // counting starts over
                        preferences.edit().remove(LAUNCH_COUNT).remove(FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton(R.string.appirater_rate_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
