/*
 * Builds the auth activity directly through Robolectric and checks the views it binds. The toolbar
 * holds the page title view, both drawers start locked closed, and the login progress cover goes
 * from gone to visible when asked.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.context.SliderContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

    @Test
    public void startInflatesTheMainLayoutTheActivityBinds() {
        // The field is static, so it would carry over between tests in one sandbox; it is cleared
        // before the activity is built.
        SliderContext.instance = null;
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Runs the work posted to the main thread during setup, so views finished after onCreate
        // are in place before the checks.
        ShadowLooper.idleMainLooper();

        // the toolbar carries the action bar layout; the drawers wait locked for the site map
        assertNotNull(activity.findViewById(R.id.new_actionbar).findViewById(R.id.pageTitle));
        DrawerLayoutWebView drawers = (DrawerLayoutWebView) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(activity.findViewById(R.id.left_drawer)));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(activity.findViewById(R.id.right_drawer)));

        // the cover shown while a login runs
        View cover = activity.findViewById(R.id.authProgress);
        assertEquals(View.GONE, cover.getVisibility());
        activity.setProgressVisibility(View.VISIBLE);
        // The cover is only read after idling the looper, so the check also passes when the
        // visibility change is posted rather than applied at once.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cover.getVisibility());
    }
}
