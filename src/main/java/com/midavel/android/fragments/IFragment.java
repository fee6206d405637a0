package com.midavel.android.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.midavel.android.widgets.ContextMenu;

/**
 * A page of the navigator: what the action bar shows while the page is current.
 */
public interface IFragment {
    PageAssociatedButtonSet getButtons();

    boolean getBx24ModernStyleFlag();

    void setBx24ModernStyleFlag(boolean value);

    Bitmap getTitleIcon();

    void setTitleIcon(Bitmap value);

    String getTitle();

    void setTitle(String value);

    /**
     * "left" or "center".
     */
    String getTitleBarGravity();

    void setTitleBarGravity(String value);

    String getDescription();

    void setDescription(String value);

    String getTitleCallback();

    void setTitleCallback(String value);

    /**
     * May be null; ListFragment returns null.
     */
    ContextMenu getContextMenu();

    void setIsModal(boolean value);

    boolean isModal();

    void onRefreshComplete();

    /**
     * The page itself as a Fragment, for fragment-manager calls.
     */
    Fragment asFragment();
}
