/*
 * Acts as a java.net cookie handler backed by the WebView's cookie jar. put copies Set-Cookie
 * values from responses into that jar, and get builds the Cookie request header from it, so pages
 * and connections share the same cookies.
 */
package com.midavel.android.web;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JVM's cookie handler kept in the WebView's cookie jar, so that HttpURLConnection requests
 * and the pages share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // Header names compare case-insensitively; HttpURLConnection's header map keeps the
            // status line under a null key, hence the null check.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // With no cookie for the URI the map stays empty, so no Cookie header is added.
        String cookie = uri == null ? null : webkitCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public void removeAllCookies() {
        webkitCookieManager.removeAllCookie();
    }
}
