/*
 * Checks that WebkitCookieManagerProxy, set as the default CookieHandler, copies cookies from
 * HttpURLConnection responses into the WebView cookie manager, sends that manager's cookies with
 * later requests, and that removeAllCookies empties it. A local server sets a session cookie on
 * /login and answers every path with the Cookie header it received.
 */
package com.midavel.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebkitCookieManagerProxyTest {
    private HttpServer server;

    @After
    public void tearDown() {
        // Resets the default handler so the proxy does not handle cookies for later tests.
        CookieHandler.setDefault(null);
        if (server != null) {
            server.stop(0);
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sessionCookieGoesFromResponseToWebViewJarAndBackIntoRequests() throws Exception {
        // /login sets the session; /echo answers with the Cookie header it got
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s42; Path=/");
            }
            // String.valueOf gives "null" when no Cookie header came, which the last assertion
            // relies on.
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = cookie.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        WebkitCookieManagerProxy proxy = new WebkitCookieManagerProxy();
        // Starts from an empty jar so no cookie from an earlier run is echoed.
        proxy.removeAllCookies();
        CookieHandler.setDefault(proxy);

        get(base + "/login");
        // The cookie was set with Path=/, so the jar returns it for /page as well.
        String jar = android.webkit.CookieManager.getInstance().getCookie(base + "/page");
        assertTrue(jar, jar.contains("PHPSESSID=s42"));

        // A cookie set only in the WebView jar must still reach HttpURLConnection requests.
        android.webkit.CookieManager.getInstance().setCookie(base, "fromPage=1");
        String sent = get(base + "/echo");
        assertTrue(sent, sent.contains("PHPSESSID=s42") && sent.contains("fromPage=1"));

        proxy.removeAllCookies();
        // With the jar emptied, no Cookie header is sent and the echo is "null".
        assertEquals("null", get(base + "/echo"));
    }
}
