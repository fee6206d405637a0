package com.midavel.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.events.EventHidePopup;
import com.midavel.android.events.Herald;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;

/**
 * The stack of pages in the content area. The first page is the primary layer; one page is
 * current and shown, the others stay hidden. The stack may change on any thread (plugin calls run
 * on their own); the fragments, the action bar and the PageRemoved events follow on the UI thread.
 */
public class Navigator {
    /**
     * The activity's herald: a PageRemoved is posted here for each page dropped.
     */
    public final Herald events;

    private final SliderContext activity;
    private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
    /**
     * -1 means the stack is empty. Otherwise current is an index into pages, from 0 to size - 1,
     * and pages after it are kept hidden.
     */
    private int current = -1;

    // UI thread only
    private ViewGroup container;
    /**
     * The fragments already added to the fragment manager. showPages compares this list with a
     * snapshot of pages.
     */
    private final ArrayList<Fragment> attached = new ArrayList<Fragment>();
    private Fragment shownPage;
    /**
     * The menu button of the primary layer, held here while deeper pages show their own left
     * button. It is null while on the primary layer.
     */
    private View primaryLeftButton;

    public Navigator(SliderContext activity) {
        this.activity = activity;
        this.events = activity.events;
    }

    public void updateViews() {
        // This must run before the first showPages, which adds fragments to this container's id.
        container = (ViewGroup) activity.findViewById(R.id.content_frame);
    }

    /**
     * Drops the pages after the current one and puts the page on top; a unique web page whose URL
     * is already in the stack is returned to instead.
     */
    public void addPage(Fragment page) {
        synchronized (pages) {
            // The unique-page lookup runs before adding. With A B C, current 2, and a unique page
            // whose URL is A's, current becomes 0, B and C are dropped, and the new fragment is
            // not added.
            int same = indexOfSameUniquePage(page);
            if (same >= 0) {
                current = same;
            } else {
                // The new page goes right after the current one, and the loop below cuts whatever
                // follows. With A B C and current 0, adding D leaves A D.
                current++;
                pages.add(current, page);
            }
            while (pages.size() > current + 1)
                pages.remove(pages.size() - 1);
        }
        // This is called outside the lock. It only posts work to the UI thread.
        update();
    }

    private int indexOfSameUniquePage(Fragment page) {
        if (page instanceof WebViewPage && ((WebViewPage) page).isUnique()) {
            // The candidate's URL must be non-null, since equals is called on it.
            String url = ((WebViewPage) page).asWebViewFragment().getUrl();
            for (int i = 0; i < pages.size(); i++)
                if (pages.get(i) instanceof WebViewPage && url.equals(((WebViewPage) pages.get(i)).asWebViewFragment().getUrl()))
                    return i;
        }
        return -1;
    }

    public Fragment getCurrentPage() {
        synchronized (pages) {
            return current >= 0 ? pages.get(current) : null;
        }
    }

    public Fragment getFirstPage() {
        synchronized (pages) {
            return pages.isEmpty() ? null : pages.get(0);
        }
    }

    public int getPageCount() {
        synchronized (pages) {
            return pages.size();
        }
    }

    public boolean isOnPrimaryLayer() {
        synchronized (pages) {
            // This is also true when the stack is empty.
            return current <= 0;
        }
    }

    /**
     * The previous page becomes current; the later ones are kept, hidden.
     */
    public void switchToPreviousPage() {
        synchronized (pages) {
            // The later pages stay in the stack. A later addPage or a removal drops them.
            if (current > 0)
                current--;
        }
        update();
    }

    public void removeCurrentAndSubsequentPages() {
        synchronized (pages) {
            if (current < 0)
                return;
            // This removes the current page and everything after it. current moves to the previous
            // page, or to -1 when the first page went.
            while (pages.size() > current)
                pages.remove(pages.size() - 1);
            current--;
        }
        update();
    }

    public void removeTopPage() {
        synchronized (pages) {
            if (pages.isEmpty())
                return;
            pages.remove(pages.size() - 1);
            // current only moves down if it pointed past the new top.
            current = Math.min(current, pages.size() - 1);
        }
        update();
    }

    public void clear() {
        synchronized (pages) {
            pages.clear();
            current = -1;
        }
        update();
    }

    /**
     * The web page showing the given web view, or null.
     */
    public WebViewFragment findWebFragment(CordovaWebView webView) {
        synchronized (pages) {
            for (Fragment page : pages)
                if (page instanceof WebViewPage && ((WebViewPage) page).asWebViewFragment().getWeb() == webView)
                    return ((WebViewPage) page).asWebViewFragment();
        }
        return null;
    }

    public void updateContextMenuSizes() {
        synchronized (pages) {
            for (Fragment page : pages) {
                ContextMenu menu = page instanceof IFragment ? ((IFragment) page).getContextMenu() : null;
                if (menu != null && menu.getMenuWindow() != null)
                    menu.updateSize(new DisplayInfo(activity));
            }
        }
    }

    private void update() {
        // Each change posts its own runnable. Several may queue, and each one applies whatever
        // stack is current when it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPages();
            }
        });
    }

    /**
     * Brings the fragments in line with the stack: adds the new pages, shows the current one,
     * hides the rest and removes the dropped ones.
     */
    private void showPages() {
        ArrayList<Fragment> stack;
        Fragment top;
        synchronized (pages) {
            // A snapshot is taken under the lock. The fragment work then runs on the copy without
            // holding the lock.
            stack = new ArrayList<Fragment>(pages);
            top = current >= 0 ? pages.get(current) : null;
        }

        ArrayList<Fragment> removed = new ArrayList<Fragment>();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // This iterates over a copy because attached is changed inside the loop.
        for (Fragment page : new ArrayList<Fragment>(attached)) {
            if (!stack.contains(page)) {
                transaction.remove(page);
                attached.remove(page);
                removed.add(page);
            }
        }
        for (Fragment page : stack) {
            if (!attached.contains(page)) {
                transaction.add(container.getId(), page);
                attached.add(page);
                if (page instanceof WebViewPage)
                    BitrixMobile.getJsEventbus().register(page);
            }
            if (page == top)
                transaction.show(page);
            else
                transaction.hide(page);
        }
        // Allowing state loss keeps a change made after the activity saved its state from
        // throwing. That change may be lost on restore.
        transaction.commitAllowingStateLoss();

        for (Fragment page : removed) {
            if (page instanceof WebViewPage)
                BitrixMobile.getJsEventbus().unregister(page);
            // Listeners hear of a removal only after the removing transaction has been committed.
            events.post(new PageRemoved(page));
        }

        // The popup is hidden and the action bar redone only when the shown page actually changes.
        if (top != shownPage) {
            shownPage = top;
            activity.mEventManager.fire(new EventHidePopup());
            // A null top gives index -1, so an empty stack counts as the primary layer.
            showInActionBar(top, stack.indexOf(top) <= 0);
        }
    }

    /**
     * The action bar takes the current page's title, buttons and informers. The left button of the
     * primary layer (the menu) is kept aside while deeper pages show theirs.
     */
    private void showInActionBar(Fragment top, boolean primary) {
        ActionBarController actionBar = activity.mActionBarController;
        // The menu button is put back when returning to the primary layer. It is saved only once
        // when leaving, so going deeper does not overwrite it with a page's own button.
        if (primary && primaryLeftButton != null) {
            actionBar.setLeftButton(primaryLeftButton);
            primaryLeftButton = null;
        } else if (!primary && primaryLeftButton == null) {
            primaryLeftButton = actionBar.getLeftButton();
        }
        // Pages that are not IFragments leave the title and buttons as they were.
        if (!(top instanceof IFragment))
            return;

        IFragment page = (IFragment) top;
        actionBar.setTitleBarParams(text(page.getTitle()), text(page.getDescription()), text(page.getTitleCallback()));
        actionBar.setTitleIcon(page.getTitleIcon());
        actionBar.setTitleBarGravity(text(page.getTitleBarGravity()));
        actionBar.addButtons(page);

        Bundle args = top.getArguments();
        // The "isHideInformers" argument hides the informers. Otherwise they are shown only once
        // the action bar is initialized.
        if (args != null && args.getBoolean("isHideInformers"))
            actionBar.hideActionBarInformers();
        else if (actionBar.isAlreadyInit())
            actionBar.showActionBarInformers();
    }

    /**
     * The action bar setters receive "" in place of null.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }
}
