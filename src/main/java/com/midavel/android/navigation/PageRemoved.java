package com.midavel.android.navigation;

import android.support.v4.app.Fragment;

/**
 * Posted on the activity's herald, on the UI thread, for each page the navigator drops.
 */
public final class PageRemoved {
    /**
     * The page the navigator dropped, set once when the event is made.
     */
    public final Fragment page;

    public PageRemoved(Fragment page) {
        this.page = page;
    }
}
