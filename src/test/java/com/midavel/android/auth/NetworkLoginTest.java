/*
 * Runs the default login form against a local portal, with the network sign-in endpoint redirected
 * to that portal. An unknown login shows the failure message, and OK dismisses it. The "captcha"
 * login then solves the captcha, using the sid read from the portal log. The test then checks
 * three successful posts to the network endpoint, the first stored account's type, login and
 * address, and the login shown on screen.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midavel.android.AppHarness;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The form's default mode (server field hidden) logs in through the portal network. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.network")
public class NetworkLoginTest {

	@Test
	public void anUnknownUserIsToldAndAKnownOneSolvesTheCaptchaAndGetsTheirPortals() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.launch();
			// The static is replaced after launch but before the first submit, so every network
			// request in this test goes to the local portal.
			SocialNetworksAuthorization.BASE_URL_NETWORKS = portal.url() + "/socservauth.php";
			AppHarness.step("type:login=nobody");
			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			// The screen dump is the assertion message, so a failure shows what was actually
			// displayed.
			assertTrue(AppHarness.screen().toString(), AppHarness.screen().contains("message: Could not sign in with bitrix"));
			AppHarness.step("click:OK");

			AppHarness.step("type:login=captcha");
			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			AppHarness.settleUntil(() -> portal.log().toString().contains("captcha_sid="), 20000);
			String image = portal.log().stream().filter(l -> l.contains("captcha_sid=")).findFirst().get();
			AppHarness.step("type:captchaKey=" + portal.captchaWord(image.replaceAll(".*captcha_sid=(\\w+).*", "$1")));
			AppHarness.step("click:btnSubmit");

			// Matches whole log lines, so only posts with this exact query that answered 200 are
			// counted.
			assertEquals(3, portal.log().stream().filter(l -> l.equals("POST /socservauth.php?gen_ap=1&checkauth=Y -> 200")).count());
			UserAccount account = AccountStorage.getAccounts().get(0);
			assertEquals(Authorization.AuthType.SOCIAL + " captcha " + portal.url(),
					account.accountType + " " + account.login + " " + account.serverUrl.toString().replaceAll("/$", ""));
			assertTrue(AppHarness.screen().toString(), AppHarness.screen().contains("login: captcha"));
		} finally {
			portal.stop();
		}
	}
}
