/*
 * Checks the login form input, builds the selected account and sends the authentication request,
 * then acts on the response. Control runs from checkDataBeforeExecutingRequest to
 * prepareForRequest to performRequest, and then to the asynchronous request callback. The static
 * selectedAccount is shared with that callback, and state is exchanged with CaptchaOtpHelper
 * through its static fields. A failure that asks for a captcha or OTP fills that helper and shows
 * its dialog. When the user typed no protocol, an unclassified failure calls prepareForRequest
 * again with an http address.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * This class is responsible for performing login operations
 */
public class ManualAuthorization {
	private static AppActivity activity = AppActivity.instance;
	public static UserAccount selectedAccount;

	/**
	 * Tries to make a request with the user params
	 *
	 * 1) Checks if the data entered by user is valid
	 * 2) If it is valid - processes it and makes a request
	 */
	public static void checkDataBeforeExecutingRequest() {
		NativeAuthForm.hideSoftKeyboard();

		// Verifying the data before making a request
		if(isDataValid(NativeAuthForm.getServer(), NativeAuthForm.getLogin(), NativeAuthForm.getPassword())) {

			// A visible server field means a manual login against the typed server. A hidden field
			// sends the request through the social-network path using the BITRIX constant instead.
			if(NativeAuthForm.isServerFieldVisible())
				prepareForRequest(Authorization.AuthType.MANUAL, NativeAuthForm.getServer(), NativeAuthForm.getLogin(), NativeAuthForm.getPassword());
			else {
				SocialNetworksAuthorization.requestProfilesFromNetwork(SocialNetworksAuthorization.makeUrlForNetwork(SocialNetworksAuthorization.BITRIX, null), SocialNetworksAuthorization.BITRIX_NAME);
			}

		} else {
			NativeAuthForm.showMessageBox(Utils.getResourceString(R.string.errorAllFieldsMustBeFilled));
		}
	}

	/**
	 * Checks if the user data entered is valid
	 *
	 * @param server	user server address
	 * @param login		user login
	 * @param password	user password
	 *
	 * @return			true if the data is valid
	 */
	private static boolean isDataValid(final String server, final String login, final String password) {
		boolean valid = true;

		// The server is checked only when its field is visible. For example, with the field
		// hidden, login "a" and an empty password, the result is false.
		if(NativeAuthForm.isServerFieldVisible()) {
			if(server.isEmpty() || login.isEmpty() || password.isEmpty())
				valid = false;
		} else {
			if (login.isEmpty() || password.isEmpty())
				valid = false;
		}

		return valid;
	}

	/**
	 * Checks the user address
	 *
	 * If the server address is correct - tries to make a request
	 * Else - shows the message to user
	 *
	 * @param authType		user authorization type
	 * @param originalServer    server address entered by user
	 * @param login			user login
	 * @param password		user password
	 */
	public static void prepareForRequest(Authorization.AuthType authType, String originalServer, String login, String password) {
		// Disables the form buttons while the request is in flight; in this class only the
		// protocol-specified failure branch of performRequest unregisters the interceptor.
		activity.registerKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
		activity.setProgressVisibility(View.VISIBLE);

		Pattern isbitrix24ru = Pattern.compile("bitrix24\\.\\w+$");
		URL validServer = Utils.makeValidUrl(originalServer);
		// When the host matches the pattern (a dot and a word-character suffix at the end) and the
		// scheme is http, the URL is switched to https before use.
		if (validServer != null && isbitrix24ru.matcher(validServer.getHost()).find() &&
				validServer.getProtocol().equals("http")) {
			validServer = Utils.setUrlProtocol(validServer, "https");
		}

		// Spaces and backslashes are tested on the raw input rather than the normalized URL, so
		// they are rejected even when makeValidUrl accepted the text.
		if (validServer != null && !originalServer.contains(" ") && !originalServer.contains("\\")) {
			selectedAccount = new UserAccount(authType, validServer, login, password);

			// MANUAL passes the raw text on so performRequest can tell whether a scheme was typed;
			// SOCIAL creates a portal with the normalized URL.
			if (authType == Authorization.AuthType.MANUAL) {
				performRequest(originalServer);
			} else if (authType == Authorization.AuthType.SOCIAL) {
				SocialNetworksAuthorization.createPortal(validServer, login, password);
			}

		} else {
			activity.setProgressVisibility(View.GONE);
			NativeAuthForm.showMessageBox(Utils.getResourceString(R.string.errorInvalidUrlFormat));
		}
	}

	/**
	 * Makes a request with the provided params
	 *
	 * @param originalServer    server address entered by user
	 */
	public static void performRequest(String originalServer) {
		activity.setProgressVisibility(View.VISIBLE);

		boolean isSelectedAccountEqualsCurrent = true;
		String newPassword = selectedAccount.password;
		Fn.VoidUnary<Authorization.Response> requestCallback;
		UserAccount currentAccount;

		if (CaptchaOtpHelper.isNeedCaptcha()) {
			CaptchaOtpHelper.setNeedCaptcha(true);
			CaptchaOtpHelper.setCaptchaValue(CaptchaOtpHelper.getCaptchaValue());
		}

		// The one-time password is appended to the password that is sent. For example, "secret"
		// plus OTP "123456" sends "secret123456".
		if (CaptchaOtpHelper.isNeedOtp()) {
			CaptchaOtpHelper.setNeedOtp(true);
			newPassword = newPassword + CaptchaOtpHelper.getOtpValue();
		}

		currentAccount = AccountStorage.fromPreferences();
		// The flag is false when no account is stored as current, when the account differs, or
		// when the sent password (including any OTP) differs; the success handler uses it to
		// decide whether to save.
		if (currentAccount == null || !selectedAccount.equals(currentAccount) ||
				!newPassword.equals(currentAccount.password)) {

			isSelectedAccountEqualsCurrent = false;
		}

		// Read before the request, so the callback knows whether this is the first stored account
		// and must start the app.
		final boolean noAccountsWereStored = AccountStorage.isEmpty();

		URL url = Utils.appendUrlPath(selectedAccount.serverUrl, Utils.getCheckoutUrlPath());
		// Without a typed scheme, any failure other than the handled statuses leads to a retry
		// over http.
		boolean protocolSpecified = Utils.urlHasScheme(originalServer);

		final boolean saveDataIfStatusIsSuccesful = isSelectedAccountEqualsCurrent;
		final boolean workaroundForHttpsForbidden = protocolSpecified;

		// Created up front so both the response callback and the cached-captcha branch below can
		// show the same fragment, marked as opened from the auth form.
		final CaptchaOtpHelper newFragment = new CaptchaOtpHelper();
		Bundle bundleArguments = new Bundle();
		bundleArguments.putString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP, CaptchaOtpHelper.BUNDLE_REQUEST_FROM_AUTH_FORM);
		newFragment.setArguments(bundleArguments);

		requestCallback = new Fn.VoidUnary<Authorization.Response>() {
			@Override
			public void apply(final Authorization.Response authResponse) {
				if (authResponse.responseStatus == RequestState.Success) {
					if (NativeAuthForm.getAccount() != null) {
						AccountStorage.removeWithoutClearingPrefs(NativeAuthForm.getAccount());
					}

					// A password issued by the server replaces the typed one before the account is
					// stored.
					if(authResponse.responseJson.has("appPassword"))
						selectedAccount.password = authResponse.responseJson.optString("appPassword");

					selectedAccount.storeAuthorization(authResponse);
					AccountStorage.addOrUpdate(selectedAccount);

					// Login data is saved when the credentials matched the stored current account,
					// or when the app is not yet authorized.
					if (saveDataIfStatusIsSuccesful || !activity.mPref.getAuthStatus()) {
						Authorization.saveData(selectedAccount, Utils.getCheckoutUrlPath(), authResponse);
					}
					if(saveDataIfStatusIsSuccesful) AccountStorage.resetCurrentAccountDeletionStatus();

					CaptchaOtpHelper.resetCaptchaOtpVariables();

					// For the first account, the form is reset only after the app starter
					// finishes.
					if(noAccountsWereStored) {
						activity.mAppStarter.execute(selectedAccount.serverUrl, authResponse.responseJson, new Fn.VoidUnary<SiteMap.Status>() {
							@Override
							public void apply(SiteMap.Status ignore) {
								NativeAuthForm.resetAllFieldsBecauseSuccess();
							}
						});
					} else {
						NativeAuthForm.resetAllFieldsBecauseSuccess();
					}
					activity.notifyAuthAllSuccess(authResponse.responseBody);

					Bitrix24AccountsFragment.showOrNotDummy(AccountStorage.isEmpty());
				} else if(authResponse.responseStatus == RequestState.WrongCordovaVersion) {
					NativeAuthForm.resetAllFieldsBecauseFail();
					NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
				} else if(authResponse.responseStatus == RequestState.StatusFail) {
					NativeAuthForm.resetAllFieldsBecauseFail();
					activity.notifyAuthAllFail(authResponse.responseBody);
					if (authResponse.responseJson.has("captchaCode") ||
							authResponse.responseJson.has("needOtp")) {

						String captchaId;

						if (authResponse.responseJson.has("captchaCode")) {
							captchaId = authResponse.responseJson.optString("captchaCode");
							CaptchaOtpHelper.setCaptchaId(captchaId);

							String captchaUrl;
							if (authResponse.responseJson.has("captchaURL") && !authResponse.responseJson.optString("captchaURL").isEmpty())
								captchaUrl = authResponse.responseJson.optString("captchaURL");
							else
								captchaUrl = selectedAccount.serverUrl.toString() + "/mobile/?captcha_sid=" + captchaId;

							CaptchaOtpHelper.setCaptchaUrl(captchaUrl);
							CaptchaOtpHelper.setNeedCaptcha(authResponse.responseJson.has("captchaCode"));
						}

						// OTP is required only when the field is the string "true"; a missing
						// field counts as "false".
						CaptchaOtpHelper.setNeedOtp(authResponse.responseJson.optString("needOtp", "false").equals("true"));

						// Records which server the captcha belongs to, so that a later call can
						// reopen the dialog from the cached image.
						CaptchaOtpHelper.currentCaptchaServer = selectedAccount.serverUrl.toString();

						// Showing the dialog
						newFragment.show(activity.getFragmentManager(), "CaptchaOtp");
					} else {
						NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
					}
				} else if(authResponse.responseStatus == RequestState.NoConnection) {
					activity.setProgressVisibility(View.GONE);
					NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
				} else if (workaroundForHttpsForbidden) {
					activity.setProgressVisibility(View.GONE);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Unregistered on the UI thread, which lets the form buttons work
							// again.
							activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
						}
					});
					activity.notifyAuthAllFail(authResponse.responseBody);
					NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
				} else {
					// Now will try it with http
					prepareForRequest(Authorization.AuthType.MANUAL, Utils.makeValidUrl(NativeAuthForm.getServer(), "http").toString(), NativeAuthForm.getLogin(), NativeAuthForm.getPassword());
				}
			}
		};

		// Compares case-insensitively. When an image is already cached for this server, the dialog
		// is reopened and no request is sent; submitting clears the cache, so the next call sends
		// a request.
		boolean captchaLoadedForServer = selectedAccount.serverUrl.toString().equalsIgnoreCase(CaptchaOtpHelper.currentCaptchaServer)
				&& CaptchaOtpHelper.captchaBitmap != null;

		if(captchaLoadedForServer)
			newFragment.show(activity.getFragmentManager(), "CaptchaOtp");
		else {
			Authorization.asyncRequest(url, selectedAccount.login, newPassword, Authorization.Cookie.IGNORE, requestCallback);
		}
	}
}
