/*
 * Builds a fresh AuthActivity with two pages and shows the operation progress twice. It checks
 * that only one OperationProgressFragment is added and that back is consumed while the progress
 * shows, leaving both pages. After the progress is hidden, back removes the top page. idle runs
 * the main-looper work that showing and hiding post.
 */
package com.midavel.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.midavel.android.Utils;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopmostFragmentsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProgressShowsOnceAboveThePagesAndHoldsBackUntilHidden() {
        // Clears the static context first, so the activity starts without state from another test.
        SliderContext.instance = null;
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Navigator navigator = activity.getNavigator();
        navigator.addPage(new WebViewFragment("file:///android_asset/www/first.html", activity));
        navigator.addPage(new WebViewFragment("file:///android_asset/www/second.html", activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        Utils.showOperationProgress();
        // Showing again while the progress is up must not add a second fragment, as the count
        // below checks.
        Utils.showOperationProgress();
        idle();
        assertTrue(TopmostFragments.isShowing(OperationProgressFragment.class));
        int progressCount = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof OperationProgressFragment && fragment.isAdded())
                progressCount++;
        assertEquals(1, progressCount);
        // Back returns true because the progress consumes it, and the navigator still holds both
        // pages.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals(2, navigator.getPageCount());

        Utils.hideOperationProgress();
        idle();
        assertFalse(TopmostFragments.isShowing(OperationProgressFragment.class));
        // Once the progress is hidden, back reaches the navigator, and it pops the second page.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(1, navigator.getPageCount());
    }
}
