/*
 * Hosts one web page as a fragment. onCreateView builds the view tree (loading overlays, a
 * pull-to-refresh wrapper, an options panel and a sliding panel) and creates the WebView;
 * onViewCreated then configures that view and loads the URL kept in the arguments bundle. Native
 * code and page script talk both ways: JavaScript interfaces are registered on the view, while
 * executeCallback and executeJsEventHandler send script back with evaluateJavascript on KitKat and
 * later and with sendJavascript before that. Most UI changes are posted to the UI thread through
 * the shared AppActivity.instance. The configuration observer registered in onCreateView is
 * removed again in onDestroy.
 */
package com.midavel.android.web;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.BitrixMobileAccounts;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSKeyboard;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.fragments.NativeInput;
import com.midavel.android.fragments.PageAssociatedButtonSet;
import com.midavel.android.fragments.WebStartFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.graphics.BackgroundDrawable;
import com.midavel.android.navigation.WebViewPage;
import com.midavel.android.net.DownloadAppMapJson;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.sliding_panel.TouchTrackingLayout;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.DatePicker;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.google.common.eventbus.Subscribe;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.net.URL;

import org.apache.cordova.Config;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;

/**
 * Most view fields stay null until onCreateView runs. showProgress, showPopupLoader,
 * getBottomPanelVisibility, onConfigurationChanged and the lifecycle hooks use them without a null
 * check, so these may only be called once the view exists.
 */
@SuppressWarnings("deprecation")
public class WebViewFragment extends RoboFragment implements WebViewPage, AppConfig.ConfigurationObserver, WebStartFragment {
	
	/**
	 * Key of the page URL in the arguments bundle. The two-argument constructor writes it, and
	 * getUrl and onViewCreated read it; onViewCreated throws if it is absent.
	 */
	public static final String ARGUMENT_PAGE_URL = "page";
	
	/**
	 * Created in onCreateView and configured in onViewCreated. The same instance is also handed to
	 * the refresh wrapper and to the activity's drawer layout.
	 */
	protected WebView webView;
	private SwipeRefreshWebView refresh;
	private ViewGroup mProgressContainer;
	private ViewGroup mPopupProgressContainer;
	private ViewGroup mPopupProgressShape;
	private ViewGroup mPopupProgressBack;
	private TextView mPopupProgressText;
	private ProgressBar mProgress;
	private ProgressBar progressLoader;
    private CordovaChromeClient mCordovaChromeClient;
    /**
     * Set to true when a pull-to-refresh starts, either in the RELOAD branch or in PullGetData.
     * Within this class only setPullRunning sets it back.
     */
    private boolean mIsPullRunning;
    private NativeInput mInput;
	private WebViewClient mWebViewClient;
	private boolean mEnableScroll;
	private ContextMenu mContextMenu;
	/**
	 * Script callback name stored by setPullSettings. PullGetData reads it and, when it is
	 * non-empty, calls it instead of reloading the page.
	 */
	public String mJsCallBack; 
	private DatePicker mDatePicker;
	private LinearLayout bottomPanel;
	private boolean bx24ModernStyle;
	public boolean isLoadSuccess;
	protected onLoadFinishListener mOnLoadFinishListener;

	/**
	 * Внешний вид
	 */
	private boolean mIsModal;

	private Bitmap mTitleIcon = null;
	/**
	 * Empty-string defaults. onCreateView overwrites mTitle and mDescription from the arguments
	 * and turns a missing entry back into an empty string.
	 */
	private String mTitle = "";
	private String titlebarGravity = "left";
	private String mDescription = "";
	private String mTitleCallback = "";
	private String mData = "";
	/**
	 * The button that setBottomPanelButton last placed in bottomPanel. The previous button is
	 * detached first, so at most one button added through that method stays attached.
	 */
	View bottomPanelButton;
	/**
	 * Edge flag for the layout listener in setEnableCaptureKeyboard. With it, show and hide events
	 * fire once per transition rather than on every layout pass.
	 */
	private boolean isSoftKeyboardVisible = false;
	private SlidingPanel mSlidingPanel = null;
	/**
	 * Root view from the latest onCreateView. updateWebViewBackground finds the web view container
	 * through it and does nothing while it is null.
	 */
	private View lastCreatedView = null;
	private ActionSheetManager actionSheetManager = null;
	private final PageAssociatedButtonSet associatedButtonSet = new PageAssociatedButtonSet();
	private boolean isUnique;
	private boolean isClosableOnNewPage;
	/**
	 * Fixed at construction. Much of the class uses AppActivity.instance directly instead of this
	 * field.
	 */
	private final AppActivity activity;

	/**
	 * Back compat for reflectively instantiating fragments
	 */
	public WebViewFragment() {
		// Leaves the arguments unset, so onCreateView and onViewCreated throw unless the system
		// supplies a bundle that holds the page URL.
		activity = AppActivity.instance;
	}

	public WebViewFragment(String url, AppActivity activity) {
		this.activity = activity;

        // A null URL is rejected before the bundle is created, so getUrl is non-null for fragments
        // built this way. The bundle must exist before setUrl, which writes into it.
        if (url == null)
            throw new IllegalArgumentException("url");

        setArguments(new Bundle());
        setUrl(url);
    }
	
	/**
	 * Returns the URL the fragment was opened with, not the URL the web view shows after later
	 * navigation. Throws if no arguments bundle was set.
	 */
	public String getUrl() {
		return getArguments().getString(ARGUMENT_PAGE_URL);
	}
	
	private void setUrl(String url) {
        getArguments().putString(ARGUMENT_PAGE_URL, url);
	}

	/**
	 * Recomputes the options panel height from the theme's action bar size, which can differ
	 * between orientations. It then rebuilds the container background, because a landscape image
	 * variant may now apply.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(bottomPanel.getVisibility() == View.VISIBLE) {
			final TypedValue tv = new TypedValue();
			AppActivity.instance.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Example: an attribute of 56dp at a density of 3.0 gives 168 pixels. If the
					// theme does not resolve the attribute, the height stays at a raw 50 pixels.
					int optionsPanelHeight = 50; 
			        if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			        {
			        	optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			        }

			        bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
				}
			});
		}

		updateWebViewBackground();
	}
	
	public boolean isPullRunning() {
		return mIsPullRunning;
	}
	
	public void setPullRunning(boolean isRunning) {
		mIsPullRunning = isRunning;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		// Title and description come from the optional "title" and "description" entries. A
		// missing value becomes an empty string below.
		if (args == null)
			throw new NullPointerException("getArguments()");
		
		mTitle = args.getString("title") ;
		mDescription = args.getString("description");
		
		if (mTitle == null)
			mTitle = "";
		if (mDescription == null)
			mDescription = "";
				
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.webview_fragment, container, false);
		lastCreatedView = view;
		
		mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
		mPopupProgressShape = (ViewGroup) view.findViewById(R.id.popupShape);
		mPopupProgressBack = (ViewGroup) view.findViewById(R.id.popupBack);
		mPopupProgressText = (TextView) view.findViewById(R.id.loadingText);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mPopupProgressContainer = (ViewGroup) view.findViewById(R.id.popupProgressContainer);
		mInput = new NativeInput((LinearLayout) view.findViewById(R.id.nativeInput));
		bottomPanel = (LinearLayout) view.findViewById(R.id.optionsPanel);
		progressLoader = (ProgressBar) view.findViewById(R.id.progressLoader);

		// The colour is read once here and applied on the UI thread. showProgress reads it again
		// each time it runs.
		final int progressBarColor = activity.getAppConfig().controllerSettings.progressBarColor;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
				}
				if (progressLoader != null) {
					progressLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				}
			}
		});

		refresh = (SwipeRefreshWebView)view.findViewById(R.id.refresh);
		// Pull-to-refresh stays off until setPullSettings enables it.
		refresh.setEnabled(false);
		// The arrow colour setting is a comma-separated list, and each trimmed entry goes through
		// Color.parseColor. Example: " #FF0000, #00FF00" gives two colours. A malformed entry
		// throws IllegalArgumentException while the view is being built.
		String arrayColors[] = AppActivity.instance.getAppConfig().pullDown.arrowColor.split(",");
        int resultArrayColors[] = new int[arrayColors.length];
        for (int i = 0; i < arrayColors.length; i++) {
            int currentColor = Color.parseColor(arrayColors[i].trim());
            resultArrayColors[i] = currentColor;
        }
		refresh.setColorSchemeColors(resultArrayColors);
		WebView contentWebView = new WebView(AppActivity.instance);

		// Registration comes first so that later config changes reach onAppConfigChanged; the
		// direct call then applies the current loading background. onDestroy unregisters the
		// observer.
		AppActivity.instance.getAppConfig().registerConfigurationObserver(this);
		onAppConfigChanged();
		
		// lastCreatedView was just set to view, so this is the container from the freshly inflated
		// tree.
		TouchTrackingLayout webViewContainer = (TouchTrackingLayout) lastCreatedView.findViewById(R.id.webviewContainer);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		        FrameLayout.LayoutParams.MATCH_PARENT);
		contentWebView.setLayoutParams(params);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentWebView.setAlpha(5.0f);
		}
        contentWebView.setAlwaysDrawnWithCacheEnabled(true);
		contentWebView.setVisibility(View.VISIBLE);
		webViewContainer.addView(contentWebView);

		// The sliding panel gets the refresh wrapper and the container. The page-start listener in
		// onViewCreated hides and clears it each time a page starts loading.
		mSlidingPanel = new SlidingPanel(activity,this, refresh, webViewContainer);
		mSlidingPanel.attachTo(view);

        contentWebView.getSettings().setDatabaseEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
		contentWebView.setHorizontalScrollBarEnabled(false);
		contentWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		contentWebView.setPageCacheChecker(Html5_ApplicationCache.INSTANCE);

		// The field is assigned only after the settings above, so getWeb returns null until this
		// point.
		webView = contentWebView;

		actionSheetManager = new ActionSheetManager(AppActivity.instance);

		// The drawer layout keeps whichever WebView was passed to it last, so it follows the most
		// recently created fragment view.
		refresh.setWebView(webView);

		AppActivity.instance.getDrawerLayout().setWebView(webView);

		return view;
	}
	
	
	/**
	 * The clients and JavaScript interfaces must be in place before loadUrl, because interfaces
	 * added with addJavascriptInterface only reach pages loaded after the call.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		Bundle args = getArguments();
		if (args == null)
			throw new NullPointerException("getArguments()");
		
		// A missing URL is a hard error, so a fragment recreated without its arguments fails here
		// instead of showing an empty page.
		String pageUrl = args.getString(ARGUMENT_PAGE_URL, null);
		if (pageUrl == null)
			throw new NullPointerException("page.getUrl()");
		
		refresh.setSoundEffectsEnabled(true);

		webView.setParentFragment(this);
		
		// включаем поддержку современного viewport
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// включаем максимальный приоритет отрисовки, для ускорения
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	
		// mkdirs on a directory that already exists just returns false. The path is then handed to
		// the HTML5 application cache.
		File cacheDirectory = getActivity().getCacheDir();
		cacheDirectory.mkdirs();
	
		webView.getSettings().setAppCachePath(cacheDirectory.getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setAppCacheEnabled(true);

		// Starts as black with alpha 1 of 255, nearly transparent, so the container background
		// shows through. A configured main colour replaces it unless that colour equals
		// Color.BLACK, in which case the near-transparent value stays.
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		final int bgColor = AppActivity.instance.getAppConfig().controllerSettings.mainBackground.color;

		if (bgColor != Color.BLACK) {
			webView.setBackgroundColor(bgColor);
		}
		
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// The third argument is the optional "isregister" boolean from the arguments, false when
		// it is absent.
		mWebViewClient = new WebViewClient(AppActivity.instance, this,args.getBoolean("isregister",false));
		mWebViewClient.setOnPageStartListener(new WebViewClient.OnPageStartListener() {
			@Override
			public void onPageStarted(String url) {
				mSlidingPanel.hide();
				mSlidingPanel.clear();
			}
		});
	
		mCordovaChromeClient = new CordovaChromeClient(AppActivity.instance,this);
		// Cordova's two-phase init: without it the first load puts Cordova's own clients in place of these
		if (!Config.isInitialized()) Config.init(getActivity());
		webView.init(AppActivity.instance, mWebViewClient, mCordovaChromeClient, Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
	
		// Page script reaches these objects under the names given here, so renaming a name breaks
		// any page that calls it. The page-content object receives this fragment before it is
		// registered.
		webView.addJavascriptInterface(new JSInterface(getActivity()), "Bitrix24Android");
		JSPageContent pageContent = new JSPageContent();
		pageContent.setFragment(this);
		webView.addJavascriptInterface(pageContent,"BitrixPageContent");
		webView.addJavascriptInterface(new JSKeyboard(getActivity()), "BitrixKeyboard");
		webView.loadUrl(pageUrl);
	}
	
	/**
	 * Passes the pause and resume lifecycle on to the WebView; both hooks assume the view exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		webView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		webView.onResume();
	}
	
	/**
	 * Disposes the action sheet manager and unregisters the config observer first. If a plugin
	 * manager exists, its plugins are cleared and destroyed. Last, a script fires the page's
	 * Cordova destroy channel inside try/catch, so on a page without Cordova it only logs to the
	 * console.
	 */
	@Override
	public void onDestroy() {
		actionSheetManager.dispose();

		AppActivity.instance.getAppConfig().unregisterConfigurationObserver(this);

		if (webView != null) {
	        if (webView.pluginManager != null) {
	            webView.pluginManager.clearPluginObjects();
	            webView.pluginManager.onDestroy();
	        }

			webView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
	        webView.setFocusable(true);
			webView.removeAllViews();
		}

		super.onDestroy();
	}
	
	/**
	 * Walks the tree depth-first. It detaches each background drawable's callback, then empties
	 * each group once its children are done. AdapterView subclasses throw
	 * UnsupportedOperationException from removeAllViews; that is caught so the walk goes on.
	 */
	@SuppressWarnings("deprecation")
	private void unbindDrawables(View view) {
		if (view != null)
		{
		    if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        try{
		        	((ViewGroup) view).removeAllViews();
		        }catch(UnsupportedOperationException e){}
		    }
		}
	}

	/**
	 * Runs before super so that getView still returns the tree.
	 */
	@Override
	public void onDestroyView() {
		unbindDrawables(getView());
		super.onDestroyView();
	}

	public WebView getWeb(){
		return webView;
	}
	
	public SwipeRefreshLayout getPull(){
		return refresh;
	}
	
	public void setDatePicker(DatePicker datePicker){ this.mDatePicker = datePicker;}
	
	public DatePicker getDatePicker(){ return mDatePicker; }

	/**
	 * Builds window.app.CallBackExecute(name, params). The name is JSON-quoted, while jsonParams
	 * is inserted raw and must already be valid JSON; null becomes {}. Example: "done" with null
	 * gives window.app.CallBackExecute("done",{});. On KitKat and later the call is posted to the
	 * UI thread, where evaluateJavascript must run.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void executeCallback(String callBack, String jsonParams){
		final String jsCall = String.format("window.app.CallBackExecute(%s,%s);", JSONObject.quote(callBack), jsonParams == null?"{}":jsonParams);
		if(webView != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {				// 19
				final String finalJsCode = "javascript:" + jsCall;
				activity.runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void run() {
						webView.evaluateJavascript(finalJsCode, null);
					}
				});
			}
			else webView.sendJavascript(jsCall);
		}
	}
	
	/**
	 * Everything runs on the UI thread. With enable true, the callback name is stored and a new
	 * listener replaces any earlier one. With false, only the gesture is disabled, and the stored
	 * callback stays. reload must be non-null whenever a refresh fires.
	 */
	public void setPullSettings(final boolean enable, final String text, final String colorStyle, final String showArrow, final String jsCallBack, final String reload){
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				if(refresh != null){
					if(enable==true){
						mJsCallBack = jsCallBack;
						refresh.setEnabled(true);
						refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								 // "RELOAD" in any letter case reloads after a 1.5 second delay,
								 // and connectivity is checked only when the delay ends. Any other
								 // value runs PullGetData.
								 if (reload.equalsIgnoreCase("RELOAD")) {
									mIsPullRunning = true;
									// This listener runs on the UI thread, so the new Handler
									// binds to the main looper.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!AppActivity.instance.isNetworkAvailable()) {
												Toast.makeText(AppActivity.instance, getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
												refresh.setRefreshing(false);
											}else {
												if (webView != null) {
													// Reloads the web view's current URL rather than
													// getUrl, so the page the user navigated to is the
													// one refreshed.
													webView.loadUrl(webView.getUrl());
												}
												if (refresh != null) {
													refresh.setRefreshing(false);
												}
											}
										}
									}, 1500);
								 }else{
									 refresh.setRefreshing(true);
									 new PullGetData().execute();
								 }	
							}
						});
					} else {
						refresh.setEnabled(false);
					}
				}
			}
		});
	}
	
	@Override
	public ContextMenu getContextMenu(){
		return mContextMenu;
	}
	
	public void setContextMenu(ContextMenu contextMenu){
		this.mContextMenu = contextMenu;
	}
	
	public void showPopupLoader(String text) {
		// A null or empty text falls back to the localized loading string. Nothing happens while
		// the popup is already visible, so a second call neither restarts the animation nor
		// changes the text.
		final String loaderText = (text != null && text.length() > 0) ? text : AppActivity.instance.getString(R.string.loading_webview);
		if (mPopupProgressContainer.getVisibility() == View.GONE) {

            AppActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
					progressLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					if (mPopupProgressContainer != null) {
						// Grows the shape from zero to its current scale while it fades in. The
						// set's 600 ms duration applies to all three animators, each with an
						// exponential ease-out.
						AnimatorSet animation = new AnimatorSet();
						animation.setDuration(600);
						animation.playTogether(
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "scaleX", 0, mPopupProgressShape.getScaleX())),
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "scaleY", 0, mPopupProgressShape.getScaleY())),
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 0, 1))
						);
						mPopupProgressContainer.setVisibility(View.VISIBLE);
						mPopupProgressText.setText(loaderText);
						animation.start();
					}
				}
			});
		}
	}
	
	/**
	 * Fades the shape out and sets the container to GONE only when the animation ends. Until then
	 * showPopupLoader still sees it as VISIBLE and returns without effect. A detached fragment,
	 * where getActivity is null, is skipped.
	 */
	public void hidePopupLoader() {
		if (mPopupProgressContainer.getVisibility() == View.VISIBLE) {

			AppActivity.instance.runOnUiThread(new Runnable() {
				public void run() {

					FragmentActivity activity = getActivity();
					if (activity != null) {
						if (mPopupProgressContainer != null) {
							AnimatorSet animation = new AnimatorSet();
							animation.setDuration(600);
							animation.playTogether(
									Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 1, 0))
							);

							animation.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {

								}

								@Override
								public void onAnimationEnd(Animator animator) {
									mPopupProgressContainer.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animator) {

								}

								@Override
								public void onAnimationRepeat(Animator animator) {

								}
							});
							animation.start();
						}
						if (refresh != null)
							refresh.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	
	/**
	 * Shows the full loading overlay and hides the pull-to-refresh wrapper. The check runs on the
	 * calling thread, and the changes are posted to the UI thread.
	 */
	public void showProgress() {
		if (mProgressContainer.getVisibility() == View.GONE) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					mProgress.getIndeterminateDrawable().setColorFilter(activity.getAppConfig().controllerSettings.progressBarColor, PorterDuff.Mode.SRC_ATOP);
					if (mProgressContainer != null)
						mProgressContainer.setVisibility(View.VISIBLE);
					if (refresh != null)
						refresh.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The wrapper becomes visible at once, while the overlay plays loading_screen_out. The
	 * container turns GONE only in onAnimationEnd, so until then showProgress treats it as visible
	 * and does nothing.
	 */
	public void hideProgress() {
		if (mProgressContainer.getVisibility() == View.VISIBLE) {

			AppActivity.instance.runOnUiThread(new Runnable() {
				public void run() {

					FragmentActivity activity = getActivity();
					if (activity != null) {
						if (mProgressContainer != null) {
							Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading_screen_out);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mProgressContainer.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});
							mProgressContainer.startAnimation(animation);
						}
						if (refresh != null)
							refresh.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Returns a View visibility constant. bottomPanel is used without a check, so the view must
	 * already exist.
	 */
	public int getBottomPanelVisibility() { return bottomPanel.getVisibility(); }
	/**
	 * The toolbar background is built on the calling thread and applied on the UI thread. The
	 * height is the same action-bar computation as in onConfigurationChanged, with 50 pixels as
	 * the fallback. Hiding uses GONE, so the panel gives up its space.
	 */
	public void setBottomPanelVisibility(final boolean visibility) {
		if(bottomPanel != null) {
			final TypedValue tv = new TypedValue();

			final AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig =
					AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;

			final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
					AppActivity.instance.getResources(),
					toolbarBackgroundConfig.color,
					toolbarBackgroundConfig.image,
					toolbarBackgroundConfig.imageLarge);

			AppActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(visibility == true) {
						AndroidCompatibility.setViewBackground(bottomPanel, toolbarBackground);
						int optionsPanelHeight = 50; 
				        if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				        {
				        	optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
				        }
				        bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
						bottomPanel.setVisibility(View.VISIBLE);
					} else {
						bottomPanel.setVisibility(View.GONE);
					}
				}
			});
		}
		
	}

	/**
	 * A null button is ignored. The previous button leaves its parent before the new one is added;
	 * addView throws IllegalStateException for a child that already has a parent, so the new
	 * button must be detached.
	 */
	public void setBottomPanelButton(final View button) {
		if(button != null) {			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(bottomPanelButton != null && bottomPanelButton.getParent() != null) {
						((ViewGroup) bottomPanelButton.getParent()).removeView(bottomPanelButton);
					}
					bottomPanelButton = button;
					bottomPanel.addView(bottomPanelButton);
				}
			});
		}		
	}

	/**
	 * The null check runs on the calling thread and the removal on the UI thread. The posted code
	 * expects the button to still have a parent when it runs.
	 */
	public void removeBottomPanelButton() {
		if(bottomPanelButton != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((ViewGroup) bottomPanelButton.getParent()).removeView(bottomPanelButton);
					bottomPanelButton = null;
				}
			});
		}
	}
	
	@Override
	public PageAssociatedButtonSet getButtons() {
		return associatedButtonSet;
	}

	@Override
	public boolean getBx24ModernStyleFlag() {
		return bx24ModernStyle;
	}

	@Override
	public void setBx24ModernStyleFlag(boolean value) {
		bx24ModernStyle = value;
	}
	
	@Override
	public Bitmap getTitleIcon() {
		return mTitleIcon;
	}
	
	@Override
	public void setTitleIcon(Bitmap img) {
		this.mTitleIcon = img;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public void setTitle(String title) {
		this.mTitle = title;
	}

	@Override
	public String getTitleBarGravity() { return titlebarGravity; }

	@Override
	public void setTitleBarGravity(String value) {
		titlebarGravity = value;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}
	
	@Override
	public void setDescription(String description){
		this.mDescription = description;
	}
	
	@Override
	public String getTitleCallback() {
		return mTitleCallback;
	}
	
	@Override
	public void setTitleCallback(String titleCallback) {
		this.mTitleCallback = titleCallback;
	}
	
	public String getData() {
		return mData;
	}
	
	public void setData(String data) {
		this.mData = data;
	}

	public NativeInput getInput() {
		return mInput;
	}

	public ProgressBar getProgress(){
		return mProgress;
	}

	public SlidingPanel getSlidingPanel(){
		return mSlidingPanel;
	}

	public ActionSheetManager getActionSheetManager() {
		return actionSheetManager;
	}

	/**
	 * Rebuilds the loading-overlay background from the current config: it picks the landscape
	 * image when one applies, wraps it in the configured fill mode, and then refreshes the main
	 * container background. It runs on the UI thread because it sets view backgrounds. Both
	 * onCreateView and config notifications call it.
	 */
	@Override
	public void onAppConfigChanged() {
		AppActivity.instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final AppConfig.ControllerSettings.LoadingBackground loadingBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.loadingBackground;
				final Drawable loadingBackgroundDrawable =
						AppConfig.createBackgroundConsideringLandscapeOrientation(
								AppActivity.instance.getResources(),
								loadingBackgroundConfig.color,
								loadingBackgroundConfig.image,
								loadingBackgroundConfig.imageLandscape);

				final BackgroundDrawable.FillMode loadingBackgroundFillMode = AppConfig.getBackgroundFillMode(loadingBackgroundConfig.fillMode);
				final Drawable loadingBackground =
						new BackgroundDrawable(AppActivity.instance.getResources(), loadingBackgroundDrawable, loadingBackgroundFillMode);

				AndroidCompatibility.setViewBackground(mProgressContainer, loadingBackground);

				updateWebViewBackground();
			}
		});
	}
	
	/**
	 * Does nothing before the first onCreateView. The drawable is built fresh each time, so a
	 * rotation can switch between the portrait and landscape images. Invalidating the root then
	 * forces a redraw.
	 */
	private void updateWebViewBackground() {
		if (lastCreatedView != null) {
			final ViewGroup webViewContainer = (ViewGroup) lastCreatedView.findViewById(R.id.webviewContainer);
			if (webViewContainer != null) {
				final AppConfig.ControllerSettings.MainBackground mainBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.mainBackground;
				final Drawable mainBackgroundDrawable =
						AppConfig.createBackgroundConsideringLandscapeOrientation(
								AppActivity.instance.getResources(),
								mainBackgroundConfig.color,
								mainBackgroundConfig.image,
								mainBackgroundConfig.imageLandscape);

				final BackgroundDrawable.FillMode mainBackgroundFillMode = AppConfig.getBackgroundFillMode(mainBackgroundConfig.fillMode);
				final Drawable mainBackground =
						new BackgroundDrawable(AppActivity.instance.getResources(), mainBackgroundDrawable, mainBackgroundFillMode);

				AndroidCompatibility.setViewBackground(webViewContainer, mainBackground);
			}

			lastCreatedView.invalidate();
		}
	}

	/**
	 * Trims the URL, passes it through Utils.makeValidUrl and downloads the app map in the
	 * background; AppMapJson carries on in onPostExecute.
	 */
	@Override
	public void fireStartApp(String url){
		new AppMapJson().execute(Utils.makeValidUrl(url.trim()));
	}
	
	/**
	 * Starts the app from a site map that is already parsed, against the stored server, with no
	 * status callback.
	 */
	@Override
	public void fireStartAppWithData(JSONObject siteMapJSON){
		new AppStarter().execute(AppActivity.instance.mPref.getServer(), siteMapJSON, null);
		
	}
	
	/**
	 * Serves pulls whose reload mode is not RELOAD. With a network, it calls the stored script
	 * callback if one is set, and otherwise posts a reload to the UI thread. On KitKat and later,
	 * executeCallback posts its own work to the UI thread. The result is always an empty string.
	 */
	private class PullGetData extends AsyncTask <Void,Void,String> {

		@Override
		protected String doInBackground(Void... arg0) {
			mIsPullRunning = true;
			if(!AppActivity.instance.isNetworkAvailable()){
			}else{
				if(webView!=null){
					// Reads the callback through the fragment the web view reports as its parent.
					// The value must be non-null, because length is called on it.
					WebViewFragment fragment = (WebViewFragment) webView.getParentFragment();
					String jsCallBack = fragment.mJsCallBack;
					if(jsCallBack.length()>0){
						executeCallback(jsCallBack,"{}");
					}else{
						AppActivity.instance.runOnUiThread(new Runnable() {
							public void run() {
								webView.reload();								
							}
						});
					}
				}
			}
			return "";
		}

		/**
		 * Without a network, the spinner is stopped here and a toast is shown. In the other
		 * branches it keeps running until something such as onRefreshComplete clears it.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(!AppActivity.instance.isNetworkAvailable()){
				Toast.makeText(AppActivity.instance, AppActivity.instance.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
				refresh.setRefreshing(false);
			}
		}
	}
	
	/**
	 * Stores the flag and toggles only the vertical scrollbar; enabling also reapplies the overlay
	 * scrollbar style.
	 */
	public void enableScroll(boolean enable) {
		mEnableScroll = enable;
		if (webView != null){
			if (mEnableScroll) {
				webView.setVerticalScrollBarEnabled(true);
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			} else
				webView.setVerticalScrollBarEnabled(false);
		}
	}
	
	/**
	 * A false argument neither adds nor removes anything, and each call with true adds one more
	 * layout listener. The screen height is measured once, at the time of the call.
	 */
	public void setEnableCaptureKeyboard(boolean enable){
		
		if(enable && webView!=null){
			final DisplayInfo displayInfo = new DisplayInfo(getActivity());
			final int screenHeight = displayInfo.getHeight();
			
			// heightDiffStandard is the landscape threshold of the listener below.
			final int heightDiffStandard = screenHeight/3; 
			
			webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					
					if(webView!=null){
						// the keyboard counts as shown once the root container shrinks by more than the threshold
						final int heightDiffThreshold = displayInfo.isOrientationLandscape() ? heightDiffStandard : screenHeight/2;
						// Example: with a screen height of 1920, portrait needs the root container
						// to be more than 960 pixels shorter than that height, and landscape more
						// than 640. A difference exactly equal to the threshold changes nothing.
						final int heightDifference = screenHeight - activity.findViewById(R.id.rootContainer).getHeight();
						
						if (heightDifference > heightDiffThreshold && !isSoftKeyboardVisible) {
							isSoftKeyboardVisible = true;
							// Each transition goes to every web view as script and to native
							// subscribers through the event bus, with the will and did events sent
							// together.
							AppActivity.instance.drawerController.getFragments().sendJSAllWebView("", "BX.onCustomEvent('onKeyboardWillShow', []);BX.onCustomEvent('onKeyboardDidShow', []);");
							BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardWillShow"));
							BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardDidShow"));
						} else if (heightDifference < heightDiffThreshold && isSoftKeyboardVisible) {
							isSoftKeyboardVisible = false;
							AppActivity.instance.drawerController.getFragments().sendJSAllWebView("", "BX.onCustomEvent('onKeyboardWillHide', []);BX.onCustomEvent('onKeyboardDidHide', []);");
							BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardWillHide"));
							BitrixMobile.getJsEventbus().post(new BitrixMobile.JsCustomEvent("onKeyboardDidHide"));
						}
					}
				}
			});
		}
	}

	@Override
	public void setIsModal(boolean isModal) {
		mIsModal = isModal;
	}
	
	@Override
	public boolean isModal() {
		return mIsModal;
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	@Override
	public WebViewFragment asWebViewFragment() {
		return this;
	}

	@Override
	public boolean isUnique() {
		return isUnique;
	}

	@Override
	public void setUniqueness(boolean value) {
		isUnique = value;
	}

	@Override
	public boolean isClosableOnNewPage() {
		return isClosableOnNewPage;
	}

	@Override
	public void setClosableOnNewPage(boolean value) {
		isClosableOnNewPage = value;
	}

	/**
	 * Subscribed on the Guava event bus. Produces BX.onCustomEvent(name, [parameters]) wrapped in
	 * try/catch. The name is JSON-quoted, while parameters go in raw and must form a valid
	 * argument list; null gives an empty array. Example: "onKeyboardDidShow" with null gives
	 * BX.onCustomEvent("onKeyboardDidShow", []).
	 */
	@Override
	@Subscribe
	public void executeJsEventHandler(BitrixMobile.JsCustomEvent event) {
		if(webView != null) {
			final String jsCode = String.format("try{BX.onCustomEvent(%s, [%s]);}catch(e){console.log(e)}", JSONObject.quote(event.name), event.parameters != null ? event.parameters : "");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {				// 19
				final String finalJsCode = "javascript:" + jsCode;
				activity.runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void run() {
						webView.evaluateJavascript(finalJsCode, null);
					}
				});
			}
			else webView.sendJavascript(jsCode);
		}
	}

	/**
	 * Stops the pull-to-refresh spinner on the UI thread, for refreshes that PullGetData left
	 * running.
	 */
	@Override
	public void onRefreshComplete() {
		if (refresh != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh.setRefreshing(false);
				}
			});
		}
	}

	public void setOnFinishListener(onLoadFinishListener listener) {
		this.mOnLoadFinishListener = listener;
	}
	public onLoadFinishListener getOnLoadFinishListener() {
		return this.mOnLoadFinishListener;
	}
	/**
	 * Callback type for a finished page load; in this class it is only stored and returned.
	 */
	public interface onLoadFinishListener{
		void onLoadFinish(WebView w);
	}
	/**
	 * For a non-null site map, resets the action bar and closes the drawers. It then stores as the
	 * current server a checkout URL built from the downloaded server URL, and starts the app. A
	 * null result leaves everything unchanged.
	 */
	private class AppMapJson extends DownloadAppMapJson {
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			if (result != null) {
				AppActivity.instance.mActionBarController.setTitleIcon(null);
				AppActivity.instance.mActionBarController.setTitle("");
				AppActivity.instance.mActionBarController.setDescription("");
				AppActivity.instance.mActionBarController.setTitleCallback("");
				AppActivity.instance.mActionBarController.removeRightButton();
				AppActivity.instance.mActionBarController.hideActionBarInformers();

				AppActivity.instance.drawerController.closeSliders();

				// serverUrl is the address the download used. The checkout path is appended to it
				// and saved, while AppStarter receives the unmodified address.
				URL checkoutUrl = Utils.appendUrlPath(this.serverUrl, Utils.getCheckoutUrlPath());
				AppActivity.instance.mPref.setServer(checkoutUrl);

				new AppStarter().execute(this.serverUrl, result, new Fn.VoidUnary<SiteMap.Status>() {
					@Override
					public void apply(SiteMap.Status code) {
						// Maps each SiteMap.Status to a fixed string, and unknown values to
						// "unknown".
						String codeString;

						if (code == SiteMap.Status.NO_MAIN_PAGE)
							codeString = "main_page_not_found";
						else if (code == SiteMap.Status.NO_MOBILE)
							codeString = "mobile_not_found";
						else if (code == SiteMap.Status.SUCCESS)
							codeString = "success";
						else codeString = "unknown";

						// Compares the mapped string with the text form of SiteMap.Status.SUCCESS,
						// ignoring case. On a match, the account-list key interceptor is removed,
						// the server is saved as an account and the account joystick is shown.
						if (codeString.equalsIgnoreCase(String.valueOf(SiteMap.Status.SUCCESS))) {
							AppActivity.instance.unregisterKeyEventInterceptor(BitrixMobileAccountsFragment.showAccountList);
							BitrixMobileAccounts.saveAccount(AppActivity.instance, serverUrl.toString());
							AccountJoystick.show();
						}
					}
				});
			}
		}
	}
}
