/*
 * Tests the page stack that AuthActivity's navigator keeps: going back, returning to a unique
 * page, and closing an informer popup when a page opens. startApp builds a new activity for each
 * test and subscribes to PageRemoved events, so removed lists, in order, every page taken off the
 * stack. Fragment transactions run on the main looper, so tests call idle before checking whether
 * a page is added or hidden.
 */
package com.midavel.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    /**
     * A fresh activity and navigator come from startApp before each test.
     */
    private AuthActivity activity;
    private Navigator navigator;
    /**
     * Filled in event order by the PageRemoved subscription, so tests can compare it with an
     * expected list.
     */
    private final List<Fragment> removed = new ArrayList<Fragment>();

    @Before
    public void startApp() {
        SliderContext.instance = null;
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        navigator = activity.getNavigator();
        navigator.events.subscribe(this, PageRemoved.class, event -> removed.add(event.page));
    }

    private WebViewFragment page(String name) {
        return new WebViewFragment("file:///android_asset/www/" + name + ".html", activity);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including pending fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean back() {
        // Sends a Back key-up to the activity and returns whether the activity handled it.
        return activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backReturnsToThePageBeforeAndDropsTheLaterOnes() {
        // the menu button setupInterface puts on the primary layer
        View menu = new View(activity);
        activity.mActionBarController.addView(ActionBarController.ButtonType.LEFT, menu);
        WebViewFragment first = page("first"), second = page("second"), third = page("third");
        navigator.addPage(first);
        navigator.addPage(second);
        navigator.addPage(third);
        // closeController without drop: the third page stays behind, hidden
        navigator.switchToPreviousPage();
        idle();
        assertTrue(third.isAdded() && third.isHidden());
        // The second page is now current and shows no left button. The menu button returns only
        // when the first page is current again.
        assertNull(activity.mActionBarController.getLeftButton());

        assertTrue(back());
        idle();
        assertSame(first, navigator.getCurrentPage());
        assertEquals(1, navigator.getPageCount());
        // Back removes every page above the first, in stack order: second, then third.
        assertEquals(Arrays.asList(second, third), removed);
        assertFalse(second.isAdded() || third.isAdded());
        assertTrue(first.isAdded() && !first.isHidden());
        // Returning to the first page puts the menu button back.
        assertSame(menu, activity.mActionBarController.getLeftButton());

        // on the first page Back leaves the page alone
        assertTrue(back());
        idle();
        assertSame(first, navigator.getCurrentPage());
    }

    @Test
    public void aUniquePageInTheStackIsReturnedToInsteadOfPushedAgain() {
        WebViewFragment first = page("first"), list = page("list"), item = page("item");
        navigator.addPage(first);
        navigator.addPage(list);
        navigator.addPage(item);
        WebViewFragment listAgain = page("list");
        // The new list page loads the same address as the list page already on the stack. Marked
        // unique, it makes the navigator return to that earlier page instead of pushing a new one.
        listAgain.setUniqueness(true);
        navigator.addPage(listAgain);
        idle();

        assertSame(list, navigator.getCurrentPage());
        // Two pages are left, first and list; only item was removed, and listAgain was never
        // added.
        assertEquals(2, navigator.getPageCount());
        assertEquals(Arrays.asList(item), removed);
        assertFalse(listAgain.isAdded());
    }

    @Test
    public void anInformerPopupClosesWhenAPageOpens() {
        navigator.addPage(page("first"));
        // Setting the notification addresses creates the informer popups among the drawer's TOP
        // fragments; the first of them is used below.
        activity.mActionBarController.setNotificationUrl("file:///android_asset/www/im.html", "file:///android_asset/www/info.html");
        idle();
        ButtonPopupFragment messages = (ButtonPopupFragment) activity.drawerController.getFragments().getForType(Fragments.ItemType.TOP).get(0);
        // the support library wraps the fragment's own view, the badge button
        ((ViewGroup) messages.getView()).getChildAt(0).performClick();
        idle();
        assertTrue(messages.isShowing());

        // Opening a page closes the popup that is showing.
        navigator.addPage(page("second"));
        idle();
        assertFalse(messages.isShowing());
    }
}
