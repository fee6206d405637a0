/*
 * Picks a view background setter by the running API level: setBackground from Jelly Bean on,
 * setBackgroundDrawable on older devices.
 */
package com.midavel.android.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class AndroidCompatibility {
    /**
     * True when the device API level is at least apiLevel.
     */
    public static boolean isApiLevelCompatibleWith(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
    
    public static void setViewBackground(View view, Drawable backgroundDrawable) {
        if (isApiLevelCompatibleWith(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(backgroundDrawable);
        } else {
            view.setBackgroundDrawable(backgroundDrawable);
        }
    }
}
