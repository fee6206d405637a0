/*
 * Builds a modal action sheet from the action_sheet layout and drives it from the app's web side.
 * The caller constructs it, adds buttons with addButton, then calls show, which attaches the sheet
 * to the top-most view group, slides it in and registers it as the activity's key interceptor.
 * Tapping the backdrop, the cancel button, any added button, or pressing back calls hide, which
 * unregisters the interceptor and animates the sheet out. A button tap also sends its index and
 * optional id to the web callback it was given.
 */
package com.midavel.android.action_sheet;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebUtils;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.apache.cordova.CordovaWebView;

public class ActionSheet implements AppActivity.KeyInterceptor
{
	/**
	 * Position in this list is each button's index, which is reported back to the web callback.
	 */
	private final ArrayList<ButtonDescriptor> buttonDescriptors = new ArrayList<ButtonDescriptor>();
	private final View sheetView, overlay;
	private final ViewGroup buttonArea, sheetContent;
	private final AppActivity activity;
	private final CordovaWebView webView;
	private final String id;

	public ActionSheet(AppActivity activity, CordovaWebView webView, String id, String title)
	{
		this.activity = activity;
		this.webView = webView;
		this.id = id;

		sheetView = activity.getLayoutInflater().inflate(R.layout.action_sheet,null);

		buttonArea = (ViewGroup) sheetView.findViewById(R.id.actionSheetButtonArea);
		overlay = sheetView.findViewById(R.id.actionSheetOverlay);

		final View.OnClickListener tapBehindHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		};

		// Taps on the full-screen root, outside the content panel, dismiss the sheet.
		sheetView.setOnClickListener(tapBehindHandler);
		sheetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		sheetContent = (ViewGroup) sheetView.findViewById(R.id.actionSheetContent);
		// This empty handler consumes taps inside the panel so they never reach the root's dismiss
		// handler.
		sheetContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// suppress click from action sheet to event bubbling up
			}
		});

		final TextView titleView = (TextView) sheetContent.findViewById(R.id.actionSheetTitle);

		// A null or empty title removes the title row entirely rather than leaving a blank line.
		if(title != null && !"".equals(title))
			titleView.setText(title);
		else
			titleView.setVisibility(View.GONE);

		final Button cancelButton = (Button) sheetContent.findViewById(R.id.actionSheetCancelButton);

		final View.OnClickListener cancelHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		};
		cancelButton.setOnClickListener(cancelHandler);
	}

	/**
	 * The view work is posted to the UI thread so dispose can be called from any thread.
	 */
	public void dispose() {
		// run the cleanup on the main thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.hide(sheetView);
				buttonArea.removeAllViews();
			}
		});
	}

	public String getId() {
		return id;
	}

	public void addButton(@Nullable String id, String title, int callbackId) {
		final View separator = new View(activity);
		separator.setBackgroundColor(activity.getResources().getColor(R.color.actionSheetSeparatorColor));
		// The line is half a density-independent pixel, floored to at least one pixel: density 1
		// gives 0.5, which becomes 1; density 3 gives 1.5, truncated to 1; density 4 gives 2.
		final int separatorHeight = (int) Math.max(1, 0.5 * activity.getResources().getDisplayMetrics().density);
		separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight));
		buttonArea.addView(separator);

		// The index is the list size before adding, so buttons are numbered 0, 1, 2 in the order
		// added.
		final ButtonDescriptor descriptor = new ButtonDescriptor(buttonDescriptors.size(), id, title, callbackId);
		buttonDescriptors.add(descriptor);
		buttonArea.addView(descriptor.view);
	}

	public void show() {
		// The sheet is added invisible and the animation is posted to run after layout, because
		// getHeight returns 0 before measurement and the slide must start exactly one panel height
		// below its resting place.
		Utils.getAppTopMostViewGroup().addView(sheetView);
		sheetView.setVisibility(View.INVISIBLE);

		sheetContent.post(new Runnable() {
			@Override
			public void run() {
				sheetView.setVisibility(View.VISIBLE);
				AnimatorSet initialAnimation = new AnimatorSet();
				initialAnimation.setDuration(300);
				initialAnimation
					.playTogether(
							Glider.glide(Skill.ExpoEaseOut, 100,
									ObjectAnimator.ofFloat(sheetContent, "translationY", sheetContent.getHeight(), 0)
							),
							Glider.glide(Skill.Linear, 100,
									ObjectAnimator.ofFloat(overlay, "alpha", 0f, overlay.getAlpha())
							)
					);

				initialAnimation.start();
			}
		});

		// While registered, interceptKey receives key events so back closes the sheet.
		activity.registerKeyEventInterceptor(this);
	}

	@Override
	public boolean interceptKey(int keyCode, KeyEvent event) {
		// Only the release of the back key is handled; returning false lets every other event,
		// including the back press itself, pass on to normal handling.
		if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		hide();
		return true;
	}

	public void hide() {
		// Unregistering first means later back presses are no longer consumed by this sheet while
		// it animates out.
		activity.unregisterKeyEventInterceptor(this);

		AnimatorSet hideAnimation = new AnimatorSet();
		hideAnimation.setDuration(300);
		hideAnimation
				.playTogether(
						Glider.glide(Skill.ExpoEaseOut, 100,
								ObjectAnimator.ofFloat(sheetContent, "translationY", 0, sheetContent.getHeight() + 100)
						),
						Glider.glide(Skill.Linear, 100,
								ObjectAnimator.ofFloat(overlay, "alpha", overlay.getAlpha(), 0f)
						)
				);

		// Captured before the fade so onAnimationEnd can reset it; otherwise the overlay stays at
		// 0 and the next show would fade from 0 to 0.
		final float originalAlpha = overlay.getAlpha();
		hideAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				ViewUtils.hide(sheetView);
				overlay.setAlpha(originalAlpha);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		hideAnimation.start();


	}

	class ButtonDescriptor {
		final Button view;
		final int index;
		final String id;
		final int callbackId;

		/**
		 * Runs as an inner class, using the sheet's activity, web view and hide.
		 */
		public ButtonDescriptor(final int index, final @Nullable String id, final String title, final int callbackId) {
			this.index = index;
			this.id = id;
			this.callbackId = callbackId;

			view = new Button(activity);
			final int height = (int) activity.getResources().getDimension(R.dimen.actionSheetButtonHeight);

			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			view.setText(title);
			view.setTextColor(activity.getResources().getColor(R.color.actionSheetButtonTextColor));

			final Drawable background = activity.getResources().getDrawable(R.drawable.action_sheet_button_background);
			AndroidCompatibility.setViewBackground(view, background);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					// The payload always carries index and adds id only when one was supplied.
					WebUtils.executeBxCallback(webView, "app", callbackId, new HashMap<String, Object>() {{
						put("index", index);
						if(id != null) put("id", id);
					}});
				}
			});
		}
	}
}
