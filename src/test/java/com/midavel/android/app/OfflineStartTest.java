package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.midavel.android.AppHarness;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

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
			Context app = RuntimeEnvironment.getApplication();
			String main = portal.url() + "/m/index.php", menu = portal.url() + "/m/menu.php";
			AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + main), 20000);

			// what the web view's HTML5 application cache holds after showing both pages
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getCacheDir(), "ApplicationCache.db"), null);
			db.execSQL("CREATE TABLE CacheResources (id INTEGER PRIMARY KEY, url TEXT)");
			db.execSQL("CREATE TABLE CacheEntries (cache INTEGER, resource INTEGER)");
			for (String url : new String[]{main, menu}) {
				db.execSQL("INSERT INTO CacheResources (url) VALUES (?)", new Object[]{url});
				db.execSQL("INSERT INTO CacheEntries (cache, resource) SELECT 1, id FROM CacheResources WHERE url = ?", new Object[]{url});
			}
			db.close();
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(connectivity).setActiveNetworkInfo(null);
			int requests = portal.log().size();

			AuthActivity activity = AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + main), 20000);
			assertEquals(requests, portal.log().size());
			WebView web = ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
			((JSPageContent) shadowOf(web).getJavascriptInterface("BitrixPageContent")).parse(portal.url() + "/m/right.php", "");
			AppHarness.settle(1000);
			assertEquals("file:///android_asset/www/offline.html", shadowOf(web).getLastLoadedUrl());

			// the network returns: the postponed login runs and the pages hear of it
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AppHarness.settleUntil(() -> portal.log().size() > requests, 20000);
			assertEquals("GET /mobile/checkout.php -> 200", portal.log().get(requests));
			AppHarness.settleUntil(() -> shadowOf(web).getLastLoadedUrl().contains("onEnterOnline"), 5000);
			assertEquals("javascript:BX.onCustomEvent(\"onEnterOnline\", [{}]);", shadowOf(web).getLastLoadedUrl());
		} finally {
			portal.stop();
		}
	}
}
