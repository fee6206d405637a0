package com.midavel.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.events.EventHidePopup;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.PopupAngle;

import roboguice.event.Observes;

/**
 * An informer of the action bar (messages or notifications). Its view is a badge button with the
 * unread count; a tap opens its web page ("page" argument) in a popup under the informers, with an
 * angle pointing at the button.
 */
public class ButtonPopupFragment extends WebViewFragment {

    private PopupWindow popup;
    private ImageView icon;
    private TextView counter;
    /**
     * Volatile because setBadge may run off the UI thread, while the count is read later on the UI
     * thread.
     */
    private volatile int count;

    public ButtonPopupFragment() {
        super();
    }

    /**
     * Arguments: "page", "type" ("chat" or "notification"), and the drawables "badge_on" and
     * "badge_empty".
     */
    public ButtonPopupFragment(AppActivity activity) {
        super("", activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout button = new FrameLayout(context);
        icon = new ImageView(context);
        button.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        counter = new TextView(context);
        counter.setTextColor(Color.WHITE);
        counter.setBackgroundColor(Color.RED);
        counter.setTextSize(10);
        button.addView(counter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        showBadge();

        // The informers stand side by side: the popup is centred under both, the angle points at
        // this one. The messages button is the right one only after setNotificationsGravity("right").
        final boolean right = "chat".equals(getArguments().getString("type")) == "right".equals(ActionBarController.gravityNotifications);
        PopupAngle angle = new PopupAngle(context, button);
        angle.position = right ? "right" : "left";
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The angle is 16 dp high, e.g. 32 px at density 2.
        content.addView(angle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (16 * context.getResources().getDisplayMetrics().density)));
        // Height 0 with weight 1 lets the page fill the height left under the angle.
        content.addView(super.onCreateView(inflater, content, savedInstanceState), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        final DisplayInfo displayInfo = new DisplayInfo(getActivity());
        popup = new PopupWindow(content, displayInfo.getPopupWidth(), displayInfo.getPopupHeight(), true);
        // a background lets a tap outside close the popup
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        button.setOnClickListener(v -> {
            if (popup.isShowing())
                popup.dismiss();
            else
                popup.showAsDropDown(v, (right ? 0 : v.getWidth()) - displayInfo.getPopupWidth() / 2, 0);
        });
        return button;
    }

    private void showBadge() {
        // The arguments hold drawable resource ids.
        icon.setImageResource(getArguments().getInt(count > 0 ? "badge_on" : "badge_empty"));
        counter.setText(String.valueOf(count));
        counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setBadge(int count) {
        this.count = count;
        // Before the view exists, icon is null and only the count is stored. onCreateView shows it
        // later.
        AppActivity.instance.runOnUiThread(() -> {
            if (icon != null)
                showBadge();
        });
    }

    public boolean isShowing() {
        // The popup is null until the view is created.
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing())
            popup.dismiss();
    }

    /**
     * Any page change closes the popup.
     */
    public void handleStartApp(@Observes EventHidePopup event) {
        dismiss();
    }
}
