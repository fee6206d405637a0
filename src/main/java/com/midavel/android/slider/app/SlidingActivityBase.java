/*
 * Operations an activity offers for a sliding menu: setting the view shown behind the content,
 * getting the menu, and toggling or showing the content, menu or secondary menu.
 */
package com.midavel.android.slider.app;

import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.slider.SlidingMenu;

public interface SlidingActivityBase {

    void setBehindContentView(View view);
    void setBehindContentView(int layoutResID);
    void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    SlidingMenu getSlidingMenu();
    void toggle();
    void showContent();
    void showMenu();
    void showSecondaryMenu();
    void setSlidingActionBarEnabled(boolean b);

}
