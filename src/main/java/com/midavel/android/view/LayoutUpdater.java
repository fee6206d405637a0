/*
 * Wraps a view's own LayoutParams object so width and height can be changed in a chain and then
 * re-applied with update(). The view must already have layout params, since the constructor reads
 * them once and every setter writes into that same object.
 */
package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUpdater {

    public static LayoutUpdater with(View view) {
        return new LayoutUpdater(view);
    }

    private final ViewGroup.LayoutParams layoutParams;
    private final View view;

    public LayoutUpdater(View view) {
        this.view = view;
        layoutParams = view.getLayoutParams();
    }

    public LayoutUpdater width(int width) {
        layoutParams.width = width;
        return this;
    }

    public LayoutUpdater widthResource(int id) {
        // getDimension returns the resource size in pixels as a float, and the cast truncates it,
        // so 12.7px becomes 12.
        layoutParams.width = (int) view.getContext().getResources().getDimension(id);
        return this;
    }

    public LayoutUpdater height(int height) {
        layoutParams.height = height;
        return this;
    }

    public LayoutUpdater heightResource(int id) {
        layoutParams.height = (int) view.getContext().getResources().getDimension(id);
        return this;
    }

    /**
     * The setters only mutate the params object, and the view lays itself out again only once they
     * are passed back here.
     */
    public void update() {
        view.setLayoutParams(layoutParams);
    }
}
