/*
 * Signs the user in when the app starts. `showStartFragment` either re-authorizes the last used
 * account, starts offline from the last saved server response, or shows the login form or the
 * account list. Static callbacks for the Google, Facebook and VK SDKs turn the tokens they receive
 * into profile requests through `SocialNetworksAuthorization`, or show an error.
 * `onActivityResult` routes each SDK result by request code. `onClick` dispatches the form
 * buttons, and `onDialogPositiveClick` repeats the request that asked for a captcha or OTP. The
 * static fields are shared with the other authorization classes.
 */
package com.midavel.android.app;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.CaptchaOtpHelper;
import com.midavel.android.auth.ManualAuthorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.SliderContext;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication screen
 */
public class AuthActivity extends AppActivity implements CaptchaOtpHelper.CaptchaOtpCallback {
	/**
	 * Created outside this class; here it is reconnected after failures or suspension and
	 * disconnected in `onStop`.
	 */
	public static GoogleApiClient googleApiClient;
	/**
	 * Set when the user explicitly chose Google; only then does a failure with a resolution open
	 * the resolution screen.
	 */
	public static boolean googleClicked=false;
	/**
	 * Receives the activity results that arrive with request code 64206.
	 */
	public static CallbackManager fbCallbackManager;
	
	/**
	 * Set back to true on every `onResume`. `onPause` resumes the left drawer web view's timers
	 * only if something cleared this flag in between.
	 */
	public static boolean isNeedDisableJS = true;
	
	/**
	 * A failure with a resolution after the user pressed Google starts the resolution (request code
	 * 4094, handled in onActivityResult) or retries the connection; any other failure only shows an
	 * error.
	 */
	public static GoogleApiClient.OnConnectionFailedListener googleFailedCallback=new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			if(googleClicked && result.hasResolution()) {
				try {
					// If the resolution intent cannot be sent, the client simply tries to connect
					// again instead of reporting an error.
					SliderContext.instance.startIntentSenderForResult(result.getResolution().getIntentSender(),4094,null,0,0,0);
				} catch(IntentSender.SendIntentException e) {
					googleApiClient.connect();
				}
			}
			else {
				SliderContext.instance.setProgressVisibility(View.GONE);
				// The dialog is posted through `runOnUiThread`, so it is shown correctly whichever
				// thread delivers the failure.
				SliderContext.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessageBoxFragment.showWithoutFreezeThread(SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
								String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"google"));
					}
				});
			}
		}
	};
	
	/**
	 * Once connected, the `GoogleToken` task fetches the token; a suspension triggers an immediate
	 * reconnect.
	 */
	public static GoogleApiClient.ConnectionCallbacks googleCallback=new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			new SocialNetworksAuthorization.GoogleToken().execute();
		}
		
		@Override
		public void onConnectionSuspended(int cause) {
			googleApiClient.connect();
		}
	};
	
	/**
	 * On success the access token becomes a profile request URL. Cancel and error behave the same
	 * way: they log out of the SDK session, hide the progress and show the error with "facebook".
	 */
	public static FacebookCallback<LoginResult> fbCallback=new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			SocialNetworksAuthorization.requestProfilesFromNetwork(
					SocialNetworksAuthorization.makeUrlForNetwork(SocialNetworksAuthorization.FACEBOOK,loginResult.getAccessToken().getToken()),SocialNetworksAuthorization.FACEBOOK_NAME);
		}
		
		@Override
		public void onCancel() {
			// Logging out clears the SDK session, so the next attempt starts a fresh login.
			LoginManager.getInstance().logOut();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageBoxFragment.showWithoutFreezeThread(SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"facebook"));
				}
			});
		}
		
		@Override
		public void onError(FacebookException error) {
			LoginManager.getInstance().logOut();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageBoxFragment.showWithoutFreezeThread(SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"facebook"));
				}
			});
		}
	};
	
	/**
	 * Captcha errors open the SDK's captcha dialog and expired tokens are ignored. Access denied
	 * logs out and shows the error, and a new token starts the profile request.
	 */
	public static VKSdkListener vkCallback=new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}
		
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
		}
		
		@Override
		public void onAccessDenied(VKError authorizationError) {
			VKSdk.logout();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageBoxFragment.showWithoutFreezeThread(SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"vkontakte"));
				}
			});
		}
		
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			SocialNetworksAuthorization.requestProfilesFromNetwork(
					SocialNetworksAuthorization.makeUrlForNetwork(SocialNetworksAuthorization.VKONTAKTE,newToken.accessToken),SocialNetworksAuthorization.VKONTAKTE_NAME);
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Each link of the drawer chain is checked for null before the web view is touched.
		if(drawerController!=null && drawerController.getLeft()!=null && drawerController.getLeft().getWeb()!=null && !isNeedDisableJS) {
			drawerController.getLeft().getWeb().resumeTimers();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isNeedDisableJS=true;
		VKUIHelper.onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The client is disconnected only if it is connected; a client that is null or still
		// connecting is left alone.
		if(googleApiClient!=null) {
			if(googleApiClient.isConnected()) {
				googleApiClient.disconnect();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		// Each request code goes to the SDK that started the request; other codes are handled only
		// by the superclass.
		switch(requestCode) {
			case 4094 : {
				// A declined or cancelled resolution clears `googleClicked`, so the next failure
				// shows a message instead of opening the resolution again.
				if(resultCode!=RESULT_OK) {
					googleClicked=false;
				}
				// `connect()` is skipped while a connection attempt is already running.
				if(!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
			}break;
			
			case 64206 : {
				fbCallbackManager.onActivityResult(requestCode,resultCode,data);
			}break;
			
			case 61992 : {
				VKUIHelper.onActivityResult(this,requestCode,resultCode,data);
			}break;
		}
	}
	
	@Override
	public void showStartFragment() {
		// Clearing the auth status first makes the app count as signed out until `AppStarter`
		// reports the outcome.
		mPref.setAuthStatus(false);
		super.showStartFragment();
		// The splash controller is registered for authorization and first-start events before it
		// is shown, so it receives the result of the request below.
		registerAuthObserver(mSplashController);
		registerFirstStartObserver(mSplashController);
		mSplashController.show();

		// A null result means no saved account, which leads straight to the form or the account
		// list.
		final UserAccount lastUsedAccount = AccountStorage.fromPreferences();
		if (lastUsedAccount != null) {
			// The server is set before the request, so preference data tied to it refers to this
			// account.
			mPref.setServer(lastUsedAccount.serverUrl);
			mSplashController.onStartAuth();

			URL checkoutUrl = Utils.appendUrlPath(lastUsedAccount.serverUrl, Utils.getCheckoutUrlPath());
			// The app starts offline only if the network is down and both the last menu page and
			// the last content page are known and cached. In every other case, even with no
			// network, the online request runs, and if it fails the error and the form follow.
			if (!isNetworkAvailable()
					&& lastUsedAccount.lastMenuPageUrl != null
					&& Html5_ApplicationCache.isPageCached(lastUsedAccount.lastMenuPageUrl, this)
					&& lastUsedAccount.lastContentPageUrl != null
					&& Html5_ApplicationCache.isPageCached(lastUsedAccount.lastContentPageUrl, this)) {
				startInOfflineMode(lastUsedAccount.serverUrl);
			} else {
				// Stored credentials are sent with `Cookie.USE`; the callback handles both
				// outcomes.
				Authorization.asyncRequest(checkoutUrl, lastUsedAccount.login, lastUsedAccount.password,
						Authorization.Cookie.USE, new Fn.VoidUnary<Authorization.Response>() {
							@Override
							public void apply(Authorization.Response authResponse) {
								// On success the authorization is stored on the account, persisted
								// and saved, and then the app starts; the splash hides when
								// `AppStarter` reports back.
								if (authResponse.responseStatus == RequestState.Success) {
									lastUsedAccount.storeAuthorization(authResponse);
									AccountStorage.addOrUpdate(lastUsedAccount);
									Authorization.saveData(lastUsedAccount, Utils.getCheckoutUrlPath(), authResponse);
									mAppStarter.execute(lastUsedAccount.serverUrl, authResponse.responseJson,
											new Fn.VoidUnary<SiteMap.Status>() {
												@Override
												public void apply(SiteMap.Status status) {
													SliderContext.instance.mSplashController.hide();
												}
											});
									notifyAuthAllSuccess(authResponse.responseBody);
								} else {
									// On failure, observers are notified first, then the server's
									// message is shown, then the form or the account list.
									notifyAuthAllFail(authResponse.responseBody);

									// show warning about error
									String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
									MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));

									showLoginFormOrAccountList();
								}
									
								// This runs after both branches, so the splash always finishes and
								// hides once the response arrives.
								mSplashController.onFinishAuth(SliderContext.instance);
								mSplashController.hide();
							}
						});
			}
		} else {
			showLoginFormOrAccountList();
		}
	}

	private void startInOfflineMode(URL serverUrl) {
		// start from the last saved response and report a fake successful authorization
		try {
			// If the saved response does not parse, the app is not started here, but the splash is
			// still finished and hidden below.
			JSONObject fakeSiteMapJson = new JSONObject(mPref.getLastResponse());
			mAppStarter.execute(serverUrl, fakeSiteMapJson, new Fn.VoidUnary<SiteMap.Status>() {
				@Override
				public void apply(SiteMap.Status status) {
					SliderContext.instance.mSplashController.hide();
				}
			});
			// The splash receives a made-up success status, and the real authorization is
			// postponed until later.
			mSplashController.throwSuccessAuthCallback(this, Authorization.newFakeSuccessAuthorizationResponse().responseStatus.toString());
			postponeAuthorization();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSplashController.onFinishAuth(this);
		mSplashController.hide();
	}

	private void showLoginFormOrAccountList() {
		// Everything runs on the UI thread. An empty account storage opens the first-user form;
		// otherwise the account list is shown with the action bar hidden and the drawers locked.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AccountStorage.isEmpty()) {
					mSplashController.hide();
					NativeAuthForm.addFirstUser();
				}
				else {
					TopmostFragments.show(Bitrix24AccountsFragment.class);
					getSupportActionBar().hide();
					drawerController.lockDrawers();
					mSplashController.hide();
				}
			}
		});
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.addServer : {
				// The same button shows or hides the server field, depending on whether the field
				// is currently gone.
				if(NativeAuthForm.edTxtServer.getVisibility()==View.GONE) NativeAuthForm.showServerField();
				else NativeAuthForm.hideServerField();
			}break;
			
			case R.id.buttonSave : {
				ManualAuthorization.checkDataBeforeExecutingRequest();
			}break;
			
			case R.id.facebook : {
				SocialNetworksAuthorization.startSocialAuth(SocialNetworksAuthorization.FACEBOOK);
			}break;
			
			case R.id.vkontakte : {
				SocialNetworksAuthorization.startSocialAuth(SocialNetworksAuthorization.VKONTAKTE);
			}break;
			
			case R.id.google : {
				SocialNetworksAuthorization.startSocialAuth(SocialNetworksAuthorization.GOOGLE);
			}break;
			
			// The twitter and liveid buttons are accepted but do nothing.
			case R.id.twitter : {
				
			}break;
			
			case R.id.liveid : {
				
			}break;
			
			case R.id.buttonSignup : {
				// Opens the registration URL from the resources in an external viewer.
				Intent openBrowser=new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.registration_url)));
				startActivity(openBrowser);
			}break;
		}
	}
	
	@Override
	public void onDialogPositiveClick(Bundle userData) {
		// A null bundle is ignored. The stored origin tag is compared without regard to case, and
		// a tag that matches none of the three does nothing.
		if(userData!=null) {
			if(userData.getString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP).equalsIgnoreCase(CaptchaOtpHelper.BUNDLE_REQUEST_FROM_BITRIX_NETWORK)) {
				SocialNetworksAuthorization.requestProfilesFromNetwork(
					SocialNetworksAuthorization.makeUrlForNetwork(SocialNetworksAuthorization.BITRIX,null),SocialNetworksAuthorization.BITRIX_NAME);
			}
			else if(userData.getString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP).equalsIgnoreCase(CaptchaOtpHelper.BUNDLE_REQUEST_FROM_AUTH_FORM)) {
				ManualAuthorization.performRequest(ManualAuthorization.selectedAccount.serverUrl.toString());
			}
			else if(userData.getString(CaptchaOtpHelper.BUNDLE_REQUEST_CAPTCHA_OTP).equalsIgnoreCase(CaptchaOtpHelper.BUNDLE_REQUEST_FROM_ACCOUNT_LIST)) {
				// The account list request is repeated with the stored password joined directly to
				// the OTP value.
				Bitrix24AccountsFragment.performRequest(Bitrix24AccountsFragment.selectedAccount.password+CaptchaOtpHelper.getOtpValue());
			}
		}
	}
}
