package com.midavel.android.slider;

/**
 * Only the return type of SlidingActivityBase.getSlidingMenu(), which nothing implements.
 */
public class SlidingMenu {
}
