package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.accounts.BitrixMobileAccounts;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The server-address-only flow: an unusable site map opens the address form; a scanned QR code
 * starts the portal from its address alone, which joins the stored server list and brings up the
 * account joystick, whose list shows it (own sandbox: the form keeps its first activity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.serveronly")
public class ServerAddressFlowTest {

	@Test
	public void aScannedAddressStartsThePortalAndJoinsTheServerList() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
			AuthActivity activity = AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"), 20000);
			((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb().pluginManager
					.exec("BitrixMobile", "fireStartAppWithData", "cb", "[{\"status\":\"failed\"}]");
			AppHarness.settle(1500);
			assertTrue(AppHarness.screen().contains("message: Invalid data from server"));
			// This is the dialog's first button. It opens the form with the current portal's
			// address filled in.
			AppHarness.step("click:button1");
			assertTrue(AppHarness.screen().contains("server: " + portal.url()));

			// the scanner app is there; its result comes back with the portal's address
			AppHarness.step("scanner");
			AppHarness.step("click:qrcode_btn");
			int requests = portal.log().size();
			// The trailing space is part of the scanned text. The address is stored without it, as
			// the list check below shows.
			AppHarness.step("scan:" + portal.url() + " ");
			View joystick = activity.findViewById(R.id.joystick_layout);
			assertTrue(AppHarness.settleUntil(() -> joystick.findViewById(R.id.openAccountList) != null, 20000));
			// The scan starts the portal from its address alone with two GET logins.
			assertEquals(Arrays.asList("GET /mobile/checkout.php -> 200", "GET /mobile/checkout.php -> 200"),
					portal.log().subList(requests, requests + 2));
			assertEquals(Arrays.asList(portal.url()), BitrixMobileAccounts.getArrayAccounts(activity));

			AppHarness.step("click:openAccountList");
			// The account list shows the server without its scheme.
			assertTrue(AppHarness.screen().contains("server: " + portal.url().substring("http://".length())));
		} finally {
			portal.stop();
		}
	}
}
