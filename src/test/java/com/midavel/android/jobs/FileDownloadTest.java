package com.midavel.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.services.CommandExecutorService;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.net.URL;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    /** A stored account logged in on a new launch, as the app starts after its first login. */
    static AppActivity loggedIn(PortalServer portal) throws Exception {
        AppHarness.launch();
        UserAccount account = new UserAccount(new URL(portal.url()), AppHarness.LOGIN, AppHarness.PASSWORD);
        account.pushNotificationId = "push-" + AppHarness.LOGIN;
        AccountStorage.addOrUpdate(account);
        Authorization.saveData(account, "", Authorization.newFakeSuccessAuthorizationResponse());
        return AppHarness.launch();
    }

    /** Runs the commands the app started in its command service, as the system would. */
    static void runCommands() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(CommandExecutorService.class.getName()))
                Robolectric.buildService(CommandExecutorService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void openDocumentAsksThenQueuesTheDownloadWithTheAccountsCredentials() throws Exception {
        PortalServer portal = AppHarness.portal(0).file("report.pdf", "%PDF report".getBytes());
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppActivity activity = loggedIn(portal);
            CordovaWebView web = (CordovaWebView) ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
            String url = portal.url() + "/upload/report.pdf";
            web.pluginManager.exec("BitrixMobile", "openDocument", "cb", "[{\"url\":\"" + url + "\"}]");
            AppHarness.settle(2000);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHarness.settle(1000);
            runCommands();
            AppHarness.settle(2000);

            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(manager).getRequestCount());
            DownloadManager.Request request = shadowOf(manager).getRequest(0);
            assertEquals(url, shadowOf(request).getUri().toString());
            assertEquals("Downloading report.pdf", shadowOf(request).getTitle().toString());
            assertEquals("[Pair{Authorization Basic dXNlcjpzZWNyZXQ=}]", shadowOf(request).getRequestHeaders().toString());
            assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/com.midavel.android/127.0.0.1/report.pdf"));
        } finally {
            portal.stop();
        }
    }
}
