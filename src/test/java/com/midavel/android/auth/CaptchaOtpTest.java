/*
 * Drives the add-server login form against a local portal whose "captcha" login requires a
 * captcha. The test waits until the portal log shows the captcha image request and reads the sid
 * from that logged line. It asks the portal for the matching word, submits it, and expects the
 * main mobile page in a web view. The portal is stopped in finally, so a failed step still
 * releases it.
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
@Config(instrumentedPackages = "process.captcha")
public class CaptchaOtpTest {

	@Test
	public void captchaThenOtp() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.launch();
			AppHarness.step("click:addServer");
			AppHarness.step("type:server=" + portal.url());
			AppHarness.step("type:login=captcha");
			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			// The logged image fetch is the sign that the captcha dialog is up; waiting on it
			// avoids checking the screen too early.
			AppHarness.settleUntil(() -> portal.log().toString().contains("captcha_sid="), 20000);
			assertTrue(AppHarness.screen().contains("captchaKey: [Code from the image]"));
			// the image the dialog shows, fetched from the server
			String image = portal.log().stream().filter(l -> l.contains("captcha_sid=")).findFirst().get();
			// Keeps only the word characters after "captcha_sid=", so "GET
			// /img?captcha_sid=ab12&x=1" gives "ab12".
			String id = image.replaceAll(".*captcha_sid=(\\w+).*", "$1");
			AppHarness.step("type:captchaKey=" + portal.captchaWord(id));
			AppHarness.step("click:btnSubmit");
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"), 20000);
			// Index 2 pins the order: the successful checkout POST must be the third logged
			// request.
			assertEquals("POST /mobile/checkout.php -> 200", portal.log().get(2));
			assertTrue(AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"));
		} finally {
			portal.stop();
		}
	}
}
