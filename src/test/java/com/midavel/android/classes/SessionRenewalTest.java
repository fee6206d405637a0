package com.midavel.android.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.midavel.android.AppHarness;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A page that answers {"status":"failed"}: log in again and reload; a second failure in a row: the unreachable page. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.session")
public class SessionRenewalTest {

	/** What the web view gets for the page now, with the app's cookies, handed to the page check as its script does. */
	private static void load(WebView web, String url) throws Exception {
		String body;
		// Fetched directly; the web view does not load pages here.
		try (InputStream in = new URL(url).openStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		((JSPageContent) shadowOf(web).getJavascriptInterface("BitrixPageContent")).parse(url, body);
		// Gives the app time to react to the check before the caller asserts.
		AppHarness.settle(1500);
	}

	private static long logins(PortalServer portal) {
		// Each login is one GET of checkout.php, so this counts logins, including the one at
		// launch.
		return portal.log().stream().filter(line -> line.equals("GET /mobile/checkout.php -> 200")).count();
	}

	@Test
	public void aLostSessionIsRenewedOnceThenThePageIsUnreachable() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
			AuthActivity activity = AppHarness.launch();
			String main = portal.url() + "/m/index.php";
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + main), 20000);
			WebView web = ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
			assertEquals("120000", web.getProperty("LoadUrlTimeoutValue", "20000")); // two minutes before a load counts as failed

			CookieManager.getInstance().removeAllCookies(null);
			load(web, main);
			// logged in again (a new session cookie), then the page loads again and passes
			AppHarness.settleUntil(() -> logins(portal) == 2, 20000);
			assertEquals(main, shadowOf(web).getLastLoadedUrl());
			// A passing load between failures, so the next failure renews again instead of giving
			// up.
			load(web, main);

			// the reloaded page loses its session again: a new login, and a failure right after it
			// stops at the unreachable page
			CookieManager.getInstance().removeAllCookies(null);
			load(web, main);
			assertTrue(AppHarness.settleUntil(() -> logins(portal) == 3, 20000));
			CookieManager.getInstance().removeAllCookies(null);
			load(web, main);
			// No fourth login: a second failure in a row gives up.
			assertEquals(3, logins(portal));
			assertEquals("file:///android_asset/www/unreach.html", shadowOf(web).getLastLoadedUrl());

			// an address with a backslash and a quote reaches the page check as it is
			String odd = main + "?q=a\\b'";
			web.loadUrl(odd);
			AppHarness.sentToPage(web);
			shadowOf(web).getWebViewClient().onPageFinished(web, odd);
			// In the sent script slashes are escaped as \/ and the backslash is doubled, while the
			// quote stays as it is: a\b' becomes a\\b'.
			assertTrue(AppHarness.sentToPage(web).contains("BitrixPageContent.parse(\"" + main.replace("/", "\\/") + "?q=a\\\\b'\","));
		} finally {
			portal.stop();
		}
	}
}
