package com.midavel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.functional.Fn;

/**
 * Full-screen fragments above everything else (account lists, progress, ...), at most one of each
 * class, tagged with the class name. Callable from any thread; the changes run on the UI thread.
 */
public final class TopmostFragments {

    private TopmostFragments() {
    }

    public static void show(Class<? extends Fragment> fragmentClass) {
        show(fragmentClass, null);
    }

    /**
     * The fragment is made by its public no-argument constructor and gets args as arguments.
     */
    public static void show(final Class<? extends Fragment> fragmentClass, final Bundle args) {
        // The class name is both the tag and the name instantiate uses, so there is at most one
        // per class.
        final String tag = fragmentClass.getName();
        change(manager -> {
            // If the fragment is already there, nothing changes and the new args are ignored.
            if (manager.findFragmentByTag(tag) == null)
                manager.beginTransaction().add(R.id.rootContainer, Fragment.instantiate(AppActivity.instance, tag, args), tag).commitAllowingStateLoss();
        });
    }

    public static void hide(final Class<? extends Fragment> fragmentClass) {
        change(manager -> {
            Fragment fragment = manager.findFragmentByTag(fragmentClass.getName());
            if (fragment != null)
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        });
    }

    private static void change(final Fn.VoidUnary<FragmentManager> change) {
        AppActivity.instance.runOnUiThread(() -> {
            FragmentManager manager = AppActivity.instance.getSupportFragmentManager();
            // a show or hide still pending counts
            manager.executePendingTransactions();
            change.apply(manager);
        });
    }

    public static boolean isShowing(Class<? extends Fragment> fragmentClass) {
        Fragment fragment = AppActivity.instance.getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        // This reads on the calling thread without running pending transactions, so a show still
        // pending returns false.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }
}
