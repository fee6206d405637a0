/*
 * Concrete account list that fills its adapter from AccountStorage, keeps it in step through a
 * storage observer and logs in with a tapped account. In edit mode a tap opens the edit form. If
 * the tapped account is the stored, already authorised one, the list simply closes; otherwise a
 * login starts through performRequest. performRequest shares state with CaptchaOtpHelper through
 * static fields: the selected account, the captcha server and bitmap, and the captcha and OTP
 * flags. A back-key interceptor is registered while a login is pending and removed when the
 * request ends or the list is dismissed.
 */
package com.midavel.android.accounts;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.CaptchaOtpHelper;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.plugin.RequestState;

import java.net.URL;

public class Bitrix24AccountsFragment extends AccountsListFragment {
	AccountAdapter accountAdapter;
	/**
	 * Static so that the static performRequest can reach it. It must be set before that method
	 * runs, since the method dereferences it at once.
	 */
	public static UserAccount selectedAccount;

	/**
	 * Returns true only for a back-key release; other keys and key presses give false.
	 */
	static AppActivity.KeyInterceptor disableButtonHandler = (keyCode, evt) ->
			evt.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;

	public static void registerKeyInterceptorAfterRemoveAccount() {
		activity.registerKeyEventInterceptor(disableButtonHandler);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// Must come before the super call, which inflates whatever id has been set.
		setRootViewResource(R.layout.account_list);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppConfig.ControllerSettings.ToolbarBackground backgroundToolBar =
				activity.getAppConfig().controllerSettings.toolbarBackground;
		Drawable toolBarBackground = AppConfig.createBackgroundConsideringLargeScreens(
				activity.getResources(),
				backgroundToolBar.color,
				backgroundToolBar.image,
				backgroundToolBar.imageLarge);
		setActionBarBackground(toolBarBackground);
		accountAdapter = new AccountAdapter();

		for (UserAccount ua : AccountStorage.getAccounts())
			accountAdapter.add(ua);
		getAccountList().setAdapter(accountAdapter);

		// Shows the placeholder text only when storage holds no accounts.
		showOrNotDummy(AccountStorage.isEmpty());

		// On each storage change the adapter is emptied and refilled on the UI thread, so accounts
		// added or edited elsewhere show up here.
		AccountStorage.setDataSetObserver
				(new DataSetObserver() {
					@Override
					 public void onChanged() {
						activity.runOnUiThread(() -> {
							accountAdapter.clear();
							for (UserAccount ua : AccountStorage.getAccounts())
								accountAdapter.add(ua);
						 });
					 }
				 }
				);
	}

	@Override
	public void setEditMode(boolean isChecked) {
		accountAdapter.setShowEditControls(isChecked);
	}

	@Override
	public void onClickAddButton(View view) {
		NativeAuthForm.addNewUser();
	}

	@Override
	public void onClickItemList(
			final AdapterView<?> parent,
			View view,
			int position,
			long id)
	{
		// Clearing these makes performRequest send a fresh request instead of reopening a captcha
		// loaded earlier.
		CaptchaOtpHelper.currentCaptchaServer = "";
		CaptchaOtpHelper.captchaBitmap = null;
		selectedAccount = accountAdapter.getItem(position);
		// Edit mode takes priority: the tap opens the edit form and no login is attempted.
		if (isEditButtonChecked) {
			NativeAuthForm.editUser(selectedAccount);
		} else if (selectedAccount.equals(AccountStorage.fromPreferences())
				&& activity.mPref.getAuthStatus())
		{
			// Already logged in with this account, so the code only drops the interceptor, hides
			// the list and restores the toolbar and drawers.
			activity.unregisterKeyEventInterceptor(disableButtonHandler);
			TopmostFragments.hide(Bitrix24AccountsFragment.class);
			activity.getSupportActionBar().show();
			activity.drawerController.unlockDrawers();
		} else {
			activity.registerKeyEventInterceptor(disableButtonHandler);
			activity.setProgressVisibility(View.VISIBLE);
			if (selectedAccount.accountType == Authorization.AuthType.SOCIAL)
				CaptchaOtpHelper.setNeedOtp(true);
			performRequest(selectedAccount.password);
		}
	}

	public static void performRequest(String password) {
		final String path = Utils.getCheckoutUrlPath();
		final URL url = Utils.appendUrlPath(
				selectedAccount.serverUrl,
				path);
		// if needed the values - recover
		if (CaptchaOtpHelper.isNeedCaptcha()) {
			CaptchaOtpHelper.setNeedCaptcha(true);
			CaptchaOtpHelper.setCaptchaValue(
					CaptchaOtpHelper.getCaptchaValue());
		}
		if (selectedAccount.accountType == Authorization.AuthType.SOCIAL)
			CaptchaOtpHelper.setNeedOtp(true);
		CaptchaOtpHelper fragment = new CaptchaOtpHelper();
		Bundle argument = new Bundle();
		argument.putString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP,
				CaptchaOtpHelper.BUNDLE_REQUEST_FROM_ACCOUNT_LIST);
		fragment.setArguments(argument);
		// When a captcha for this same server (compared ignoring case) is still loaded, the dialog
		// is shown again without a network request.
		if (selectedAccount.serverUrl.toString().equalsIgnoreCase
				(CaptchaOtpHelper.currentCaptchaServer) &&
				CaptchaOtpHelper.captchaBitmap != null)
			fragment.show(activity.getFragmentManager(),
					"CaptchaOtp");
		else {
			Authorization.asyncRequest(
				url,
				selectedAccount.login,
				password,
				Authorization.Cookie.IGNORE,
				response -> {
					if (response.responseStatus == RequestState.Success) {
						activity.setProgressVisibility(View.GONE);
						// new auth - need to update the corresponding user account
						if (response.responseJson.has("appPassword")) {
							selectedAccount.password =
									response.responseJson.optString("appPassword");
							selectedAccount.accountType = null;
							selectedAccount.storeAuthorization(response);
							AccountStorage.addOrUpdate(selectedAccount);
						}
						CaptchaOtpHelper.resetCaptchaOtpVariables();
						activity.runOnUiThread(() -> {
							Authorization.saveData(selectedAccount, path, response);
							activity.unregisterKeyEventInterceptor(disableButtonHandler);
							// Saving, unregistering and restarting run in this order on the UI
							// thread.
							Utils.restartTheApp(activity);
						});
					} else if (response.responseJson.has("captchaCode") ||
							response.responseJson.has("needOtp")) {
						if (response.responseJson.has("captchaCode")) {
							// captcha id
							String captchaId =
									response.responseJson.optString("captchaCode");
							CaptchaOtpHelper.setCaptchaId(captchaId);
							// captcha Url
							String captchaUrl;
							// A non-empty captchaURL is used as given. Otherwise the URL is built
							// from the server; for example, server s and code c give
							// "s/mobile/?captcha_sid=c".
							if (response.responseJson.has("captchaURL") &&
									!response.responseJson.optString
											("captchaURL").isEmpty())
								captchaUrl = response.responseJson.optString
										("captchaURL");
							else captchaUrl =
									selectedAccount.serverUrl.toString() +
											"/mobile/?captcha_sid=" + captchaId;
							CaptchaOtpHelper.setCaptchaUrl(captchaUrl);
							CaptchaOtpHelper.setNeedCaptcha
									(response.responseJson.has
											("captchaCode"));
						}
						// needOtp counts only when its string value is exactly "true"; a missing
						// key gives false.
						CaptchaOtpHelper.setNeedOtp
								(response.responseJson.optString
										("needOtp", "false").equals("true"));
						// Recorded so that a later tap on this server, with the bitmap loaded,
						// reuses the captcha through the check above.
						CaptchaOtpHelper.currentCaptchaServer =
								selectedAccount.serverUrl.toString();
						fragment.show(activity.getFragmentManager(),
								"CaptchaOtp");
					} else {
						// Any other failure ends the pending state and shows the server's message
						// in a message box.
						activity.setProgressVisibility(View.GONE);
						activity.runOnUiThread(() -> activity.
								unregisterKeyEventInterceptor(disableButtonHandler)
						);
						MessageBoxFragment.show("",
								Utils.getAuthorizationResponseMessage(response));
					}
				});
		}
	}
}
