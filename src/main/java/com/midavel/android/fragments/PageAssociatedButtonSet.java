package com.midavel.android.fragments;

import android.view.View;

/**
 * The title-bar buttons of one page; the action bar takes them while the page is current.
 */
public class PageAssociatedButtonSet {
    /**
     * Volatile so a view set on one thread is seen when read on another.
     */
    private volatile View left;
    private volatile View right;

    public View getLeft() {
        return left;
    }

    public void setLeft(View left) {
        this.left = left;
    }

    public View getRight() {
        return right;
    }

    public void setRight(View right) {
        this.right = right;
    }
}
