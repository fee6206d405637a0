package android.support.v7.app;

import android.support.v7.widget.Toolbar;
import android.view.View;

/** Stand-in for appcompat-v7's ActionBar: the members the app calls, backed by the Toolbar view. */
public class ActionBar {

    private final Toolbar toolbar;
    private View customView;
    private boolean showCustom;

    ActionBar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void show() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        toolbar.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public int getHeight() {
        return toolbar.getHeight();
    }

    public void setCustomView(View view) {
        if (customView != null) {
            toolbar.removeView(customView);
        }
        customView = view;
        updateCustomView();
    }

    /**
     * This and setDisplayShowHomeEnabled do nothing in this stub, while appcompat's versions turn
     * the title and home display options on or off.
     */
    public void setDisplayShowTitleEnabled(boolean enabled) {
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        showCustom = enabled;
        updateCustomView();
    }

    private void updateCustomView() {
        if (customView == null) {
            return;
        }
        if (showCustom && customView.getParent() == null) {
            toolbar.addView(customView);
        } else if (!showCustom && customView.getParent() == toolbar) {
            toolbar.removeView(customView);
        }
    }
}
