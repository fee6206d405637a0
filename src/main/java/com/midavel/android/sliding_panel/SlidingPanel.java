package com.midavel.android.sliding_panel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.MathUtils;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

/**
 * The SlidingPanel class
 * <p>
 * This class manages the sliding panel (View)
 * </p>
 */
public class SlidingPanel implements AppConfig.ConfigurationObserver, SlidingPanelTouchInterface {
    /**
     * The interface which must to be implemented by all classes who want to use sliding panel touch tracking (scrolling)
     */
    public interface TouchInterfaceUser {
        public void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface);
    }

    private final AppActivity activity;
    private final WebViewFragment owner;
    /* This is the view which is covered by the sliding panel. */
    private final View contentView; /* normally WebView */
    private final int animationDuration;
    private final CustomButtonFactory buttonFactory;
    private ViewGroup panel = null;
    private ViewGroup panelButtonArea = null;
    private boolean isSticky = true;
    private boolean isVisible = false;

    /**
     * The constructor of the class
     * @param activity the app activity
     * @param owner the WebView fragment that contains the sliding panel
     * @param contentView the content view (page content)
     * @param touchInterfaceUser the interface user that reports touch events to the sliding panel
     */
    public SlidingPanel(AppActivity activity, WebViewFragment owner, View contentView, TouchInterfaceUser touchInterfaceUser) {
        this.activity = activity;
        this.owner = owner;
        this.contentView = contentView;
        buttonFactory = new CustomButtonFactory(activity);

        // initiate scrolling
        touchInterfaceUser.setSlidingPanelTouchInterface(this);

        // The duration is read once here, so a later resource change does not affect an existing
        // panel.
        animationDuration = activity.getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);

        // Inflated without a parent, so the panel stays detached until attachTo adds it to a
        // container.
        panel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.sliding_panel, null);
        // set the panel height equal to the defined action bar height
        panel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeight()));
        panelButtonArea = (ViewGroup) panel.findViewById(R.id.buttonArea);

        // Registering before the first onAppConfigChanged call means the background is applied now
        // and again on every later config change.
        this.activity.getAppConfig().registerConfigurationObserver(this);
        onAppConfigChanged();
        // The panel starts hidden above the top edge with the content unshifted, so show() always
        // slides it in from the same place.
        putOffScreen();
    }

    public void attachTo(ViewGroup container) {
        ViewUtils.show(panel, container);
    }

    /**
     * Returns the panel view height (== height of the app ActionBar)
     *
     * @return height
     */
    public int getHeight() {
        return activity.displayInfo.getActionBarHeight();
    }

    /**
     * Makes the panel visible and slides it onto the screen
     */
    public void show() {
        // isVisible gates all touch tracking, so dragging only moves the panel between show() and
        // hide().
        isVisible = true;
        // set the panel height equal to the defined action bar height
        panel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeight()));
        panel.requestLayout();
        slideOnScreen();
    }

    public void hide() {
        isVisible = false;
        slideOffScreen();
    }

    private Interpolator getInterpolator() {
        return new LinearInterpolator();
    }

    private void slideOnScreen() {
        animateView(panel, 0);
        if (isSticky()) {
            setContentTopMargin(getHeight());
        } else {
            animateView(contentView, getHeight());
        }
    }

    private void slideOffScreen() {
        // The panel moves up by its full height, to the same resting place putOffScreen uses.
        animateView(panel, -getHeight());
        // Take into account the current content y translation/offset
        int newContentViewTranslationY = MathUtils.constrain(contentView.getScrollY() - (int) contentView.getTranslationY(), 0,
                getHeight());
        // A sticky panel shifts the content by changing the layout margin; a non-sticky one
        // animates the content's translation.
        if (isSticky()) {
            setContentTopMargin(newContentViewTranslationY);
        } else {
            animateView(contentView, newContentViewTranslationY);
        }
    }

    private void animateView(View view, int translationY) {
        view.animate().
                setDuration(animationDuration).
                translationY(translationY).
                setInterpolator(getInterpolator()).
                start();
    }

    /**
     * Assumes the content view sits in a FrameLayout; any other parent makes this cast throw.
     */
    private void setContentTopMargin(int margin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.topMargin = margin;
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Hides the panel (puts it off screen without animation)
     */
    public void putOffScreen() {
        panel.setTranslationY(-getHeight());
        contentView.setTranslationY(0.0f);
    }

    /**
     * Removes all buttons on the panel
     */
    public void clear() {
        // Both clear and addButton post to the UI thread, so calls from other threads run in the
        // order they were made.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panelButtonArea.removeAllViews();
            }
        });
    }

    /**
     * Adds a button to the panel
     *
     * @param buttonParameters the JSONObject with button properties
     */
    public void addButton(final JSONObject buttonParameters) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prepare the parameters
                ButtonSetting buttonSettings = new ButtonSetting(buttonParameters);
                // The functional container for the button
                LinearLayout container = new LinearLayout(activity);
                // Zero width with weight 1 splits the button area evenly among all added buttons.
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f /* weight */);

                container.setLayoutParams(containerParams);
                container.setGravity(Gravity.CENTER);

                // the button view itself
                View button = buttonFactory.getSlidingPanelButton(buttonSettings);

                // The state list drawable for the button container
                StateListDrawable buttonBackgroundStates = new StateListDrawable();
                // pressed state uses specified color
                buttonBackgroundStates.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(activity.getResources()
                        .getColor(R.color.slidingpanel_button_background_pressed)));
                // normal state uses transparent background
                buttonBackgroundStates.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                // The button's own background is removed so that only the container's
                // pressed-state colour shows.
                AndroidCompatibility.setViewBackground(button, null);
                AndroidCompatibility.setViewBackground(container, buttonBackgroundStates);
                container.addView(button);
                container.setOnClickListener(BitrixMobile.createJsButtonHandler(buttonSettings, owner));
                panelButtonArea.addView(container);
            }
        });
    }

    /**
     * Sets whether the panel overlays web page or not.
     *
     * @param sticky the new sticky state; <code>true</code> for sticky panel
     */
    public void setSticky(boolean sticky) {
        this.isSticky = sticky;
    }

    /**
     * Returns the sticky state
     *
     * @return is the panel sticky on screen
     */
    public boolean isSticky() {
        return isSticky;
    }

    /**
     * A convenience method to call to obtain the panel instance.
     *
     * @param fragment The fragment which can possibly have the sliding panel attached to.
     * @return The SlidingPanel instance associated with the application <code>fragment</code>. If the fragment is the
     * kind of which can't have sliding panel attached then null value is returned.
     */
    public static SlidingPanel get(Fragment fragment) {
        return (fragment instanceof WebViewFragment) ? ((WebViewFragment) fragment).getSlidingPanel() : null;
    }

    @Override
    public void onAppConfigChanged() {
        // create new background and apply
        if (this.panel != null) {
            // The config is read through AppActivity.instance rather than the activity field, so
            // it depends on that static being set.
            AppConfig.SlidingPanel.Background panelConfigBackground = AppActivity.instance.getAppConfig().slidingPanel.background;

            final Drawable slidingPanelBackground = AppConfig.createBackgroundConsideringLargeScreens(
                    AppActivity.instance.getResources(),
                    panelConfigBackground.color,
                    panelConfigBackground.image,
                    panelConfigBackground.imageLarge);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the button area carries the panel background
                    AndroidCompatibility.setViewBackground(panelButtonArea, slidingPanelBackground);
                }
            });

        }
    }

    private void slideBy(int amount) {
        // The panel offset stays between -height (fully hidden) and 0 (fully shown), whatever the
        // drag distance.
        panel.setTranslationY(MathUtils.constrain((int) panel.getTranslationY() + amount, -getHeight(), 0));
    }

    @Override
    public void onTouchDown() {
        // Cancelling running animations lets a new drag start from the panel's current position
        // instead of fighting the animation.
        if (isVisible && !isSticky) {
            panel.animate().cancel();
            contentView.animate().cancel();
        }
    }

    @Override
    public void onTouchUpOrCancel() {
        if (isVisible && !isSticky) {
            settle();
        }
    }

    private void settle() {
        /* Finger has released the panel and we probably have half in and half out */
        if (panel.getTranslationY() >= -getHeight() / 2) {
            /* The bar is "more" in than out */
            slideOnScreen();
        } else {
            /* The bar is "more" out than in */
            slideOffScreen();
        }
    }

    @Override
    public void onTouchMove(int deltaY) {
        if (isVisible && !isSticky) {
            /* Move the panel */
            slideBy(deltaY);
            /*
             * Move the content in the same direction, keeping its offset
             * between zero and the panel height.
             */
            int deltaForContent = MathUtils.constrain((int) contentView.getTranslationY() + deltaY, 0, getHeight());
            // The content follows the drag but is clamped to 0..height, independently of the
            // panel's clamp.
            contentView.setTranslationY(deltaForContent);
        }
    }
}
