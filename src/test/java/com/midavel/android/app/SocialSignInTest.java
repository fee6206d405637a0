package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.facebook.login.LoginManager;
import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.portal.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Test
    public void aCancelledFacebookSignInShowsTheErrorBox() throws Exception {
        AuthActivity activity = AppHarness.launch();
        PortalServer portal = AppHarness.portal(0);
        try {
            SocialNetworksAuthorization.BASE_URL_NETWORKS = portal.url() + "/socservauth.php";
            LoginManager.outcome = LoginManager.Outcome.CANCEL;
            // the form's Facebook button (its view is kept across activities, so it is not looked up)
            View facebook = new View(activity);
            facebook.setId(R.id.facebook);
            activity.onClick(facebook);

            assertTrue(AppHarness.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            assertEquals(String.format(activity.getString(R.string.auth_error_into_social), "facebook"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(portal.log().toString(), portal.log().toString().contains("service=Facebook"));
        } finally {
            LoginManager.outcome = LoginManager.Outcome.SUCCESS;
            portal.stop();
        }
    }
}
