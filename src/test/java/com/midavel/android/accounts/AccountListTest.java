package com.midavel.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stored accounts and no current login: the list, edit, delete, add, and a tap that logs in and
 * restarts into the account; logged in, deleting the current account clears the login. The instrumented package only gives this test a sandbox (a process)
 * of its own: the auth screens keep the first activity in static fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.accountlist")
public class AccountListTest {

	/**
	 * The item's id is passed equal to its position.
	 */
	private static void tap(int position) {
		ListView list = (ListView) AppHarness.find("accountList");
		list.performItemClick(list.getChildAt(position), position, position);
		AppHarness.settle(1500);
	}

	@Test
	public void theListEditsDeletesAddsAndSwitchesToATappedAccount() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			// what an earlier run stored: the newest account comes first
			AccountStorage.init(RuntimeEnvironment.getApplication());
			AccountStorage.addOrUpdate(new UserAccount(new URL(portal.url()), "captcha", "old"));
			AccountStorage.addOrUpdate(new UserAccount(new URL(portal.url()), AppHarness.LOGIN, AppHarness.PASSWORD));
			// ISO_8859_1 maps every byte to one char, so the plain-text checks below see the raw
			// file.
			String file = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts.dat").toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(file.startsWith("ACCLSTv2.0"));
			// Neither the password nor the "captcha" login may appear readable in the file.
			assertFalse(file.contains(AppHarness.PASSWORD) || file.contains("captcha"));

			AppHarness.launch();
			List<String> screen = AppHarness.screen();
			assertTrue(screen.contains("login: " + AppHarness.LOGIN) && screen.contains("login: captcha"));
			// Showing the list must not contact the portal.
			assertTrue(portal.log().isEmpty());

			AppHarness.step("click:workModeButton");
			// Newest first: "captcha" was added before LOGIN, so it sits at position 1 and shows
			// its password "old".
			tap(1);
			assertTrue(AppHarness.screen().contains("pass: old"));
			AppHarness.step("back");
			((ListView) AppHarness.find("accountList")).getChildAt(1).findViewById(com.midavel.android.R.id.removeButton).performClick();
			AppHarness.settle(1500);
			assertEquals(AppHarness.LOGIN, AccountStorage.getAccounts().get(0).login);
			assertEquals(1, AccountStorage.getAccounts().size());
			AppHarness.step("click:workModeTextView");
			AppHarness.step("click:addButton");
			assertTrue(AppHarness.screen().contains("login: [Login]"));
			AppHarness.step("back");

			tap(0);
			// The wait is for more than one log entry, up to 20000 ms.
			AppHarness.settleUntil(() -> portal.log().size() > 1, 20000);
			// the login went through, the app restarts into the account: a login with its cookies
			assertEquals("POST /mobile/checkout.php -> 200", portal.log().get(0));
			// Relaunching plays the restart into the tapped account.
			AppHarness.launch();
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"), 20000);
			assertEquals("GET /mobile/checkout.php -> 200", portal.log().get(1));
			assertTrue(AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"));

			// logged in, the page shows the list; deleting the current account clears the login
			((WebViewFragment) AppActivity.instance.getNavigator().getCurrentPage()).getWeb().pluginManager.exec("BitrixMobile", "showAuthForm", "cb", "[{}]");
			AppHarness.settle(1500);
			AppHarness.step("click:workModeButton");
			((ListView) AppHarness.find("accountList")).getChildAt(0).findViewById(com.midavel.android.R.id.removeButton).performClick();
			AppHarness.step("back");
			// The current account was the only one left, so the store is empty and the login is
			// cleared.
			assertTrue(AccountStorage.isEmpty() && AppHarness.find("txtDummy").isShown()); // Back leaves the list up
			assertEquals(null, AppActivity.instance.mPref.getServerString());
			assertEquals("", AppActivity.instance.mPref.getLastResponse());
		} finally {
			portal.stop();
		}
	}
}
