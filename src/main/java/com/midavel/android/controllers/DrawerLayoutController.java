/*
 * Controls the left and right drawers of the SliderContext activity's DrawerLayout. configure must
 * run first: it stores the activity and sets the main layout, and every drawer call dereferences
 * that stored activity. A drawer is unlocked only when it was enabled, neither its app lock nor
 * its user lock is set and, for the single-side methods, the caller agrees. Otherwise it is set to
 * LOCK_MODE_LOCKED_CLOSED. Lock, unlock, open and close changes are posted to the UI thread, while
 * the lock and open queries read the layout directly on the calling thread.
 */
package com.midavel.android.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

import java.util.ArrayList;

@Singleton
public class DrawerLayoutController extends Controller {

    private SliderContext activity;
    /**
     * The app and user lock flags are kept separately, and either one being true keeps that drawer
     * locked closed when unlocking is attempted.
     */
    private boolean appLockLeftDrawer;
    private boolean appLockRightDrawer;
    private boolean userLockLeftDrawer;
    private boolean userLockRightDrawer;
    public static final String LEFT_DRAWER = "leftDrawer";
    public static final String RIGHT_DRAWER = "rightDrawer";
    /**
     * Both flags start false and are only ever set true by enableLeftDrawer and enableRightDrawer.
     * Until then, open requests are ignored and unlock requests lock the drawer instead.
     */
    private boolean isExistLeftDrawer;
    private boolean isExistRightDrawer;

    public DrawerLayoutController(){
        super();
    }

    @Override
    public void configure() {
        // The cast throws ClassCastException if the injected Activity is not a SliderContext.
        activity = ((SliderContext) getActivity());
        if (activity != null)
            activity.setContentView(R.layout.main);
    }

    public WebViewFragment getLeft() {
        // Returns a fragment only when exactly one LEFT fragment is registered and it is a
        // WebViewFragment. No list, an empty list, several fragments or another fragment type all
        // give null.
        ArrayList<Fragment> drawerFragments = getFragments().getForType(Fragments.ItemType.LEFT);

        if (drawerFragments != null) {
            if (drawerFragments.size() != 1) {
                return null;
            } else {
                Fragment f = drawerFragments.get(0);
                if (f instanceof WebViewFragment)
                    return (WebViewFragment) f;
                else
                    return null;
            }
        }

        return null;
    }

    public WebViewFragment getRight() {
        // Same rule as getLeft, applied to the RIGHT fragments.
        ArrayList<Fragment> drawerFragments = getFragments().getForType(Fragments.ItemType.RIGHT);

        if (drawerFragments != null) {
            if (drawerFragments.size() != 1) {
                return null;
            } else {
                Fragment f = drawerFragments.get(0);
                if (f instanceof WebViewFragment)
                    return (WebViewFragment) f;
                else
                    return null;
            }
        }

        return null;

    }

    private boolean isAppLockLeftDrawer() {
        return appLockLeftDrawer;
    }

    private boolean isAppLockRightDrawer() {
        return appLockRightDrawer;
    }

    /**
     * Set <b>true</b> if you want to lock the drawer layouts.
     *
     * @param appLockLeftDrawer
     */
    public void setAppLockLeftDrawer(boolean appLockLeftDrawer) {
        this.appLockLeftDrawer = appLockLeftDrawer;
    }

    /**
     * Set <b>true</b> if you want to lock the drawer layouts.
     *
     * @param appLockRightDrawer
     */
    public void setAppLockRightDrawer(boolean appLockRightDrawer) {
        this.appLockRightDrawer = appLockRightDrawer;
    }

    private boolean isUserLockLeftDrawer() {
        return userLockLeftDrawer;
    }

    private boolean isUserLockRightDrawer() {
        return userLockRightDrawer;
    }

    /**
     * Set <b>true</b> to keep the left drawer locked.
     *
     * @param userLockLeftDrawer
     */
    public void setUserLockLeftDrawer(boolean userLockLeftDrawer) {
        this.userLockLeftDrawer = userLockLeftDrawer;
    }


    /**
     * Set <b>true</b> to keep the right drawer locked.
     *
     * @param userLockRightDrawer
     */
    public void setUserLockRightDrawer(boolean userLockRightDrawer) {
        this.userLockRightDrawer = userLockRightDrawer;
    }

    private boolean isExistLeftDrawer() {
        return isExistLeftDrawer;
    }

    private boolean isExistRightDrawer() {
        return isExistRightDrawer;
    }

    public void enableLeftDrawer() {
        isExistLeftDrawer = true;
    }

    public void enableRightDrawer() {
        isExistRightDrawer = true;
    }

    /**
     * Opens left drawer layout if it is allowed.
     */
    public void openLeft() {
        // The lock check reads the layout's real lock mode, so a drawer locked through the lock
        // methods or set directly on the layout will not open.
        if (isExistLeftDrawer())
            if (!isLeftDrawerLocked()) {
                openDrawer(LEFT_DRAWER);
            }
    }

    /**
     * Opens right drawer layout if it is allowed.
     */
    public void openRight() {
        if (isExistRightDrawer())
            if (!isRightDrawerLocked()) {
                openDrawer(RIGHT_DRAWER);
            }
    }

    /**
     * Is open left drawer layout.
     *
     * @return <b>true</b> if left layout is open
     */
    public boolean isOpenLeft() {
        return isOpenDrawer(LEFT_DRAWER);
    }

    /**
     * Is open right drawer layout.
     *
     * @return <b>true</b> if right layout is open
     */
    public boolean isOpenRight() {
        return isOpenDrawer(RIGHT_DRAWER);
    }

    /**
     * Sets whether {@link DrawerLayout} respond to user gestures or not. <b>App and user both must set true, the drawer layout
     * will unlock<b/>
     *
     * @param applyDrawerLayoutUserState
     */
    public void unlockLeftDrawer(boolean applyDrawerLayoutUserState) {
        // All four conditions must hold to unlock. For example, an enabled left drawer with no
        // locks, called with false, is locked closed. Unlock requests are never a no-op: every
        // call ends by changing the lock mode.
        if (isExistLeftDrawer() && !isAppLockLeftDrawer()
                && (!isUserLockLeftDrawer()) && applyDrawerLayoutUserState) {
            unlockSpecificDrawer(LEFT_DRAWER);
        } else {
            lockSpecificDrawer(LEFT_DRAWER);
        }

    }

    public void unlockRightDrawer(boolean applyDrawerLayoutUserState) {
        if (isExistRightDrawer() && !isAppLockRightDrawer()
                && (!isUserLockRightDrawer()) && applyDrawerLayoutUserState) {
            unlockSpecificDrawer(RIGHT_DRAWER);
        } else {
            lockSpecificDrawer(RIGHT_DRAWER);
        }
    }

    /**
     * Closes any drawer layout
     */

    public void closeSliders() {
        // Closes both drawers on the UI thread, whatever their lock state.
        closeDrawers();
    }


    /**
     * Lock left and right drawer layout
     */
    public void lockDrawers() {
        // Locks both sides unconditionally, including drawers that were never enabled.
        lockSpecificDrawer(LEFT_DRAWER);
        lockSpecificDrawer(RIGHT_DRAWER);
    }

    /**
     * Unlock left and right drawer layout
     */
    public void unlockDrawers() {
        // Same rule as the single-side unlock methods without the caller's flag, applied to each
        // side on its own, so one side can end unlocked while the other is locked.
        if (isExistLeftDrawer()
                && !isAppLockLeftDrawer()
                && !isUserLockLeftDrawer()) {

            unlockSpecificDrawer(LEFT_DRAWER);

        } else {
            lockSpecificDrawer(LEFT_DRAWER);
        }

        if (isExistRightDrawer() && !isAppLockRightDrawer()
                && !isUserLockRightDrawer()) {

            unlockSpecificDrawer(RIGHT_DRAWER);

        } else {
            lockSpecificDrawer(RIGHT_DRAWER);
        }

    }


    private boolean isLeftDrawerLocked() {
        return isDrawerLocked(LEFT_DRAWER);
    }

    private boolean isRightDrawerLocked() {
        return isDrawerLocked(RIGHT_DRAWER);
    }

    private void lockSpecificDrawer(final String drawer) {
        // The DrawerLayout must be changed on the UI thread, so the change is posted and may run
        // after this method returns. An isDrawerLocked call made straight afterwards from the UI
        // thread can still see the old mode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any name other than LEFT_DRAWER is treated as the right drawer.
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerView(LEFT_DRAWER));

                } else {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerView(RIGHT_DRAWER));
                }
            }
        });
    }


    private void unlockSpecificDrawer(final String drawer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerView(LEFT_DRAWER));

                } else {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerView(RIGHT_DRAWER));
                }
            }
        });
    }

    private void openDrawer(final String drawer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().openDrawer(activity.getDrawerView(LEFT_DRAWER));

                } else {
                    activity.getDrawerLayout().openDrawer(activity.getDrawerView(RIGHT_DRAWER));

                }
            }
        });
    }

    private void closeDrawers() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getDrawerLayout().closeDrawers();
            }
        });
    }

    /**
     * Any mode other than LOCK_MODE_UNLOCKED counts as locked, so LOCKED_OPEN also returns true.
     * This runs on the calling thread.
     */
    private boolean isDrawerLocked(String drawer) {
        boolean flag = false;
        if (drawer.equals(LEFT_DRAWER)) {
            if (activity.getDrawerLayout().getDrawerLockMode(activity.getDrawerView(LEFT_DRAWER)) != DrawerLayout.LOCK_MODE_UNLOCKED)
                flag = true;
        } else {
            if (activity.getDrawerLayout().getDrawerLockMode(activity.getDrawerView(RIGHT_DRAWER)) != DrawerLayout.LOCK_MODE_UNLOCKED)
                flag = true;

        }
        return flag;
    }


    /**
     * Reads the open state directly without posting to the UI thread, so it reflects only open or
     * close requests already processed there.
     */
    private boolean isOpenDrawer(final String drawer) {
        boolean flag = false;
        if (drawer.equals(LEFT_DRAWER)) {
            flag = activity.getDrawerLayout().isDrawerOpen(activity.getDrawerView(LEFT_DRAWER));
        } else {
            flag = activity.getDrawerLayout().isDrawerOpen(activity.getDrawerView(RIGHT_DRAWER));
        }
        return flag;
    }


}
