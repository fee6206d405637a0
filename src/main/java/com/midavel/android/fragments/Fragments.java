package com.midavel.android.fragments;

import android.support.v4.app.Fragment;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fragments outside the navigator: drawer pages and informers. One instance for the whole
 * app, so every controller sees the same lists.
 */
@Singleton
public class Fragments {

    /**
     * LEFT and RIGHT: drawer pages; TOP: informer popups (messages, then notifications).
     */
    public enum ItemType { LEFT, RIGHT, TOP }

    /**
     * The map is concurrent, but the lists inside are plain. Adds go through the synchronized
     * addForType, and readers loop over copies.
     */
    private final Map<ItemType, ArrayList<Fragment>> items = new ConcurrentHashMap<ItemType, ArrayList<Fragment>>();

    /**
     * This is the live map, so changes made through it are seen by every caller.
     */
    public Map<ItemType, ArrayList<Fragment>> get() {
        return items;
    }

    /**
     * Null while no fragment of that type was added.
     */
    public ArrayList<Fragment> getForType(ItemType type) {
        return items.get(type);
    }

    public synchronized void addForType(ItemType type, Fragment fragment) {
        // Check and create happen under one lock, so two first adds of a type share one list.
        ArrayList<Fragment> list = items.get(type);
        if (list == null) {
            list = new ArrayList<Fragment>();
            items.put(type, list);
        }
        list.add(fragment);
    }

    public WebViewFragment getForWebView(WebView webView) {
        for (ArrayList<Fragment> list : items.values())
            for (Fragment fragment : new ArrayList<Fragment>(list))
                if (fragment instanceof WebViewFragment && ((WebViewFragment) fragment).getWeb() == webView)
                    return (WebViewFragment) fragment;
        // A web view not found here is looked up among the navigator's pages.
        return AppActivity.instance.getNavigator().findWebFragment(webView);
    }

    /**
     * Runs the script in every web view here, except the one showing senderUrl; an empty senderUrl
     * leaves none out.
     */
    public void sendJSAllWebView(final String senderUrl, final String js) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ArrayList<Fragment> list : items.values()) {
                    for (Fragment fragment : new ArrayList<Fragment>(list)) {
                        if (!(fragment instanceof WebViewFragment))
                            continue;
                        WebView webView = ((WebViewFragment) fragment).getWeb();
                        // A null senderUrl also leaves none out. Fragments whose web view is not
                        // created yet are skipped.
                        if (webView != null && (senderUrl == null || senderUrl.isEmpty() || !senderUrl.equals(webView.getUrl())))
                            webView.loadUrl("javascript:" + js);
                    }
                }
            }
        });
    }
}
