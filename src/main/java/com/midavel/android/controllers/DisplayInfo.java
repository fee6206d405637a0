/*
 * Measures the screen of one Activity for other controllers. The constructor takes a single
 * snapshot of pixel size and density, and the popup sizes are derived from that snapshot.
 * Orientation, screen-size class, visible frame, status bar and action bar heights are read live
 * from the Activity on each call.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;

import com.google.inject.Singleton;

@Singleton
public class DisplayInfo {

    private int mWidth;
    private int mHeight;
    private int mFullHeight;
    private int mFullWidth;
    private final Activity activity;
    private float scaleFactor;

    /**
     * The stored sizes are fixed at construction and are not refreshed after a rotation; callers
     * needing current values build a new instance, as the gallery popup does. Width and full
     * width, and height and full height, start equal.
     */
    public DisplayInfo(Activity activity){
        this.activity = activity;
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mHeight = displaymetrics.heightPixels;
        mWidth = displaymetrics.widthPixels;
        // Density is the dp-to-pixel multiplier, for example 2.0 on an xhdpi screen.
        scaleFactor = activity.getResources().getDisplayMetrics().density;

        mFullHeight = displaymetrics.heightPixels;
        mFullWidth = displaymetrics.widthPixels;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFullWidth() {
        return mFullWidth;
    }

    public int getFullHeight() {
        return mFullHeight;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * Takes away one ninth of the width using integer division, so a 1080 px width gives 1080 -
     * 120 = 960.
     */
    public int getPopupWidth() {
        return mWidth - mWidth / 9;
    }

    /**
     * Takes away a quarter of the height using integer division, so a 1920 px height gives 1920 -
     * 480 = 1440.
     */
    public int getPopupHeight() {
        return mHeight - mHeight / 4;
    }

    /**
     * Asks the decor view for the part of the window not covered by system decorations such as the
     * status bar. The Rect is only filled once the window is attached.
     */
    public Rect getAndroidSystemRect() {
        Rect r = new Rect();
        Window w = activity.getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r;
    }

    public boolean isLarge() {
        int screenLayout = getScreenSizeConfiguration();
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isOrientationLandscape() {

        Configuration config = activity.getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Screen size class of the current configuration, one of the
     * {@link android.content.res.Configuration} SCREENLAYOUT_SIZE_* values.
     */
    public int getScreenSizeConfiguration() {
        // Masking removes the other bits packed into screenLayout, such as long and layout
        // direction, so only the size class remains for comparison.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Status bar height
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
        // when it is missing, and the method then reports 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Action bar height taken from the theme, or 0 if the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();

        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The resolved value is a packed complex dimension, for example 56dp, which is
            // converted to pixels with the current display metrics.
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        } else {
            return 0;
        }

    }

}
