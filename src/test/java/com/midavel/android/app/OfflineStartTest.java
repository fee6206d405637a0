package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.midavel.android.AppHarness;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * No network, the last pages in the HTML5 cache: the app starts from the saved site map, shows the
 * offline page for an uncached one, and logs in when the network returns (own sandbox: a process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.offline")
public class OfflineStartTest {

	@Test
	public void theAppStartsOfflineAndLogsInWhenTheNetworkReturns() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
			String main = portal.url() + "/m/index.php";
			AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + main), 20000);

			// the web view's HTML5 application cache holds both pages it showed; the network goes
			AppHarness.step("cached:" + main);
			AppHarness.step("cached:" + portal.url() + "/m/menu.php");
			AppHarness.step("offline");
			// The request count is taken here because the offline start must not add any requests.
			int requests = portal.log().size();

			AuthActivity activity = AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + main), 20000);
			assertEquals(requests, portal.log().size());
			WebView web = ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
			// A page that is not in the cache gets the bundled offline page instead.
			AppHarness.step("page:" + portal.url() + "/m/right.php=Contacts");
			assertEquals("file:///android_asset/www/offline.html", shadowOf(web).getLastLoadedUrl());

			// the network returns: the postponed login runs and the page hears of it once, through the event bus
			AppHarness.step("online");
			AppHarness.settleUntil(() -> portal.log().size() > requests, 20000);
			assertEquals("GET /mobile/checkout.php -> 200", portal.log().get(requests));
			// The event is delivered through evaluated JavaScript. The check on the last loaded
			// URL shows it was not sent as a loadUrl.
			AppHarness.settleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("onEnterOnline"), 5000);
			assertEquals("javascript:try{BX.onCustomEvent(\"onEnterOnline\", [{}]);}catch(e){console.log(e)}", shadowOf(web).getLastEvaluatedJavascript());
			assertFalse(shadowOf(web).getLastLoadedUrl().contains("onEnterOnline"));
		} finally {
			portal.stop();
		}
	}
}
