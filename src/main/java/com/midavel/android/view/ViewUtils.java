/*
 * Adds and removes views through the activity's UI thread.
 */
package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.midavel.android.AppActivity;

public class ViewUtils {


    public static void show(final View view, final ViewGroup container) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, runOnUiThread runs hide's removal at once, so the view has
                // left its old parent before addView, which would otherwise throw.
                hide(view);
                container.addView(view);
            }
        });
    }

    public static void hide(final View view) {
        // The parent is read on the calling thread, but the removal itself is posted to the UI
        // thread.
        final ViewParent parent = view.getParent();
        if (parent == null || !(parent instanceof ViewGroup)) {
            return;
        }
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) parent).removeView(view);
            }
        });
    }
}
