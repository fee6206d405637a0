/*
 * Starts the app with a stored current account whose password the portal rejects. It checks that
 * one GET checkout is made, that the error is shown, and that after OK the account list shows the
 * stored login.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.midavel.android.AppHarness;
import com.midavel.portal.PortalServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start with a stored current account whose login the portal refuses (own sandbox: a process). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.storedaccount")
public class StoredAccountStartTest {

	@Test
	public void aRefusedAutoLoginShowsTheErrorThenTheAccountList() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			// Any password other than AppHarness.PASSWORD makes the portal refuse the automatic
			// login.
			AppHarness.storeCurrentAccount(portal, "changed-since");

			AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("message: Unknown error"), 20000);
			// By the time the error shows, the log holds exactly that one checkout request and
			// nothing else.
			assertEquals(Arrays.asList("GET /mobile/checkout.php -> 200"), portal.log());
			AppHarness.step("click:OK");
			// Dismissing the error leads to the account list rather than the empty form, so the
			// stored login is listed.
			assertTrue(AppHarness.screen().contains("login: " + AppHarness.LOGIN));
		} finally {
			portal.stop();
		}
	}
}
