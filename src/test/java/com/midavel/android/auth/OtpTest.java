/*
 * Logs in through the add-server form with the "otp" login. The test waits until the portal has
 * issued a one-time code, submits the wrong code "000000x", and checks that the dialog asks again.
 * It then submits the portal's real code and expects the main page. The count of three POSTs in
 * the portal log matches the three submits.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midavel.android.AppHarness;
import com.midavel.portal.PortalServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.otp")
public class OtpTest {

	@Test
	public void otp() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.launch();
			AppHarness.step("click:addServer");
			AppHarness.step("type:server=" + portal.url());
			AppHarness.step("type:login=otp");
			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			// otpCode stays null until the portal has issued a code for that login, so a non-null
			// value means the server has reached the one-time password step.
			AppHarness.settleUntil(() -> portal.otpCode("otp") != null, 20000);
			assertTrue(AppHarness.screen().contains("otpKey: [One-time password]"));
			AppHarness.step("type:otpKey=000000x");
			AppHarness.step("click:btnSubmit");
			// A second logged request means the wrong code has reached the server; the extra two
			// seconds let the dialog show again before the check.
			AppHarness.settleUntil(() -> portal.log().size() > 1, 20000);
			AppHarness.settle(2000);
			// a wrong code: the server asks again, and so does the dialog
			assertTrue(AppHarness.screen().contains("otpKey: [One-time password]"));
			AppHarness.step("type:otpKey=" + portal.otpCode("otp"));
			AppHarness.step("click:btnSubmit");
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"), 20000);
			assertEquals(3, portal.log().stream().filter(l -> l.startsWith("POST")).count());
			assertTrue(AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"));
		} finally {
			portal.stop();
		}
	}
}
