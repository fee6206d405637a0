package com.midavel.android.auth;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworksAuthorization {
	/**
	 * Captured once, when the class is first loaded, so every method here works with whatever
	 * AppActivity.instance held at that moment, not with a later instance.
	 */
	private static final AppActivity activity = AppActivity.instance;

	public static final String BITRIX="BitrixNetwork";
	public static final String FACEBOOK="Facebook";
	public static final String VKONTAKTE="VKontakte";
	public static final String GOOGLE="GoogleOAuth";
	public static final String BITRIX_NAME="bitrix";
	public static final String FACEBOOK_NAME="facebook";
	public static final String VKONTAKTE_NAME="vkontakte";
	public static final String GOOGLE_NAME="google";

	private static String googleScope = "";

	private static final String ERROR_WRONG_SERVICE_ANSWER = "WRONG_SERVICE_ANSWER";
	private static final String ERROR_FINGER_PRINT = "FINGER_PRINT";
	private static final String ERROR_UNKNOWN_USER = "UNKNOWN_USER";
	private static final String ERROR_WRONG_AUTH = "WRONG_AUTH";
	public static String BASE_URL_NETWORKS = "https://www.bitrix24.net/socservauth.php";
	public static final String BASE_URL_SERVICE_APPENDIX = "?platform=android&service=";

	/**
	 * Start social authorization
	 *
	 * @param socialNetworkName - social network name for authorize: {@value #GOOGLE}, {@value #FACEBOOK}, {@value #VKONTAKTE}
	 */
	public static void startSocialAuth(String socialNetworkName) {
		if (AppActivity.instance.isNetworkAvailable()) {
			activity.setProgressVisibility(View.VISIBLE);
			final String requestAddress = BASE_URL_NETWORKS + BASE_URL_SERVICE_APPENDIX + socialNetworkName;
			AuthActivity.isNeedDisableJS = false;
			// call async task
			NetworkInfo task=new NetworkInfo();
			task.execute(requestAddress,socialNetworkName);
		} else {
			MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
					activity.getResources().getString(R.string.noInternetConnection));
		}
	}

	/**
	 * Request to network protocol
	 *
	 * @param requestNetwork - url for request
	 * @param socialNetworkName - social network name for authorize: {@value #GOOGLE}, {@value #FACEBOOK}, {@value #VKONTAKTE}, {@value #BITRIX}
	 * @return response Authorization.Response
	 */
	private static Authorization.Response requestNetwork(String requestNetwork, String socialNetworkName) {
		try {
			// http post connection
			HttpPost httpPost = new HttpPost(requestNetwork);
			httpPost.setHeader("User-Agent", "BitrixMobileAndroid"); //set usual user agent
			// if bitrix auth -> send basic credentials in header
			if (socialNetworkName != null  && socialNetworkName.equalsIgnoreCase(BITRIX_NAME)) {
				httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(NativeAuthForm.getLogin(), NativeAuthForm.getPassword()), "UTF-8", false));
			}
			// if captcha needed - add captcha values to request body
			if (CaptchaOtpHelper.isNeedCaptcha()) {
				// The captcha fields are sent as a form body; the values are joined without URL
				// encoding, for example "captcha_sid=abc&captcha_word=xyz".
				final String NAME_VALUE_SEPARATOR = "=";
				final String PAIRS_DELIMITER = "&";
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				// create captcha values -> "captcha_sid=id&captcha_word=value"
				final String content =
						"captcha_sid" + NAME_VALUE_SEPARATOR + CaptchaOtpHelper.getCaptchaId() +
								PAIRS_DELIMITER +
								"captcha_word" +
								NAME_VALUE_SEPARATOR + CaptchaOtpHelper.getCaptchaValue();
				final StringEntity entity = new StringEntity(content);
				httpPost.setEntity(entity);
			}
			// load data in network
			final URL url = new URL(requestNetwork);
			final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			final HttpHost host = new HttpHost(url.getHost(), port, url.getProtocol());
			final HttpResponse httpResponse = new DefaultHttpClient().execute(host, httpPost);
			final InputStream responseStream = httpResponse.getEntity().getContent();
			// return parsed Response JSON
			return Authorization.parseResponse(StringStreamIO.INSTANCE.read(responseStream));
		// handle exception
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Init social network SDK and start authorization
	 *
	 * @param mobileDiv - social network "mobile" object
	 * @param socialNetworkName - social network name {@value #GOOGLE}, {@value #FACEBOOK}, {@value #VKONTAKTE}
	 */
	private static void initAndAuth(String socialNetworkName, JSONObject mobileDiv) {
		// if facebook auth
		if (socialNetworkName.equalsIgnoreCase(FACEBOOK)) {
			FacebookSdk.setApplicationId(getClientId(mobileDiv));
			// The application id has to be set before sdkInitialize, which reads it during
			// initialization.
			FacebookSdk.sdkInitialize(activity);
			// define facebook callback
			AuthActivity.fbCallbackManager = CallbackManager.Factory.create();
			// register facebook to manager and login
			LoginManager.getInstance().registerCallback(AuthActivity.fbCallbackManager, AuthActivity.fbCallback);
			// Read permissions only; publish_actions has already been removed from the server
			// scope.
			LoginManager.getInstance().logInWithReadPermissions(activity, updateFacebookScope(mobileDiv));
		// if vk auth
		} else if (socialNetworkName.equalsIgnoreCase(VKONTAKTE)) {
			VKSdk.initialize(AuthActivity.vkCallback, getClientId(mobileDiv));
			VKSdk.authorize(getScope(mobileDiv));
		// if google auth
		} else if (socialNetworkName.equalsIgnoreCase(GOOGLE)) {
			// update, convert, define google scope and initialization google client api
			googleScope = updateGoogleScope(mobileDiv);
			// Google expects scopes separated by spaces, so the decoded server scope is appended
			// after plus.login.
			Scope googleAccountScope = new Scope("https://www.googleapis.com/auth/plus.login " + googleScope);
			AuthActivity.googleApiClient = new GoogleApiClient.Builder(activity).
					addConnectionCallbacks(AuthActivity.googleCallback)
					.addOnConnectionFailedListener(AuthActivity.googleFailedCallback)
					.addApi(Plus.API).addScope(googleAccountScope).build();
			// The flag is set before connect() so the connection callbacks can tell this
			// connection was started by a Google sign-in.
			AuthActivity.googleClicked = true;
			AuthActivity.googleApiClient.connect();
		}
	}

	/**
	 * Make url for network
	 *
	 * @param socialNetworkName - social network name {@value #GOOGLE}, {@value #FACEBOOK}, {@value #VKONTAKTE}
	 * @param accessToken - access token
	 * @return string url String with dedicated parameters
	 */
	public static String makeUrlForNetwork(String socialNetworkName, String accessToken) {
		String url = BASE_URL_NETWORKS;
		// For the Bitrix network the URL carries no token; the credentials have to travel in the
		// request header instead.
		if (socialNetworkName.equalsIgnoreCase(BITRIX)) {
			url += "?gen_ap=1&checkauth=Y";
		} else {
			url += BASE_URL_SERVICE_APPENDIX + socialNetworkName +
					"&gen_ap=1&access_token=" + accessToken;
		}
		return url;
	}

	/**
	 * Call Portals Request
	 *
	 * @param requestNetwork - url for request
	 * @param currentSocialNetworkName - social network name {@value #GOOGLE}, {@value #FACEBOOK}, {@value #VKONTAKTE}
	 */
	public static void requestProfilesFromNetwork(String requestNetwork, String currentSocialNetworkName) {
		if (AppActivity.instance.isNetworkAvailable()) {
			activity.setProgressVisibility(View.VISIBLE);
			// call async task
			final NetworkPortals task = new NetworkPortals(currentSocialNetworkName);
			task.execute(new String[]{requestNetwork});
		} else {
			MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
					activity.getResources().getString(R.string.noInternetConnection));
		}
	}

	/**
	 * Parse json portals and create Desktop portal
	 *
	 * @param root - json object with profiles
	 */
	private static void parsePortals(JSONObject root) {
		final String login = getLogin(root);
		final String pass = getPassword(root);
		try {
			// if have profiles
			if (root.getJSONArray("profiles").length() >= 1) {
				// for each URLs
				for (int i = 0; i < root.getJSONArray("profiles").length(); i++) {
					// create new portal
					ManualAuthorization.prepareForRequest(Authorization.AuthType.SOCIAL, getServer(root.getJSONArray("profiles"), i), login, pass);
				}
				// show AccountFragment and dummy list
				TopmostFragments.show(Bitrix24AccountsFragment.class);
				// Evaluated after all profiles were processed, so the dummy list appears only if
				// storage is still empty.
				Bitrix24AccountsFragment.showOrNotDummy(AccountStorage.isEmpty());
				// Reset all auth form fields
				NativeAuthForm.resetAllFieldsBecauseSuccess();
			// if don't have portals
			} else {
				activity.setProgressVisibility(View.GONE);
				// show alert message box
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(R.string.accountDataMessageBoxTitle);
				dialogBuilder.setMessage(R.string.auth_form_no_portals);
				dialogBuilder.setPositiveButton(R.string.ok, null);
				dialogBuilder.create().show();
			}
		// if can't parse json - handle exception
		} catch (JSONException e) {
			e.printStackTrace();
			activity.setProgressVisibility(View.GONE);
		}
	}

	/**
	 * Create Portal
	 *
	 * @param url - portal URL
	 * @param login - String login
	 * @param pass - String password
	 */
	public static void createPortal(URL url, String login, String pass) {
		final UserAccount portal = new UserAccount(Authorization.AuthType.SOCIAL, url, login, pass);
		AccountStorage.addOrUpdate(portal);
	}

	/**
	 * Get ClientId
	 *
	 * @param root - json object
	 * @return client id
	 */
	private static String getClientId(JSONObject root) {
		return root.optString("client_id");
	}

	/**
	 * Get Scope
	 *
	 * @param root - json object
	 * @return current scope string
	 */
	private static String getScope(JSONObject root) {
		return root.optString("scope");
	}

	/**
	 * Get Server from JSONArray of profiles
	 *
	 * @param profiles - JSONArray with all profiles
	 * @return url server
	 */
	private static String getServer(JSONArray profiles, int i) {
		return profiles.optJSONObject(i).optString("URL");
	}

	/**
	 * get login
	 *
	 * @param root - json object
	 * @return login String
	 */
	private static String getLogin(JSONObject root) {
		return root.optString("login");
	}

	/**
	 * Get password (ap)
	 *
	 * @param root - json object
	 * @return password String
	 */
	private static String getPassword(JSONObject root) {
		return root.optString("ap");
	}

	/**
	 * Update Facebook scope: remove "publish_actions" permission
	 *
	 * @param root - json object
	 * @return Collection<String> of scope for Facebook
	 */
	private static Collection<String> updateFacebookScope(JSONObject root) {
		// The scope is comma separated, for example "email,publish_actions" becomes [email]; an
		// empty scope gives a list holding one empty string.
		final Collection<String> scopes = new ArrayList<>(Arrays.asList(getScope(root).split(",")));
		if(scopes.contains("publish_actions")) {
			scopes.remove("publish_actions");
		}
		return scopes;
	}

	/**
	 * Update Google scope (decode to normal view)
	 *
	 * @param root - json object
	 * @return String of scope for Google
	 */
	private static String updateGoogleScope(JSONObject root) {
		String scope = null;
		try {
			// The server sends the Google scope URL-encoded, so "%20" becomes a space; if UTF-8
			// were unsupported the result would stay null.
			scope = URLDecoder.decode(getScope(root), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return scope;
	}

	/**
	 * Reset Google Authorization
	 */
	private static void resetGoogleAuth() {
		// Revoking needs an active connection; googleClicked is cleared either way so the next
		// connect is not mistaken for a sign-in.
		if (AuthActivity.googleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(AuthActivity.googleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(AuthActivity.googleApiClient);
			AuthActivity.googleApiClient.disconnect();
		}
		AuthActivity.googleClicked = false;
	}

	/**
	 * Reset Facebook and Vkontakte Authorization
	 *
	 * @param socialNetworkName - social network name {@value #FACEBOOK}, {@value #VKONTAKTE}
	 */
	private static void resetFacebookVkontakteAuth(String socialNetworkName) {
		// Compares with the lowercase names; any other name, including "", leaves both SDKs logged
		// in.
		if (socialNetworkName.equalsIgnoreCase(FACEBOOK_NAME)) {
			LoginManager.getInstance().logOut();
		} else if (socialNetworkName.equalsIgnoreCase(VKONTAKTE_NAME)) {
			VKSdk.logout();
		}
	}

	/**
	 * Parameters are expected in the order request URL, then network name.
	 */
	public static class NetworkInfo extends AsyncTask<String, Void, JSONObject> {
		String currentNetwork = "";

		@Override
		protected JSONObject doInBackground(String... params) {
			// The name is kept for onPostExecute, which runs on the UI thread after this returns.
			currentNetwork = params[1];
			// Passing null as the network name means no Basic credentials header is added; this
			// first request only fetches the "mobile" settings for the SDK.
			final Authorization.Response response = requestNetwork(params[0], null);
			if (response != null) {
				return response.responseJson;
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// if contain response
			if (result != null && result.optJSONObject("mobile") != null) {
				initAndAuth(currentNetwork, result.optJSONObject("mobile"));
			// if don't have response, or one without a "mobile" object
			} else {
				activity.setProgressVisibility(View.GONE);
				MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
						activity.getResources().getString(R.string.auth_error_unknown_server_response));
			}
		}
	}

	public static class NetworkPortals extends AsyncTask<String, Void, Authorization.Response> {
		/**
		 * Each task keeps its own network name; onPostExecute clears it back to "".
		 */
		private String currentSocialNetworkName = "";

		public NetworkPortals(String socialNetworkName) {
			currentSocialNetworkName = socialNetworkName;
		}

		@Override
		protected Authorization.Response doInBackground(String... params) {
			return requestNetwork(params[0], currentSocialNetworkName);
		}

		@Override
		protected void onPostExecute(Authorization.Response response) {
			super.onPostExecute(response);
			if (response != null) {
				// The null fallback makes an absent "error" key read as null, which is the only
				// value treated as success.
				final String error = response.responseJson.optString("error", null);
				if (error == null) {
					// reset Captcha/OTP variables
					CaptchaOtpHelper.resetCaptchaOtpVariables();
					// if no error - parse profiles
					parsePortals(response.responseJson);
					// reset social network auth
					resetFacebookVkontakteAuth(currentSocialNetworkName);
					// if error - show error message
				} else if (error.equalsIgnoreCase(ERROR_UNKNOWN_USER)) {
					// reset social network auth
					resetFacebookVkontakteAuth(currentSocialNetworkName);
					activity.setProgressVisibility(View.GONE);
					MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(activity.getResources().getString(R.string.auth_error_into_social), currentSocialNetworkName));
				} else if (error.equalsIgnoreCase(ERROR_WRONG_AUTH)
						&& response.responseJson.has("captchaCode"))
				{
					// create captcha dialog
					final CaptchaOtpHelper captchaOtp = new CaptchaOtpHelper();
					// create arguments
					final Bundle args = new Bundle();
					// mark request as coming from Bitrix network
					args.putString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP, CaptchaOtpHelper.BUNDLE_REQUEST_FROM_BITRIX_NETWORK);
					// set arguments to fragment
					captchaOtp.setArguments(args);
					// load data for captcha
					if (CaptchaOtpHelper.captchaBitmap == null) {
						CaptchaOtpHelper.setNeedCaptcha(response.responseJson.has("captchaCode"));
						CaptchaOtpHelper.setCaptchaId(response.responseJson.optString("captchaCode"));
						CaptchaOtpHelper.setCaptchaUrl(response.responseJson.optString("captchaURL"));
					}
					// show captcha dialog
					captchaOtp.show(activity.getFragmentManager(), "NetworkCaptcha");
				} else {
					// reset social network auth
					resetFacebookVkontakteAuth(currentSocialNetworkName);
					activity.setProgressVisibility(View.GONE);
					MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
							activity.getResources().getString(R.string.auth_error_unknown));
				}
				// if server is unavailable now and don't send exception
			} else {
				// reset social network auth
				resetFacebookVkontakteAuth(currentSocialNetworkName);
				activity.setProgressVisibility(View.GONE);
				MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
						activity.getResources().getString(R.string.auth_error_unknown_server_response));
			}
			// reset social network Name after end call AsyncTask
			currentSocialNetworkName = "";
		}
	}

	public static class GoogleToken extends AsyncTask<Void, Void, Authorization.Response> {
		String currentToken = "";

		@Override
		protected Authorization.Response doInBackground(Void... params) {
			try {
				// GoogleAuthUtil.getToken takes the scope in the "oauth2:" prefixed form, using
				// the scope saved by initAndAuth.
				final String SCOPE = "oauth2:" + googleScope;
				currentToken = GoogleAuthUtil.getToken(AppActivity.instance, Plus.AccountApi.getAccountName(AuthActivity.googleApiClient), SCOPE);
				// if access token exist
				if (currentToken != null && !currentToken.isEmpty()) {
					// make url for network
					final String requestGoogleNetwork = makeUrlForNetwork(GOOGLE, currentToken);
					// auth with access_token
					return requestNetwork(requestGoogleNetwork, null);
				}
				// on Google auth error - answer with finger print error
			} catch (GoogleAuthException e) {
				e.printStackTrace();
				try {
					final Authorization.Response response = new Authorization.Response();
					// This builds a FINGER_PRINT error response so onPostExecute takes the same
					// path as a server-reported FINGER_PRINT: reset Google auth and show the
					// social-auth error.
					response.responseBody = "{error:'FINGER_PRINT'}";
					response.responseJson = new JSONObject(response.responseBody);
					return response;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			// can't connect to network
			} catch (IOException e) {
				e.printStackTrace();
			}
			// return null for error in try block
			return null;
		}

		@Override
		protected void onPostExecute(Authorization.Response response) {
			super.onPostExecute(response);
			// if get portal's array
			if (response != null) {
				final String error = response.responseJson.optString("error", null);
				// On success Google is signed out after portals are stored, so the next Google
				// login starts from a clean session.
				if (error == null) {
					// get field profiles
					parsePortals(response.responseJson);
					// logout
					resetGoogleAuth();
				} else {
					// wrong service answer
					if (response.responseJson.optString("error").equalsIgnoreCase(ERROR_WRONG_SERVICE_ANSWER)) {
						// invalidate token, disconnect and connect google
						GoogleAuthUtil.invalidateToken(activity, currentToken);
						AuthActivity.googleApiClient.disconnect();
						AuthActivity.googleApiClient.connect();
						// finger print or unknown user
					} else if ((response.responseJson.optString("error").equalsIgnoreCase(ERROR_FINGER_PRINT))
							|| response.responseJson.optString("error").equalsIgnoreCase(ERROR_UNKNOWN_USER)) {
						resetGoogleAuth();
						activity.setProgressVisibility(View.GONE);
						MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
								String.format(activity.getResources().getString(R.string.auth_error_into_social), GOOGLE_NAME));
						// other errors
					} else {
						resetGoogleAuth();
						activity.setProgressVisibility(View.GONE);
						MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
								activity.getResources().getString(R.string.auth_error_unknown));
					}
				}
				// if server is unavailable now and don't send exception
			} else {
				resetGoogleAuth();
				activity.setProgressVisibility(View.GONE);
				MessageBoxFragment.show(activity.getResources().getString(R.string.accountDataMessageBoxTitle),
						activity.getResources().getString(R.string.auth_error_unknown_server_response));
			}
		}
	}

}
