package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midavel.android.AppHarness;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.portal.PortalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The first login from the form, as a new user does it, then a second launch from the stored
 * account. The auth classes keep the first activity in static fields (one activity a process);
 * NATIVE graphics gives this test a sandbox of its own, so the form binds to its activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstLoginTest {

	@Test
	public void newUserLogsInFromTheFormAndTheNextLaunchSkipsIt() throws Exception {
		PortalServer portal = AppHarness.portal(0);
		try {
			AppHarness.launch();
			AppHarness.step("click:addServer");
			AppHarness.step("type:server=" + portal.url());
			AppHarness.step("type:login=" + AppHarness.LOGIN);
			// The password is left empty, so the form refuses before sending anything and the
			// portal log stays empty.
			AppHarness.step("click:buttonSave");
			assertTrue(shows("message: All fields must be filled"));
			assertTrue(portal.log().isEmpty());
			AppHarness.step("click:OK");

			// The URL format is checked before any request, so the wrong password is never sent to
			// "/".
			AppHarness.step("type:server=/");
			AppHarness.step("type:pass=wrong");
			AppHarness.step("click:buttonSave");
			assertTrue(shows("message: Invalid URL format"));
			AppHarness.step("click:OK");
			// With a valid address the wrong password reaches the portal. The form stays up with
			// the login still typed, and no account is stored.
			AppHarness.step("type:server=" + portal.url());
			AppHarness.step("click:buttonSave");
			assertTrue(shows("message: Unknown error"));
			AppHarness.step("click:OK");
			assertTrue(shows("login: " + AppHarness.LOGIN));
			assertTrue(AccountStorage.isEmpty());

			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			assertTrue(shows("web view " + portal.url() + "/m/index.php"));
			assertTrue(shows("web view (hidden) " + portal.url() + "/m/menu.php"));
			assertFalse(AppHarness.screen().contains("login: " + AppHarness.LOGIN));
			// ISO_8859_1 maps each byte to one char, so a plain substring search over the raw file
			// shows the login is not written as readable text.
			byte[] stored = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts.dat").toPath());
			assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(AppHarness.LOGIN));
			// Two logins are counted: one with the wrong password and one with the right password.
			// The earlier attempts never reached the portal.
			assertEquals(2, portal.log().stream().filter(l -> l.startsWith("POST /mobile/checkout.php")).count());

			// the page shows the account list; the account edited and logged in again leaves the list
			// up, and Back closes it
			AppHarness.step("exec:showAuthForm={}");
			// Editing and saving the current account keeps the list open. Back then closes it
			// without leaving the page.
			AppHarness.step("click:workModeButton");
			AppHarness.step("click:" + AppHarness.LOGIN);
			AppHarness.step("click:buttonSave");
			AppHarness.step("click:workModeTextView");
			assertTrue(shows("login: " + AppHarness.LOGIN));
			AppHarness.step("back");
			assertFalse(AppHarness.screen().contains("login: " + AppHarness.LOGIN));

			// The second launch logs in from the stored account with GET, and the form is not
			// shown.
			AppHarness.launch();
			assertTrue(AppHarness.settleUntil(() -> portal.log().contains("GET /mobile/checkout.php -> 200"), 20000));
			assertTrue(shows("web view " + portal.url() + "/m/index.php"));
			assertFalse(AppHarness.screen().contains("buttonSave: Log in"));
		} finally {
			portal.stop();
		}
	}

	/**
	 * Waits up to 20 s for the line, because the login runs off the main thread.
	 */
	private static boolean shows(String line) {
		return AppHarness.settleUntil(() -> AppHarness.screen().contains(line), 20000);
	}
}
