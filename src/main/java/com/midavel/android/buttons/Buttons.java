package com.midavel.android.buttons;

import android.graphics.BitmapFactory;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

public class Buttons {

	private final AppActivity activity;
	private final CustomButtonFactory customButtonFactory;

	private static Buttons instance = null;
	/**
	 * The instance is kept while the same activity asks; a new activity, e.g. after a
	 * configuration change, gets a new instance bound to it.
	 */
	public static synchronized Buttons with(AppActivity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new Buttons(activity);
		}
		return instance;
	}

	/**
	 * Constructor.
	 *
	 * @param activity Reference to the AppActivity
	 */
	public Buttons(AppActivity activity) {
		this.activity = activity;
		this.customButtonFactory = new CustomButtonFactory(activity);
	}

	/**
	 * Creates a button that closes page.
	 *
	 * @return instance of the close page button.
	 */
	public View createPageCloseButton() {
		// Format is set SMALL so getButtonFromSettings builds an icon button rather than a text
		// button.
		final ButtonSetting buttonSettings = new ButtonSetting();
		buttonSettings.format = ButtonSetting.Format.SMALL;
		buttonSettings.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
		final View button = customButtonFactory.getButtonFromSettings(buttonSettings);
		// Clicking removes the current page and every page after it from the navigator.
		button.setOnClickListener(v -> activity.getNavigator().removeCurrentAndSubsequentPages());
		return button;
	}
}
