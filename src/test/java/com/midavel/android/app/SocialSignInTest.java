/*
 * Walks the sign-in form's social buttons. First comes a portal reply without mobile settings,
 * then each network refusing in its own way, then each network succeeding, after which three
 * social accounts for the portal are stored. The network libraries' outcomes are static fields set
 * before each click. They are reset in the finally block, since their values would otherwise stay
 * for later tests in the same process.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.midavel.android.AppHarness;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.portal.PortalServer;
import com.vk.sdk.VKSdk;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The form's social buttons, in a sandbox of its own (the auth classes keep its first activity). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "process.social")
public class SocialSignInTest {

    @Test
    public void refusedSignInsShowTheMessageBoxAndSignedInOnesAddTheirPortals() throws Exception {
        // The third argument is the login the portal answers with for that token: VKontakte's
        // becomes otp and Google's becomes captcha in the stored accounts.
        PortalServer portal = AppHarness.portal(0).socialToken("VKontakte", "portal-vk-app-email_friends", "otp")
                .socialToken("GoogleOAuth", "user_example.com-oauth2_https___www.googleapis.com_auth_userinfo.email", "captcha");
        try {
            AuthActivity activity = AppHarness.launch();
            SocialNetworksAuthorization.BASE_URL_NETWORKS = portal.url() + "/mobile/checkout.php"; // an error reply, no "mobile" settings
            AppHarness.step("click:facebook");
            assertTrue(AppHarness.screen().contains("message: Unknown server response"));
            AppHarness.step("click:OK");
            // From here on the buttons reach the social sign-in endpoint, so each refusal below
            // comes from the network outcome alone.
            SocialNetworksAuthorization.BASE_URL_NETWORKS = portal.url() + "/socservauth.php";
            LoginManager.outcome = LoginManager.Outcome.CANCEL;
            refused("facebook");
            VKSdk.denyAccess = true;
            refused("vkontakte");
            GoogleApiClient.outcome = GoogleApiClient.Outcome.ERROR;
            refused("google");
            GoogleApiClient.outcome = GoogleApiClient.Outcome.CANCEL; // the user cancels Google's sign-in screen
            AppHarness.step("click:google");
            // The cancel path starts an intent sender with request code 4094. The same code is fed
            // back with RESULT_CANCELED, as the system would after the user backs out.
            assertEquals(4094, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            activity.onActivityResult(4094, Activity.RESULT_CANCELED, null);
            // With null, refused clicks nothing; it only waits for the message naming google and
            // dismisses it.
            refused(null);
            AuthActivity.googleClicked = true; // pressed, and Play services fails with nothing to resolve
            AuthActivity.googleFailedCallback.onConnectionFailed(new ConnectionResult(null));
            refused(null);
            // No refusal left an account behind.
            assertTrue(AccountStorage.isEmpty());
            LoginManager.outcome = LoginManager.Outcome.SUCCESS;
            VKSdk.denyAccess = false;
            GoogleApiClient.outcome = GoogleApiClient.Outcome.SUCCESS;

            AppHarness.step("click:facebook");
            // After each success, addButton brings the form back for the next network.
            AppHarness.step("click:addButton");
            AppHarness.step("click:vkontakte");
            AppHarness.step("click:addButton");
            AppHarness.step("click:google");
            // Each account is reduced to type, login and host so all three compare in one
            // assertion.
            List<String> accounts = AccountStorage.getAccounts().stream()
                    .map(a -> a.accountType + " " + a.login + "@" + a.serverUrl.getAuthority()).collect(Collectors.toList());
            String host = portal.url().substring("http://".length());
            // getAccounts must list the latest sign-in first: Google's captcha, then VKontakte's
            // otp, then Facebook's user.
            assertEquals(List.of("SOCIAL captcha@" + host, "SOCIAL otp@" + host, "SOCIAL user@" + host), accounts);
            // The screen dump is the failure message, so a failed run shows what was on screen.
            assertTrue(AppHarness.screen().toString(), AppHarness.screen().containsAll(List.of("login: user", "login: otp", "login: captcha")));
            assertTrue(portal.log().toString(), portal.log().contains(
                    "POST /socservauth.php?platform=android&service=Facebook&gen_ap=1&access_token=portal-fb-app-email -> 200"));
        } finally {
            // Runs even when an assertion fails, so the switched outcomes never leak into another
            // test.
            LoginManager.outcome = LoginManager.Outcome.SUCCESS;
            VKSdk.denyAccess = false;
            GoogleApiClient.outcome = GoogleApiClient.Outcome.SUCCESS;
            portal.stop();
        }
    }

    /** Clicks the network's button (if given), then the message box names the network. */
    private static void refused(String network) {
        if (network != null)
            AppHarness.step("click:" + network);
        // null stands for the Google paths above, whose message appears without a button click in
        // this method.
        String message = "message: Could not sign in with " + (network == null ? "google" : network);
        assertTrue(AppHarness.screen().toString(), AppHarness.settleUntil(() -> AppHarness.screen().contains(message), 5000));
        AppHarness.step("click:OK");
    }
}
