/*
 * Sets up the app's process-wide services and routes lifecycle, key and activity-result events to
 * the web-based UI. onCreate prepares networking, cookies (wiping them and the HTML5 cache when
 * the app version changes), accounts, push registration and a connectivity listener, then treats
 * the launch intent as a possible push notification through onNewIntent and shows the start
 * screen. A pending-authorization flag set by postponeAuthorization is consumed by
 * processPendingAuthorization only while the activity is in front and a network exists; onResume
 * and a connected-state message from the connectivity listener both trigger that check. onResume
 * also wakes threads queued through wakeUpOnResume and notifies web views and registered
 * StateChangeListeners, while onPause pauses timers and notifies the same listeners. The back key
 * is offered to registered KeyInterceptors, newest first, before popups, overlays, drawers and the
 * page stack handle it.
 */
package com.midavel.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.appirater.Appirater;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.DownloadContext;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.CordovaPlugins;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.android.net.NetworkConnectivityListener;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.android.webrtc.HeadsetStateReceiver;
import com.midavel.android.webrtc.WebRtcContext;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppActivity extends DownloadContext {
	
	/**
	 * Authorization progress overlay looked up in onCreate; setProgressVisibility changes its
	 * visibility on the UI thread.
	 */
	public RelativeLayout progressContainer;
	public HeadsetStateReceiver headsetStateReceiver;
	private static final int REQUEST_BARCODE = 0x00;
	
	/**
	 * Kept in registration order; onKeyUp walks the list from the end, so the most recently
	 * registered interceptor is asked first and the first one returning true consumes the key.
	 */
	private final ArrayList<KeyInterceptor> keyEventInterceptors = new ArrayList<KeyInterceptor>();
	private final List<StateChangeListener> stateChangeListeners = new LinkedList<StateChangeListener>();
	private final static String mTAG = "AppActivity";
	/**
	 * Volatile so any thread that reads it, including the authorization callbacks, sees the latest
	 * value written by onCreate, onResume and onPause.
	 */
	private volatile boolean inFront = false;
	public volatile boolean isAlreadyAuthBegun = false;
	/**
	 * Static, so the queue is shared by every instance of this activity; it is guarded by its own
	 * monitor and is drained and cleared on each onResume.
	 */
	private final static LinkedList<Thread> threadsToBeResumed = new LinkedList<Thread>();
	/**
	 * Set by postponeAuthorization; processPendingAuthorization reads and clears it from inside
	 * execute's callback.
	 */
	private final Fn.LockBox<Boolean> hasAuthorizationPending = new Fn.LockBox<Boolean>(false);
	private final NetworkConnectivityListener connectivityListener = new NetworkConnectivityListener();

    @Inject public CordovaPlugins cordovaPlugins;
	@Inject public Pref mPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Execution still continues through the rest of onCreate after the restart is requested.
		if(savedInstanceState != null) { // we don't use it now so to avoid restoring problems we bring app to restart
			Utils.restartTheApp(this);
		}
		
		super.onCreate(savedInstanceState);

		// Only the first activity becomes the shared instance; later code such as the language
		// preference and back-key handling goes through instance rather than this.
		if (instance == null)
			instance = this; // assign as current

		progressContainer = (RelativeLayout)findViewById(R.id.authProgress);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
		if( progressBar != null ){
			// Tints the indeterminate spinner with the configured progress bar colour.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.getIndeterminateDrawable().setColorFilter(getAppConfig().controllerSettings.progressBarColor, PorterDuff.Mode.SRC_ATOP);
				}
			});
		}

		// initialize the headset utility
		headsetStateReceiver = new HeadsetStateReceiver(this);
		headsetStateReceiver.register();

		if(getActivity().getResources().getBoolean(R.bool.useAppRater))
			Appirater.appLaunched(this);

        // initialize NetUtils and set default network resolver
        if (!NetUtils.isInitialized()) {
            NetUtils.init(this);
        }
        // Every URL connection opened through Cordova's resource API is built by
        // NetUtils.setupUrlConnection, which is why NetUtils is initialised just above.
        CordovaResourceApi.setUrlConnectionFactory(new CordovaResourceApi.UrlConnectionFactory() {
			@Override
			public HttpURLConnection open(URL url) throws IOException {
				return NetUtils.setupUrlConnection(url);
			}
		});

		// init cookie mechanism
        CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
        // Created before the version check so stale cookies can be removed from it, and only
        // installed as the default java.net CookieHandler afterwards.
        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy();
		// clear cached data and cookies when the app version changes
		try {
			PackageInfo pi;
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = pi.versionName;

			String previouslySavedVersion = mPref.getLastVersion();
			// A null saved version, as on a first run, or a differing one such as saved "1.2"
			// versus current "1.3" clears the cache and cookies and stores "1.3"; "1.3" against
			// "1.3", in any letter case, leaves both intact.
			if (previouslySavedVersion == null || !previouslySavedVersion.equalsIgnoreCase(currentVersion)) {
				Html5_ApplicationCache.clearAll(this);
				coreCookieManager.removeAllCookies();
                mPref.setLastVersion(currentVersion);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, nothing is cleared and the saved version stays
            // unchanged, but the cookie handler is still installed below.
            e.printStackTrace();
        }
        CookieHandler.setDefault(coreCookieManager);

        // Must run before onNewIntent, which looks up stored accounts.
        AccountStorage.init(this);

		// Initialize WebRTC subsystem
		WebRtcContext.initialize(this);

		// The launch intent takes the same path as later intents, so a notification that started
		// the app is handled here.
		onNewIntent(getIntent());

		// set force portrait for phones
		if (!getResources().getBoolean(R.bool.enableLandscapeForSmartphones) && !displayInfo.isLarge() && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Phones (displays that are not large) are forced to portrait unless the resource flag
			// allows landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setBitrixMobileLanguagePreference();
		
		if(getResources().getBoolean(R.bool.useNotifications)){

            // GoogleCloudMessaging
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);

            // Make sure the manifest was properly set.
            GCMRegistrar.checkManifest(this);

            // Get GCM registration id
            String regId = GCMRegistrar.getRegistrationId(this);

            final String sender_id = getResources().getString(R.string.sender_id);

            // Check if regid already presents
            if (regId.equals("")) {
                // Register with GCM
                GCMRegistrar.register(this, sender_id);

                regId = GCMRegistrar.getRegistrationId(this);
            }
            // GCM registration completes asynchronously, so the re-read after register may still
            // be empty; the token is saved only when a non-empty id is available.
            if (regId != null && regId.length() > 0) {
                mPref.setGoogleToken(regId);
            }
		}

        // initialize url recognizing
        UrlRecognizer.init(mPref);

        // checks for connection and changing events
        connectivityListener.startListening(this);
        // Registered for message code 0; only such a message arriving while the state is CONNECTED
        // retries a postponed authorization.
        connectivityListener.registerHandler( new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if( msg.what == 0 ){
                    if( connectivityListener.getState() == NetworkConnectivityListener.State.CONNECTED ){
                        processPendingAuthorization();
                    }
                }
            }}, 0);

		// Marked in front before the start screen appears, so a pending authorization can proceed
		// from here on.
		inFront = true;
		showStartFragment();
	}

	// call on application start
	private void setBitrixMobileLanguagePreference(){
		String bitrixMobileLanguage = null;
		try {
			String systemLanguage = Locale.getDefault().getLanguage();
			bitrixMobileLanguage = Utils.languageCodeFromAndroidToBitrixMobile(systemLanguage);
		} catch (IllegalArgumentException e) {
			Log.w(getClass().getSimpleName(), e.getMessage());
			bitrixMobileLanguage = "en";
		} finally {
			instance.mPref.setBitrixMobileLanguage(bitrixMobileLanguage);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
 	    // Returning true from any interceptor stops all further handling of the key.
 	    for (int i = keyEventInterceptors.size() - 1; i >= 0 ; i--)
		    if (keyEventInterceptors.get(i).interceptKey(keyCode, event))
		        return true;

        // Only the first showing popup among the top fragments is dismissed per key press, and the
        // method then returns false.
        ArrayList<Fragment> fragmentsOnTop = drawerController.getFragments().getForType(Fragments.ItemType.TOP);
        if (fragmentsOnTop != null && fragmentsOnTop.size() > 0) {
            for (Fragment item : fragmentsOnTop) {
                ButtonPopupFragment popup = (ButtonPopupFragment) item;
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    return false;
                }
            }
        }

	    // While an operation-progress overlay is showing, every key is swallowed.
	    if(TopmostFragments.isShowing(OperationProgressFragment.class))
	        return true;

	    if(mGalleryController.isShowing())
	    {
	    	mGalleryController.hide();
	    	return true;
	    }

        // For the back key, an open drawer closes first; the accounts overlay is hidden only when
        // the user is authorized and the current account still exists, restoring the action bar
        // and drawers; the web overlay is hidden when the accounts overlay sits beneath it or some
        // account is stored.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(instance.drawerController.isOpenLeft() || instance.drawerController.isOpenRight()) {
                instance.drawerController.closeSliders();
                return true;
            } else if(TopmostFragments.isShowing(Bitrix24AccountsFragment.class) && mPref.getAuthStatus() && !AccountStorage.currentAccountWasDeleted()) {
                TopmostFragments.hide(Bitrix24AccountsFragment.class);
                instance.getSupportActionBar().show();
                instance.drawerController.unlockDrawers();
                return true;
            } else if(TopmostFragments.isShowing(WebViewFragment.class) && (TopmostFragments.isShowing(Bitrix24AccountsFragment.class) || !AccountStorage.isEmpty())) {
                TopmostFragments.hide(WebViewFragment.class);
                return true;
            }
        }

		if(KeyEvent.KEYCODE_BACK == keyCode) {
            if (getNavigator().getCurrentPage() instanceof WebViewFragment) {
				WebViewFragment currentWebFragment = (WebViewFragment) getNavigator().getCurrentPage();
				// An open context menu on the current web page is closed instead of navigating
				// back.
				if (currentWebFragment != null && currentWebFragment.getContextMenu() != null && currentWebFragment.getContextMenu().isShow()) {
					currentWebFragment.getContextMenu().hide();
					return false;
				}
			}
			// With pages A, B, C and C current, C and anything after it are removed; on the first
			// page the task moves to the background instead of finishing the activity.
			if( getNavigator().getPageCount() >= 1 && getNavigator().getCurrentPage() != getNavigator().getFirstPage()) {
				getNavigator().removeCurrentAndSubsequentPages();
			} else {
                moveTaskToBack(true);
            }

			return true;
		}
		
		return false;
	}

	/**
	 * Implementations return true to consume the key; see registerKeyEventInterceptor for
	 * ordering.
	 */
	public interface KeyInterceptor {
		boolean interceptKey(int keyCode, KeyEvent keyEvent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if ( requestCode == 49374 ) {
			// Defaults report a cancelled scan with empty format and text; only a successful
			// result with a pending callback and web view replaces them.
			int canceled = 1;
			String format = "";
			String result = "";
			if ( resultCode == RESULT_OK && BitrixMobile.barCodeCallback.length() > 0 && BitrixMobile.barcodeWebview != null) {
				canceled = 0;
				format = data.getStringExtra("SCAN_RESULT_FORMAT");
				result = data.getStringExtra("SCAN_RESULT");
			}
			
			WebViewFragment webFragment = getNavigator().findWebFragment(BitrixMobile.barcodeWebview);
			// The callback runs on cancel too; format and text are JSON-quoted, producing for
			// example {format: "QR_CODE", text: "abc", canceled: '0'}.
			webFragment.executeCallback(BitrixMobile.barCodeCallback, String.format("{format: %s, text: %s, canceled: '%s'}", JSONObject.quote(String.valueOf(format)), JSONObject.quote(String.valueOf(result)), canceled));
		} else if ( requestCode == 48350 ) {
			if ( resultCode == RESULT_OK ) {
				String resultText = data.getStringExtra("SCAN_RESULT");
				// The scanned text is trimmed, turned into a URL and used to download the app map
				// settings.
				if ( !resultText.isEmpty() ) {
					BitrixMobileAuthForm.AppMapJson downloadServerSettings = new BitrixMobileAuthForm.AppMapJson();
					downloadServerSettings.execute(Utils.makeValidUrl(resultText.trim()));
				}
			}
		} else if (mActivityResultCallback != null) {
			try {
				mActivityResultCallback.onActivityResult(requestCode, resultCode, data);
			} catch(Exception e) {
				Toast.makeText(this, R.string.error_on_upload_image, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		try {
			Bundle extras = intent.getExtras();
			// Intents without push message parameters return here untouched.
			String messageParams = extras != null ? extras.getString(GCMBitrixIntentService.BUNDLE_KEY_MESSAGE_PARAMS) : null;
			if (messageParams == null)
				return;
			final JSONObject notificationData = new JSONObject(messageParams);
			final boolean appWasRunning = extras.getBoolean(GCMBitrixIntentService.BUNDLE_KEY_APP_WAS_RUNNING);
			final Fn.VoidProcedure addPushNotification = new Fn.VoidProcedure() {
				@Override
				public void call() {
					PushNotifications.put(notificationData, !appWasRunning);
				}
			};
			final UserAccount accountFromIntent;
			// The "target" field names an account by its push-notification id.
			String notificationAccountId = notificationData.optString("target", null);
			if (notificationAccountId != null)
				accountFromIntent = AccountStorage.findByPushNotificationId(notificationAccountId);
			else
				accountFromIntent = null;
			final UserAccount currentAccount = AccountStorage.fromPreferences();
			// A switch is needed only when the target matches a stored account and the app was not
			// running; the page loads directly only when the target equals the current account.
			final boolean needSwitchAccounts = accountFromIntent != null && !appWasRunning;
			final boolean shouldLoadThePage = accountFromIntent != null && currentAccount != null && accountFromIntent.equals(currentAccount);
			// The notification is queued here whenever its page will not be opened directly in the
			// current account: no target, or a target other than the current account, switched to
			// when the app was not running. A target that matches no stored account also lands here, without any
			// request.
			if (notificationAccountId == null || !shouldLoadThePage) {
				addPushNotification.call();
				if (needSwitchAccounts) {
					// we must login to the other bitrix24 account
					Authorization.saveData(accountFromIntent, "", Authorization.newFakeSuccessAuthorizationResponse());
				}
			}
			// Target equal to the current account: the notification is queued once, with no
			// request. Target is another account while the app runs: queued, then a checkout
			// request whose success saves that account's data and restarts the app. App not
			// running: queued, fake-success data saved for the switch, then the same request
			// without restart.
			if (accountFromIntent != null) {
				if (shouldLoadThePage) {
					addPushNotification.call();
				} else {
					final String checkoutUrlPath = Utils.getCheckoutUrlPath();
					URL checkoutUrl = Utils.appendUrlPath(accountFromIntent.serverUrl, checkoutUrlPath);
					// Uses Cookie.IGNORE, unlike the Cookie.USE mode of the postponed
					// re-authorization.
					Authorization.asyncRequest(checkoutUrl,
							accountFromIntent.login, accountFromIntent.password, Authorization.Cookie.IGNORE,
							new Fn.VoidUnary<Authorization.Response>() {
								@Override
								public void apply(Authorization.Response r) {
									if (r.responseStatus == RequestState.Success) {
										Authorization.saveData(accountFromIntent, checkoutUrlPath, r);
										// We need to explicitly reset state of java-script application,
										// because authorization cookies have changed.
										if (appWasRunning)
											Utils.restartTheApp(AppActivity.this);
									}
								}
							});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isInFront() {
		return inFront;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        inFront = false;

        if (drawerController != null) {
            if (drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null) {
                drawerController.getLeft().getWeb().pauseTimers();
            }
        }

        for (StateChangeListener listener : stateChangeListeners)
            listener.onPause();
	}

	@Override
	protected void onResume() {
        super.onResume();

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted once the user returns.
		notificationManager.cancelAll();
        inFront = true;

		if (drawerController != null) {
			if (drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null) {
				drawerController.getLeft().getWeb().resumeTimers();

			}
		}

        CookieSyncManager.getInstance().stopSync();

        // Each thread must be notified while holding its own monitor; the queue is then cleared,
        // so a registration wakes its thread once.
        synchronized (threadsToBeResumed) {
            for (Thread thread : threadsToBeResumed) {
                synchronized (thread) {
                    thread.notify();
                }
            }
            threadsToBeResumed.clear();
        }

		// The mobile plugin is pointed at the left drawer's web view before the became-active
		// event is sent.
		BitrixMobile bitrixMobileInstance = cordovaPlugins.getBitrixMobile();
        WebViewFragment webViewFragment = drawerController.getLeft();
        if (webViewFragment != null && bitrixMobileInstance != null) {
            bitrixMobileInstance.webView = webViewFragment.getWeb();
            try {
                bitrixMobileInstance.convertToBXEvent(true, "UIApplicationDidBecomeActiveNotification");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		
		PushNotifications.processImmediate();

        // fire the cordova resume event in every web fragment
        for (ArrayList<Fragment> fragments : drawerController.getFragments().get().values()) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof WebViewFragment) {
                    WebViewFragment webFragment = (WebViewFragment) fragment;
                    if (webFragment.getWeb() != null && webFragment.getWeb().pluginManager != null) {
                        webFragment.getWeb().loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume mEventStartApp from native');};");
				        webFragment.getWeb().pluginManager.onResume(true);
			        }
                }
            }
        }

		// Retries a postponed authorization now that the activity is in front.
		processPendingAuthorization();

		for (StateChangeListener listener : stateChangeListeners)
			listener.onResume();

	}
	
	@Override
	public void onDestroy() {
		LOG.d(mTAG, "onDestroy()");
		super.onDestroy();

        // Only the first left-side web fragment receives the Cordova destroy event, a blank page
        // and plugin-manager teardown.
        ArrayList<Fragment> fragmentsOnLeft = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);
        if (fragmentsOnLeft != null && fragmentsOnLeft.size() > 0) {
            WebViewFragment webFragment = ((WebViewFragment) fragmentsOnLeft.get(0));
            WebView appView = webFragment.getWeb();
            if (appView != null) {
                appView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy mEventStartApp from native');};");
                appView.loadUrl("about:blank");
                if (appView.pluginManager != null) {
                    appView.pluginManager.onDestroy();
                }
            }
        }

		// Shut down the WebRTC subsystem
		WebRtcContext.terminate();

	}
	
	/**
	 * True whenever an active network exists, without checking whether it is connected.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}

	/**
	 * Resets action bar initialisation and the page stack, shows the splash, then applies the site
	 * map's settings.
	 */
	public void startApp(SiteMap siteMap){
		this.siteMap = siteMap;
		mActionBarController.setAlreadyInit(false);
		getNavigator().clear();
		mSplashController.show();
		resolveGetSettings(siteMap.getHash(), siteMap.getSettings());
	}

	/**
	 * With themes enabled and a non-empty hash and settings, a new hash is stored and the
	 * HTTP-cached content for the resolved settings URL copied into preferences, while an
	 * unchanged hash reuses the stored settings; every other case, and unparsable content, loads
	 * an empty JSONObject, so load never gets null.
	 */
	public void resolveGetSettings(final String hash, final String settings){
		JSONObject data = null;

		if( getResources().getBoolean(R.bool.useThemes) && hash != null && !hash.isEmpty() && settings != null && !settings.isEmpty()){

			if( mPref.getLastServerHash() == null || !mPref.getLastServerHash().equalsIgnoreCase(hash) ){
				mPref.setLastServerHash(hash);

				String requestPath = null;
				if( !settings.isEmpty() ) {
                    requestPath = UrlRecognizer.getFinalURL(settings);
                }

				String appMapJson = null;

				if( hash.isEmpty() ) {
					mPref.setLastServerSettings("");
				} else if (requestPath != null && !requestPath.isEmpty()) {
					// Read only from the HTTP storage; whatever it returns, possibly null, is
					// saved.
					appMapJson = CacheManager.getHttpStorage().get(requestPath, String.class);
					mPref.setLastServerSettings(appMapJson);
				}
			}

			String settingsContent = mPref.getLastServerSettings();
			if( settingsContent != null && !settingsContent.isEmpty() ){
				try {
					data = new JSONObject(settingsContent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if( data == null) {
            data = new JSONObject();
        }

		mAppConfigHelper.load(data, null);
	}

	/**
	 * Shows the splash over an empty page stack and hides the action bar if one exists.
	 */
	public void showStartFragment(){
		mSplashController.show();
		getNavigator().clear();

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
	}

    /**
     * The given thread is notified on the next onResume of any instance; it must be non-null and
     * should wait on its own monitor.
     */
    public static void wakeUpOnResume(Thread thread) {
        Utils.assertNotNull(thread, "thread");
        synchronized (threadsToBeResumed) {
            threadsToBeResumed.add(thread);
        }
    }

    /**
     * Only sets the flag; nothing is sent until processPendingAuthorization sees the activity in
     * front with a network.
     */
    protected void postponeAuthorization() {
        // We cannot start authorization immediately,
        // because either we are not in front, or network is not available
        // at this moment. We must do it when we are in front and network is available
        hasAuthorizationPending.put(true);
    }

    private void processPendingAuthorization() {
        hasAuthorizationPending.execute(new Fn.VoidUnary<Fn.LockBox<Boolean>>() {
            @Override
            public void apply(Fn.LockBox<Boolean> arg) {
                if(hasAuthorizationPending.get() && isInFront() && isNetworkAvailable()) {
                    // The flag is cleared before the request, so a second trigger cannot send
                    // another; if the activity is not in front or offline it stays set for the
                    // next trigger.
                    hasAuthorizationPending.put(false);
                    final UserAccount lastUsedAccount = AccountStorage.fromPreferences();
                    final URL checkoutUrl = Utils.appendUrlPath(lastUsedAccount.serverUrl, Utils.getCheckoutUrlPath());

                    Authorization.asyncRequest(checkoutUrl, lastUsedAccount.login,
                            lastUsedAccount.password, Authorization.Cookie.USE, new Fn.VoidUnary<Authorization.Response>() {
                                @Override
                                public void apply(Authorization.Response r) {
                                    // On success while in front, the left drawer's web view
                                    // receives an onEnterOnline custom event.
                                    if (r.responseStatus == RequestState.Success && isInFront()) {
                                        try {
                                            if (isInFront()) {
                                                BitrixMobile bitrixMobile = instance.mCordovaPlugins.getBitrixMobile();
                                                bitrixMobile.webView = instance.drawerController.getLeft().getWeb();
                                                JSONArray data = new JSONArray("[{ eventName: onEnterOnline }]");
                                                bitrixMobile.onCustomEvent(data);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            }
        });
	}

    public void registerKeyEventInterceptor(KeyInterceptor interceptor) {
        // Removing first moves an existing interceptor to the end, making it newest without
        // duplicating it.
        keyEventInterceptors.remove(interceptor);
        keyEventInterceptors.add(interceptor);
    }

    public void unregisterKeyEventInterceptor(KeyInterceptor interceptor) {
        keyEventInterceptors.remove(interceptor);
    }

    public void registerStateListener(StateChangeListener listener) {
        // Same remove-then-add rule: listeners are notified in registration order with no
        // duplicates.
        stateChangeListeners.remove(listener);
        stateChangeListeners.add(listener);
    }

    public void unregisterStateListener(StateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

	public void setProgressVisibility(final int visibility) {
		// Posted to the UI thread, so callers may use any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressContainer.setVisibility(visibility);
			}
		});
	}

    /**
     * Called after the activity's own pause or resume work, in registration order.
     */
    public interface StateChangeListener {

		void onPause();

		void onResume();

    }

	public void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard of whatever window the given view is attached to.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
