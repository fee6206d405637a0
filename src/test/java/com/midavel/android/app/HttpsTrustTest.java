package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midavel.android.AppHarness;
import com.midavel.portal.PortalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A portal on https whose self-signed certificate the app does not trust: the login asks; refused,
 * it stops with an error; accepted, the certificate is kept and the login goes on (own sandbox:
 * the form keeps its first activity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.https")
public class HttpsTrustTest {

	@Test
	public void anUntrustedCertificateIsAskedForAndKeptOnceAccepted() throws Exception {
		// This is the https portal described in the class comment. Its certificate is not in the
		// app's keystore yet.
		PortalServer portal = AppHarness.portal(0, true);
		try {
			File keystore = new File(RuntimeEnvironment.getApplication().getFilesDir(), "keystore.bks");
			String question = "message: The certificate of 127.0.0.1 is not trusted. Continue anyway?";
			AppHarness.launch();
			AppHarness.step("click:addServer");
			AppHarness.step("type:server=" + portal.url());
			AppHarness.step("type:login=" + AppHarness.LOGIN);
			AppHarness.step("type:pass=" + AppHarness.PASSWORD);
			AppHarness.step("click:buttonSave");
			assertTrue(AppHarness.screen().contains(question));
			// Refusing stops the login before any request completes, and no keystore file is
			// written.
			AppHarness.step("click:Cancel");
			assertTrue(AppHarness.screen().contains("message: Unknown server response"));
			assertTrue(portal.log().isEmpty());
			assertFalse(keystore.exists());
			AppHarness.step("click:OK");

			// The same question comes up again, which shows that a refusal left nothing behind.
			AppHarness.step("click:buttonSave");
			assertTrue(AppHarness.screen().contains(question));
			AppHarness.step("click:OK");
			AppHarness.settleUntil(() -> AppHarness.screen().contains("web view " + portal.url() + "/m/index.php"), 20000);
			// The first request logged is the login made after the certificate was accepted. The
			// accepted certificate now lives in keystore.bks.
			assertEquals("POST /mobile/checkout.php -> 200", portal.log().get(0));
			assertTrue(keystore.exists());
		} finally {
			portal.stop();
		}
	}
}
