package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.midavel.android.web.WebView;

/**
 * Pull-to-refresh around a page. The web view sits deeper than a direct child, so the pull starts
 * only when that web view is scrolled to its top.
 */
public class SwipeRefreshWebView extends SwipeRefreshLayout {
    /**
     * Null until setWebView; until then every pull starts a refresh.
     */
    private WebView webView;

    public SwipeRefreshWebView(Context context) {
        super(context);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean canChildScrollUp() {
        // Only the vertical offset counts. At 0 the pull refreshes; once scrolled down, the
        // gesture scrolls the page instead.
        return webView != null && webView.getScrollY() > 0;
    }
}
