package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.misc.TestSite;

import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONObject;

public class WebViewClient extends CordovaWebViewClient {

    public WebViewClient(CordovaInterface cordova) {
        super(cordova);
        this.cordovaInterface = cordova;
    }

    private final CordovaInterface cordovaInterface;

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load; the page is never shown with a bad certificate.
        handler.cancel();
    }

    private WebViewFragment mFragment;
    private boolean mIgnoreAppHost, mIsStartFragment;

    public WebViewClient(CordovaInterface cordova, WebViewFragment fragment, boolean ignoreAppHost) {
        super(cordova, fragment.getWeb());
        this.cordovaInterface = cordova;
        mFragment = fragment;
        mIgnoreAppHost = ignoreAppHost;
    }

    private static int embeddedScriptCounter = 0;
    private static final Pattern EMBEDDED_SCRIPT_URL_PATTERN = Pattern.compile("/bitrix/js/mobileapp/__deviceload__/([^?]*)");

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // Returning false lets the WebView load the URL itself without the host checks below.
        if (!AppActivity.instance.isNetworkAvailable())
            return false;

        UrlRecognizer urldata = UrlRecognizer.get(url);
        if (urldata.isValid()) {
            // With mIgnoreAppHost every valid URL stays in the app; otherwise only non-service
            // URLs on the app host do.
            if (urldata.IS_VALID_URL && (mIgnoreAppHost || (!urldata.isServiceUrl() && urldata.isAppHost()))) {

                if ((urldata.isAppHost() || mIgnoreAppHost)) {
                    // Clicks push a new WebViewFragment onto the navigator, while other
                    // navigations reuse this view.
                    if (urldata.isClick()) {
                        AppActivity.instance.getNavigator().addPage(
                                new WebViewFragment(urldata.getFinalUrl(), AppActivity.instance)
                        );
                    } else {
                        view.loadUrl(url);
                    }
                }
            } else {
                try {
                    // Any failure to start the external viewer, such as no matching activity, is
                    // printed and ignored.
                    Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(urldata.getFinalUrl()));
                    view.getContext().startActivity(openlink);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Invalid URLs also return true, so they are dropped rather than loaded.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        final Matcher scriptPathMatcher = EMBEDDED_SCRIPT_URL_PATTERN.matcher(url);
        // Example: ".../__deviceload__/core/app.js?v=2" gives "core/app.js", which is served from
        // the assets file scripts/core/app.js.
        if (scriptPathMatcher.find()) {
            try {
                final String relativeScriptPath = scriptPathMatcher.group(1);
                // Returning null lets the WebView fetch the URL normally, which also happens when
                // the asset is missing.
                if (!staysInsideScriptsFolder(relativeScriptPath))
                    return null;
                // The counter is static, so log numbering is shared across all client instances.
                Log.d("WebViewClient", String.format("[%d] loading embedded script '%s'", embeddedScriptCounter++, relativeScriptPath));
                return new WebResourceResponse("application/x-javascript", "utf-8",
                        cordovaInterface.getActivity().getAssets().open("scripts/" + relativeScriptPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean staysInsideScriptsFolder(String relativePath) {
        // Splits on both slash kinds; "a/../b" yields a ".." segment and is rejected, while
        // "a..b/c.js" passes.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }

    private String page_id = "";
    private long startTime = 0, finishTime = 0;

    public interface OnPageStartListener {
        void onPageStarted(String page);
    }

    private OnPageStartListener onPageStartListener = null;

    @Override
    public void onPageStarted(final android.webkit.WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ((InputMethodManager) cordovaInterface.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (url.startsWith("file://") && mFragment != null)
            mFragment.getWeb().setIsLoadError(false);


        page_id = String.valueOf(Math.random() * 10000);
        if (mFragment != null)
            mFragment.mJsCallBack = "";
        if (onPageStartListener != null)
            onPageStartListener.onPageStarted(url);
        if (mFragment == null)
            return;
        // Progress is skipped while a pull-to-refresh is already showing its own indicator.
        if (!mIsStartFragment && !mFragment.isPullRunning())
            mFragment.showProgress();
        // Cleared for each page; CordovaChromeClient sets it again when the page logs the success
        // message.
        mFragment.isLoadSuccess = false;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        Calendar cal = Calendar.getInstance();
        cal.getTime();
        if (mFragment != null && mFragment.getPull() != null)
            mFragment.getPull().setRefreshing(false);

        //-----check error-loader
        boolean isLoadError = ((com.midavel.android.web.WebView) view).isLoadError();
        if (isLoadError) {
            view.loadUrl(WebView.PAGE_UNREACHABLE);
        } else if (url.startsWith("data:text/html") || (mFragment != null && mFragment.isLoadSuccess)) {
            if (mFragment != null)
                mFragment.isLoadSuccess = false;
            // An active refresh is stopped; otherwise the fragment's progress is hidden.
            if (mFragment != null && mFragment.getPull() != null) {
                if (mFragment.getPull().isRefreshing())
                    mFragment.getPull().setRefreshing(false);
                else
                    mFragment.hideProgress();
            }
        } else {
            // Otherwise the page's own script parses the full HTML. JSONObject.quote turns the URL
            // into a quoted, escaped JavaScript string.
            String js = String.format("BitrixPageContent.parse(%s, document.documentElement.outerHTML);", JSONObject.quote(view.getUrl()));
            ((com.midavel.android.web.WebView) view).sendJavascript(js);
        }
        if (mFragment != null && mFragment.getOnLoadFinishListener() != null)
            mFragment.getOnLoadFinishListener().onLoadFinish(mFragment.getWeb());

        final WebViewFragment menuFragment = AppActivity.instance.drawerController.getLeft();
        final WebView menuWebView = menuFragment != null ? menuFragment.getWeb() : null;
        // Postponed push notifications are processed only after the left drawer's menu page
        // finishes loading.
        if (view == menuWebView)
            PushNotifications.processPostponed();

        if (AppActivity.instance.getResources().getBoolean(R.bool.enableTestSite))
            TestSite.show();
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        // Only flags the error; the redirect happens later in onPageFinished.
        if (view instanceof com.midavel.android.web.WebView) {
            ((com.midavel.android.web.WebView) view).setIsLoadError(true);
        }
    }

    public void setOnPageStartListener(OnPageStartListener pageStartListener) {
        onPageStartListener = pageStartListener;
    }

}
