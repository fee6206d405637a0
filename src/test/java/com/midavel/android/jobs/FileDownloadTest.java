/*
 * Tests the document download path. The page's openDocument and openTable plugin calls ask first
 * in a dialog. After yes, the app either queues a DownloadManager request with the account's Basic
 * credentials or opens a local copy that is still current. Robolectric's download manager records
 * requests but never writes files, so the tests write the file themselves to stand for a finished
 * download. The last test checks that launching a second screen leaves exactly one download cancel
 * receiver registered.
 */
package com.midavel.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.DatabaseHandler;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.context.DownloadContext;
import com.midavel.android.files.FileItem;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    /** A stored account logged in on a new launch, as the app starts after its first login. */
    static AppActivity loggedIn(PortalServer portal) throws Exception {
        // Two launches: the account and its authorization are stored between them, so only the
        // second launch starts logged in.
        AppHarness.launch();
        UserAccount account = new UserAccount(new URL(portal.url()), AppHarness.LOGIN, AppHarness.PASSWORD);
        account.pushNotificationId = "push-" + AppHarness.LOGIN;
        AccountStorage.addOrUpdate(account);
        Authorization.saveData(account, "", Authorization.newFakeSuccessAuthorizationResponse());
        return AppHarness.launch();
    }

    /** Yes in the download dialog just shown, then the commands it started run. */
    private static void yes() {
        // The waits around the click give the dialog time to appear and the work it started time
        // to finish. runServices runs the services the click started.
        AppHarness.settle(2000);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(1000);
        AppHarness.runServices();
        AppHarness.settle(2000);
    }

    @Test
    public void openDocumentAsksThenQueuesTheDownloadWithTheAccountsCredentials() throws Exception {
        // The portal serves the file under /upload/, as the URL built below shows.
        PortalServer portal = AppHarness.portal(0).file("report.pdf", "%PDF report".getBytes());
        try {
            // Reports external storage as mounted before the app chooses a destination in the
            // public Download directory.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppActivity activity = loggedIn(portal);
            // The main page's Cordova web view. Calls through its plugin manager reach the plugin
            // the same way the page's script does.
            CordovaWebView web = (CordovaWebView) ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
            String url = portal.url() + "/upload/report.pdf";
            // Cordova arguments are a JSON array. Its one object carries the document URL, and
            // "cb" is the callback id.
            web.pluginManager.exec("BitrixMobile", "openDocument", "cb", "[{\"url\":\"" + url + "\"}]");
            yes();

            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(manager).getRequestCount());
            DownloadManager.Request request = shadowOf(manager).getRequest(0);
            assertEquals(url, shadowOf(request).getUri().toString());
            assertEquals("Downloading report.pdf", shadowOf(request).getTitle().toString());
            // Exactly one header is sent: Authorization with the Basic scheme, built from the
            // stored account's login and password.
            assertEquals("[Pair{Authorization Basic dXNlcjpzZWNyZXQ=}]", shadowOf(request).getRequestHeaders().toString());
            File file = new File(shadowOf(request).getDestination().getPath());
            assertTrue(file.getPath().endsWith("/Download/com.midavel.android/127.0.0.1/report.pdf"));

            // the download manager has written the file: the next openDocument records its
            // Last-Modified in the files table (and fetches it once more)
            Files.write(file.toPath(), "%PDF report".getBytes());
            web.pluginManager.exec("BitrixMobile", "openDocument", "cb", "[{\"url\":\"" + url + "\"}]");
            yes();
            // The second openDocument also queued a download, so there are two requests.
            assertEquals(2, shadowOf(manager).getRequestCount());
            FileItem row = new DatabaseHandler(activity).getFileItem(url);
            // the portal's Last-Modified: when the file was put there, in whole seconds
            assertTrue(System.currentTimeMillis() - Long.parseLong(row.getTimeStamp()) < 60000);

            // unchanged on the portal: a file row of a table asks the same way and opens the file
            web.pluginManager.exec("BitrixMobile", "openTable", "cb", "[{\"url\":\"" + portal.url() + "/m/table.php?type=files\",\"type\":\"files\"}]");
            AppHarness.settle(2000);
            AppHarness.step("click:report.pdf");
            yes();
            // No third request: the local copy matches the portal, so the app opens it instead of
            // downloading it again.
            assertEquals(2, shadowOf(manager).getRequestCount());
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The viewer intent points at the file the download manager was asked to write.
            assertEquals(Uri.fromFile(file), open.getData());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void aChangedFileIsFetchedAgainWhileItsDownloadHasNotCome() throws Exception {
        // The portal holds a newer version than the local file written below.
        PortalServer portal = AppHarness.portal(0).file("report.pdf", "%PDF new".getBytes());
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppActivity activity = loggedIn(portal);
            CordovaWebView web = (CordovaWebView) ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
            // the old version, downloaded an hour ago
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.midavel.android/127.0.0.1/report.pdf");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "%PDF old".getBytes());
            // Puts the local file's modification time 3,600,000 ms (one hour) back, earlier than
            // the portal's copy.
            file.setLastModified(System.currentTimeMillis() - 3600000);

            // the download manager never writes the new version: each openDocument asks for it
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Each pass adds one request: after pass 1 the count is 1 and after pass 2 it is 2,
            // because the local file never changes.
            for (int i = 1; i <= 2; i++) {
                web.pluginManager.exec("BitrixMobile", "openDocument", "cb", "[{\"url\":\"" + portal.url() + "/upload/report.pdf\"}]");
                yes();
                assertEquals(i, shadowOf(manager).getRequestCount());
            }
        } finally {
            portal.stop();
        }
    }

    @Test
    public void aNewScreenReplacesTheDownloadCancelReceiver() {
        // Each launch registers a receiver for DownloadContext.BROADCAST_ACTION. After two
        // launches only one may be left.
        AppHarness.launch();
        AppHarness.launch();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadContext.BROADCAST_ACTION)).size());
    }
}
