package com.midavel.android.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;

public class WebView extends CordovaWebView implements IAuthObserver {

	private PageCacheChecker pageCacheChecker = null;

	/**
	 * Optional hook; while it is null, pages count as uncached.
	 */
	public interface PageCacheChecker {
		boolean isPageInAppCache(String url, Context context);
	}

	private Fragment mParent;

	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public void setParentFragment(Fragment parent) {
		mParent = parent;
	}

	public Fragment getParentFragment() {
		return mParent;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, without checking whether it is actually connected.
		return activeNetworkInfo != null;
	}

	@Override
	public void reload() {
		final String url = getUrl();
		// With no current URL, reload does nothing.
		if (url != null) {
			if (!isNetworkAvailable() && (pageCacheChecker == null || !pageCacheChecker.isPageInAppCache(url, getContext())))
				super.loadUrl(PAGE_OFFLINE);
			else
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The load is posted to the main looper and goes through the parent's
						// loadUrl directly, because the offline check has already been made.
						superClassLoadUrl(url);
					}
				});
		}
	}

	@Override
	public void loadUrl(String url) {
		// Local file and javascript: URLs always load; other URLs need a network or a cache hit,
		// or the offline page is shown instead.
		if (url.startsWith("file:") || url.startsWith("javascript:") || isNetworkAvailable() || pageCacheChecker != null && pageCacheChecker.isPageInAppCache(url, getContext()))
			superClassLoadUrl(url);
		else
			super.loadUrl(PAGE_OFFLINE);

	}

	/**
	 * Lets the anonymous Runnable in reload call the parent's loadUrl, bypassing the overridden
	 * checks.
	 */
	private void superClassLoadUrl(String url) {
		super.loadUrl(url);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is reported as not handled, so it goes on to the activity and any key
			// interceptors rather than to web history.
			return false;
		}
		// Return all other KeyEvents to the WebView
		return super.dispatchKeyEvent(event);
	}

	public static final String PAGE_OFFLINE = "file:///android_asset/www/offline.html";
	public static final String PAGE_UNREACHABLE = "file:///android_asset/www/unreach.html";

	/**
	 * Callback ids queued for the pending auth request, spliced unquoted into
	 * window.app.CallBackExecute.
	 */
	public ArrayList<String> arSuccessAuthCallback = new ArrayList<String>();
	public ArrayList<String> arFailAuthCallback = new ArrayList<String>();

	@Override
	public void onStartAuth() {

	}

	@Override
	public void onFinishAuth(IAuthSubject authSubject) {
		authSubject.removeAuthObserver(this);
	}

	@Override
	public void throwSuccessAuthCallback(IAuthSubject authSubject, String jsonPacket) {
		for (String callbackId : arSuccessAuthCallback) {
			// jsonPacket is inserted raw, so it must be a valid JavaScript expression.
			String callJS = String.format("window.app.CallBackExecute(%s,%s);", callbackId, jsonPacket);
			this.sendJavascript(callJS);
		}
		// Both queues are cleared after a result, so callbacks from the other outcome are never
		// fired later. On success the observer stays registered until onFinishAuth.
		arSuccessAuthCallback.clear();
		arFailAuthCallback.clear();
	}

	@Override
	public void throwFailCallback(IAuthSubject authSubject, String jsonPacket) {
		for (String callbackId : arFailAuthCallback) {
			String callJS = String.format("window.app.CallBackExecute(%s,%s);", callbackId, jsonPacket);
			this.sendJavascript(callJS);
		}
		// On failure the observer unregisters itself at once, unlike on success.
		authSubject.removeAuthObserver(this);
		arFailAuthCallback.clear();
		arSuccessAuthCallback.clear();
	}

	@Override
	protected boolean shouldRequestFocusOnInit() {
		return false;
	}

	/**
	 * Set by WebViewClient.onReceivedError and read in onPageFinished to redirect to the
	 * unreachable page.
	 */
	private Boolean mIsLoadError = false;

	public Boolean isLoadError() {
		return mIsLoadError;
	}

	public void setIsLoadError(Boolean isError) {
		mIsLoadError = isError;
	}


	public void setPageCacheChecker(PageCacheChecker pageCacheChecker) {
		this.pageCacheChecker = pageCacheChecker;
	}
}
