/*
 * Receives each loaded page's URL and HTML from JavaScript and decides what the web fragment shows
 * next. If the device is offline and the page is neither the offline page nor in the application
 * cache, it loads the offline page. Otherwise it parses the body text as an authorization
 * response. A failure starts one re-authorization that reloads the page, and a second failure in a
 * row for the same URL shows the unreachable page. lastParsedUrl and hasStatusFailed carry this
 * state between calls, and every view change is posted to the main thread.
 */
package com.midavel.android.classes;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.auth.Authorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebViewFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JSPageContent {

    private WebViewFragment mFragment;
    private boolean mIsStartFragment;
    private String lastParsedUrl = "";
    private boolean hasStatusFailed = false;

    public void setFragment(WebViewFragment fragment) {
        mFragment = fragment;
    }

    @JavascriptInterface
    public void parse(String url, String content) {
        if (!mIsStartFragment) {
            if(
                    (!AppActivity.instance.isNetworkAvailable() && !UrlRecognizer.getFinalURL(url).equalsIgnoreCase("file:///android_asset/www/offline.html")) &&
                            !Html5_ApplicationCache.isPageCached(url, AppActivity.instance)){
                // Подгружаем офлайн-страницу
                showPageOffline();
            }
            else{
                // Only the body's visible text reaches the response parser, so the page markup is
                // dropped.
                final Document document = Jsoup.parse(content);
                Authorization.Response response = Authorization.parseResponse(document.body().text());
                if (response.responseStatus == RequestState.StatusFail) {
                    // This must be read before hasStatusFailed is set below; otherwise every
                    // failure would count as a repeat.
                    boolean failedAgain = authorizationFailedForUrl(url);
                    // авторизация провалилась (блоим дальнейший рекурсивный вызов и показываем "Портал недоступен"
                    hasStatusFailed = true;

                    if(failedAgain) {
                        showPageUnreachable();
                    }
                    else {
                        showProgress();

                        try {
                            // The URL's cached copy is cleared first; a runtime failure there is
                            // only printed and does not stop re-authorization.
                            Html5_ApplicationCache.clearForUrl(url, AppActivity.instance);
                        }
                        catch(RuntimeException e) {
                            e.printStackTrace();
                        }

                        if (mFragment != null) {
                            // The flag is raised while the request runs and lowered in the
                            // callback whatever the outcome.
                            AppActivity.instance.isAlreadyAuthBegun = true;

                            Authorization.requestUsingPreferences(new Fn.VoidUnary<Authorization.Response>() {
                                @Override
                                public void apply(Authorization.Response response) {
                                    AppActivity.instance.isAlreadyAuthBegun = false;
                                    // авторизация прошла успешно (обновляем текущую)
                                    if (response.responseStatus == RequestState.Success) {
                                        // A successful reload calls parse again, which repeats
                                        // this check. Statuses other than the ones listed below
                                        // leave the page as it is.
                                        reloadPage();
                                    } else if (response.responseStatus == RequestState.StatusFail ||
                                            response.responseStatus == RequestState.NotPortal ||
                                            response.responseStatus == RequestState.NoConnection) {
                                        // ничего не сработало, выводим "Портал не доступен"
                                        showPageUnreachable();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // A good response clears the failure flag, so a later failure gets a new
                    // retry.
                    hasStatusFailed = false;
                    if (mFragment != null && mFragment.getPull() != null) {
                        if (mFragment.getPull().isRefreshing()) {
                            pullRefreshComplete();
                        } else {
                            hideProgress();
                        }
                    }
                }
            }
        } else {
            hideProgress();
        }

        // Recorded on every path, including the offline one, so the repeat check compares against
        // the latest parsed page.
        lastParsedUrl = url;
    }

    /**
     * This and the other view helpers need mFragment to be set by the time their posted task runs.
     */
    private void showPageOffline() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getWeb().loadUrl("file:///android_asset/www/offline.html");
            }
        });
    }

    private void showPageUnreachable() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getWeb().loadUrl("file:///android_asset/www/unreach.html");
            }
        });
    }

    @JavascriptInterface
    private void reloadPage() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getWeb().reload();
            }
        });
    }

    private void showProgress() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.showProgress();
            }
        });
    }

    private void hideProgress() {
        // Hidden on the main looper after a 200 ms delay rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.hideProgress();
            }
        }, 200);
    }

    private void pullRefreshComplete() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.getPull().setRefreshing(false);
            }
        });
    }

    private boolean authorizationFailedForUrl(String url) {
        // hasStatusFailed tells whether the last parsed page failed, so only a failure right
        // after a failure of the same URL counts.
        return lastParsedUrl.equals(url) && hasStatusFailed;
    }
}
