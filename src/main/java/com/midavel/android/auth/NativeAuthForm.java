/*
 * Keeps one static login form, inflated once from the auth_form layout, and shows it over the
 * app's top-most view group to add or edit an account. Callers open it with addNewUser,
 * addFirstUser or editUser and read the trimmed fields through the getters. They end a request
 * with resetAllFieldsBecauseSuccess, which closes the form, or resetAllFieldsBecauseFail, which
 * leaves it open. While the form is shown the root container turns black and the drawers are
 * locked. The server field slides in and out by animating the top margin of stretchableView by the
 * space the password field takes up.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;

public class NativeAuthForm {

	/**
	 * Captured when the class loads; the form view is shown inside it and its background is
	 * swapped on every show and hide.
	 */
	private static final View rootContainer = Utils.getAppTopMostViewGroup();

	/**
	 * Holds the account being edited, or null when the form adds a new user.
	 */
	private static UserAccount account = null;

	/** The Back interceptor of the open form, which a successful login removes too. */
	private static AppActivity.KeyInterceptor backInterceptor = null;

	/**
	 * Read once at class load, so AppActivity.instance must already be set when this class is
	 * first used; the inflater and view fields further down are built from it.
	 */
	static AppActivity activity = AppActivity.instance;

	public static UserAccount getAccount() {
		return account;
	}

	public static void addNewUser() {
		show(null);
	}

	public static void addFirstUser() {
		showWithoutKeyInterceptor(null);
	}

	public static void editUser(UserAccount user) {
		show(user);
	}

	/**
	 * When editing, the fields are pre-filled and the server field is opened at once; for a new
	 * user the fields keep their current text, which only Back and a successful login clear.
	 */
	private static void show(UserAccount user) {
		account = user;
		if (user != null) {
			edTxtServer.setText(String.valueOf(user.serverUrl));
			edTxtLogin.setText(user.login);
			edTxtPassword.setText(user.password);
			showServerFieldNow();
		}
		showForm();
		// Handles only the release of Back and returns true to consume it; it clears the fields,
		// collapses the server field, hides the form and unregisters itself, so it runs once per
		// showing.
		activity.registerKeyEventInterceptor(backInterceptor = new AppActivity.KeyInterceptor() {
			@Override
			public boolean interceptKey(int keyCode, KeyEvent event) {
				boolean result = false;
				if (event.getAction() == KeyEvent.ACTION_UP)
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						resetAllInputFields();
						hideServerFieldNow();
						hideForm();
						activity.unregisterKeyEventInterceptor(this);
						result = true;
					}
				return result;
			}
		});
	}

	/**
	 * No Back interceptor is registered here, so Back does not reset or close this form through
	 * this class.
	 */
	private static void showWithoutKeyInterceptor(UserAccount user) {
		showForm();
		account = user;
	}

	/**
	 * Both credential getters trim surrounding whitespace from the current field text.
	 */
	public static String getLogin() {
		return edTxtLogin.getText().toString().trim();
	}

	public static String getPassword() {
		return edTxtPassword.getText().toString().trim();
	}

	public static String getServer() {
		return resolveServerString(edTxtServer.getText().toString().trim());
	}

	/**
	 * Gets string and finds if string contains the last slash, usual incorrect
	 * server string would look like: USER_SERVER_NAME.com//
	 *
	 * @param serverUrl
	 *            a string from server setting text field
	 *
	 * @return fixed string
	 */
	private static String resolveServerString(String serverUrl) {
		// Loops removing one trailing slash while the last two characters are both slashes, then
		// appends a slash if none ends the string. For example, "host.com//" becomes "host.com/",
		// "host.com" becomes "host.com/", and an empty field becomes "/".
		boolean prepareServerUrlToCorrection = true;
		while (prepareServerUrlToCorrection) {
			if (serverUrl.endsWith("/")) {
				prepareServerUrlToCorrection = true;
				// A lone "/" is kept as it is.
				if (serverUrl.length() > 1 && serverUrl.charAt(serverUrl.length() - 2) == '/')
					serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
				else prepareServerUrlToCorrection = false;
			} else {
				serverUrl += "/";
				prepareServerUrlToCorrection = false;
			}
		}
		return serverUrl;
	}

	public static boolean isServerFieldVisible() {
		return edTxtServer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Blackens the root container's background on the UI thread, adds the form view to the
	 * container and locks the drawers.
	 */
	private static void showForm() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AndroidCompatibility.setViewBackground(rootContainer,
						new ColorDrawable(Color.BLACK));
			}
		});
		ViewUtils.show(view, (ViewGroup) rootContainer);
		activity.drawerController.lockDrawers();
	}

	/**
	 * Rebuilds the navigation bar background from the configured color, image and large-screen
	 * image and puts it back in place of showForm's black fill; the drawers are not unlocked here.
	 */
	private static void hideForm() {
		AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackground = activity
				.getAppConfig().controllerSettings.navigationBarBackground;
		final Drawable navigationBarBg = AppConfig
				.createBackgroundConsideringLargeScreens(
						AppActivity.instance.getResources(),
						navigationBarBackground.color,
						navigationBarBackground.image,
						navigationBarBackground.imageLarge);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AndroidCompatibility.setViewBackground(rootContainer,
						navigationBarBg);
			}
		});
		ViewUtils.hide(view);
	}

	/**
	 * Unlike the fail path, this also drops the form's Back interceptor and closes the form after
	 * hiding the progress indicator.
	 */
	public static void resetAllFieldsBecauseSuccess() {
		activity.setProgressVisibility(View.GONE);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops the Back blocker that is installed while a request is in progress and the
				// form's Back interceptor, then clears and closes the form.
				activity.unregisterKeyEventInterceptor(disableButtonHandler);
				activity.unregisterKeyEventInterceptor(backInterceptor);
				resetAllInputFields();
				hideServerFieldNow();
				hideForm();
			}
		});
	}

	/**
	 * After a failed attempt only the progress indicator and the Back blocker are removed; the
	 * form stays open with the entered values and its own Back interceptor stays registered.
	 */
	public static void resetAllFieldsBecauseFail() {
		activity.setProgressVisibility(View.GONE);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.unregisterKeyEventInterceptor(disableButtonHandler);
			}
		});
	}

	public static void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	public static void resetAllInputFields() {
		edTxtServer.setText(null);
		edTxtLogin.setText(null);
		edTxtPassword.setText(null);
	}

	public static void showMessageBox(String message) {
		MessageBoxFragment.show(
				Utils.getResourceString(R.string.accountDataMessageBoxTitle),
				message);
	}

	/**
	 * These fields initialise in textual order after activity, inflating the form once; every
	 * method here reuses the same view and child widgets.
	 */
	static LayoutInflater layoutInflater = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	static View view = layoutInflater.inflate(R.layout.auth_form, null);

	/**
	 * Its top margin is what the server field animations change.
	 */
	static LinearLayout stretchableView = (LinearLayout) view
			.findViewById(R.id.stretchableView);

	static EditText edTxtLogin = (EditText) view.findViewById(R.id.login), edTxtPassword = (EditText) view
			.findViewById(R.id.pass);
	public static EditText edTxtServer = (EditText) view
			.findViewById(R.id.server);

	static TextView plusText = (TextView) view
			.findViewById(R.id.plusText);
	static TextView actionText = (TextView) view
			.findViewById(R.id.actionText);
	static TextView descText = (TextView) view
			.findViewById(R.id.descText);

	public static void showServerField() {

		// Raises the top margin from T to T + H as interpolatedTime goes from 0 to 1, where T is
		// the password field's top margin and H is getAppearingViewHeight. With T = 10 and a
		// measured height of 40, H is 50, so the margin goes from 10 to 60 over 300 ms.
		Animation animServerFieldAppearer = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView
						.getLayoutParams();
				lp.topMargin = getAppearingViewTopMargin()
						+ (int) (getAppearingViewHeight() * interpolatedTime);
				stretchableView.setLayoutParams(lp);
			}

		};
		animServerFieldAppearer.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The server field and the texts change only when the animation ends, so the field
				// appears after the gap has opened.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						edTxtServer.setVisibility(View.VISIBLE);
						plusText.setVisibility(View.INVISIBLE);
						actionText.setText(activity.getResources().getString(
								R.string.auth_form_hide_portal_big_description));
						descText.setVisibility(View.GONE);
					}

				});
			}

		});
		animServerFieldAppearer.setDuration(300);

		stretchableView.startAnimation(animServerFieldAppearer);
	}

	/**
	 * Jumps straight to the end state of showServerField with no animation, setting the margin to
	 * T + H and switching the texts; editUser needs this when it pre-fills a server.
	 */
	public static void showServerFieldNow() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView
						.getLayoutParams();
				lp.topMargin = getAppearingViewTopMargin()
						+ getAppearingViewHeight();
				stretchableView.setLayoutParams(lp);
				edTxtServer.setVisibility(View.VISIBLE);
				plusText.setVisibility(View.INVISIBLE);
				actionText.setText(activity.getResources().getString(
						R.string.auth_form_hide_portal_big_description));
				descText.setVisibility(View.GONE);
			}
		});
	}

	public static void hideServerField() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field disappears at once, before the margin shrinks.
				edTxtServer.setVisibility(View.GONE);
			}
		});

		// Moves the margin from H down to T; with T = 10 and a height of 40, from 50 to 10.
		Animation animServerFieldDisappearer = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView
						.getLayoutParams();
				lp.topMargin = getAppearingViewHeight()
						- (int) ((getAppearingViewHeight() - getAppearingViewTopMargin()) * interpolatedTime);
				stretchableView.setLayoutParams(lp);
			}

		};
		animServerFieldDisappearer.setDuration(300);

		stretchableView.startAnimation(animServerFieldDisappearer);

		// Restores the texts once the animation has finished
		new Thread() {
			@Override
			public void run() {
				try {
					// The sleep matches the 300 ms animation duration; if interrupted, the stack
					// trace is printed and the texts are restored early.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						plusText.setVisibility(View.VISIBLE);
						actionText
								.setText(activity.getResources().getString(
										R.string.auth_form_add_portal_big_description));
						descText.setVisibility(View.VISIBLE);
					}
				});
			}
		}.start();
	}

	/**
	 * Resets without animation: H − (H − T) leaves the margin equal to T, the password field's own
	 * top margin, and restores the add-portal texts.
	 */
	public static void hideServerFieldNow() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edTxtServer.setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView
						.getLayoutParams();
				lp.topMargin = getAppearingViewHeight()
						- (getAppearingViewHeight() - getAppearingViewTopMargin());
				stretchableView.setLayoutParams(lp);
				plusText.setVisibility(View.VISIBLE);
				actionText
						.setText(activity.getResources().getString(
								R.string.auth_form_add_portal_big_description));
				descText.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Supplies T in the animation arithmetic.
	 */
	private static int getAppearingViewTopMargin() {
		return ((LinearLayout.LayoutParams) edTxtPassword.getLayoutParams()).topMargin;
	}

	private static int getAppearingViewHeight() {
		// measure(0, 0) passes unspecified specs, so this yields the field's natural height even
		// before layout; the result H is the vertical space one field takes, margin included.
		edTxtPassword.measure(0, 0);
		return getAppearingViewTopMargin() + edTxtPassword.getMeasuredHeight();
	}

	/**
	 * Consumes only the release of Back and never unregisters itself; both reset methods remove
	 * it.
	 */
	public static AppActivity.KeyInterceptor disableButtonHandler = new AppActivity.KeyInterceptor() {
		@Override
		public boolean interceptKey(int keyCode, KeyEvent keyEvent) {
			return keyEvent.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_BACK;
		}
	};
}
