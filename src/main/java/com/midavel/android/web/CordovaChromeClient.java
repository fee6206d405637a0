package com.midavel.android.web;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;

import org.apache.cordova.CordovaInterface;

public class CordovaChromeClient extends org.apache.cordova.CordovaChromeClient {
/**
 * Built with AppActivity.instance when the client is constructed, so the activity must exist
 * first; the same bar is returned for every video load.
 */
private final ProgressBar videoLoadingProgressBar = new ProgressBar(AppActivity.instance);

@Override
public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	//передача данных через console мімо JS execute(контент может быть пустым)
	if (message != null && message.equalsIgnoreCase("bxdata://success"))
	{
		// WebViewClient resets this flag on page start and reads it on page finish.
		mWebFragment.isLoadSuccess = true;
	}

	// Matched messages are still passed on to the base handler.
	super.onConsoleMessage(message, lineNumber, sourceID);
}

CordovaInterface mCordova;
WebViewFragment mWebFragment;

public CordovaChromeClient(CordovaInterface cordova, WebViewFragment web)
{
	// web.getWeb() is evaluated for the super call before the null checks below run.
	super(cordova, web.getWeb());
	if (cordova == null)
		throw new NullPointerException("context");
	if (web == null)
		throw new NullPointerException("web");
	this.mCordova = cordova;
	this.mWebFragment = web;
}

@Override
public void onProgressChanged(android.webkit.WebView view, int newProgress) {

	// Only the video-loading bar is updated, and the base class is not called.
	videoLoadingProgressBar.setProgress(newProgress);
	}

@Override
public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
{
	super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
}

@Override
public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
{
	// The requested orientation is ignored, so both overloads share the same action-bar and
	// back-key handling.
	onShowCustomView(view, callback);
}

@Override
public void onShowCustomView(View view, CustomViewCallback callback) {
	super.onShowCustomView(view, callback);
	Log.d("x", "onShowCustomView");
	AppActivity.instance.getSupportActionBar().hide();
	AppActivity.instance.registerKeyEventInterceptor(new AppActivity.KeyInterceptor() {
		@Override
		public boolean interceptKey(int keyCode, KeyEvent event) {
			// Only the release of the back key is consumed. The interceptor removes itself before
			// hiding the view, so a second back press reaches normal handling.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
				AppActivity.instance.unregisterKeyEventInterceptor(this);
				onHideCustomView();
				return true;
			} else
				return false;
		}
	});
}

@Override
public void onHideCustomView()
{
	super.onHideCustomView();
	Log.d("x", "onHideCustomView");
	// Undoes the hide done in onShowCustomView.
	AppActivity.instance.getSupportActionBar().show();
}

@Override
public View getVideoLoadingProgressView()
{
	return videoLoadingProgressBar;
}



}
