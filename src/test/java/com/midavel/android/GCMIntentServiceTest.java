/*
 * Two Robolectric tests run GCMIntentService on intents and check what it leaves behind. The first
 * stores an account whose push id matches a message's target and clears the app context. It then
 * handles a push, checks the posted notification and the intent it wraps, and fires that intent.
 * It follows the resulting launch through the portal's request log to the JavaScript event the
 * menu page receives. The second collects the registration service start the app issues at launch,
 * runs it, and checks the token the app keeps in preferences.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gcm.GCMRegistrar;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.android.web.WebView;
import com.midavel.portal.PortalServer;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void pushWhileTheAppIsNotRunningPostsANotificationWhoseTapLogsIntoItsAccountAndTellsThePage() throws Exception {
        PortalServer portal = AppHarness.portal(0).user("anna", AppHarness.PASSWORD, false, false);
        try {
            ReflectionHelpers.setStaticField(AccountStorage.class, "dataSetObserver", null); // no account list of an earlier test's app
            AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
            UserAccount anna = new UserAccount(new URL(portal.url()), "anna", AppHarness.PASSWORD);
            anna.pushNotificationId = "push-" + Integer.toHexString("anna".hashCode()); // as the portal's login gave it
            AccountStorage.addOrUpdate(anna);
            // The target must equal the id stored on anna's account just above, so the service can
            // tie the push to that account; the same JSON is later expected verbatim in both the
            // notification's intent and the page event.
            String params = "{\"target\":\"" + anna.pushNotificationId + "\",\"id\":\"42\"}";
            // With no context instance the service handles the push as if the app were not
            // running, which the app_was_running extra asserted below depends on.
            SliderContext.instance = null;
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("contentTitle", "Portal")
                    .putExtra("contentText", "A new message")
                    .putExtra("messageParams", params);
            // handleIntent runs the service's work synchronously on the test thread, so the
            // notification is already posted when the assertions start.
            Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notifications = shadowOf(manager).getAllNotifications();
            assertEquals(1, notifications.size());
            assertEquals("Portal", shadowOf(notifications.get(0)).getContentTitle());
            // getSavedIntent recovers the Intent the PendingIntent was built from, so its target
            // activity and extras can be checked without firing it.
            Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
            assertEquals(AuthActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(params, opens.getStringExtra("messageParams"));
            // The default is true so that a missing extra fails the assertion instead of passing
            // as false.
            assertFalse(opens.getBooleanExtra("app_was_running", true));

            // the tap starts the app on the message's account, logged in at the portal (the two
            // logins set cookies at once: the device's cookie store bears that, so Robolectric's is made to)
            ReflectionHelpers.setField(CookieManager.getInstance(), "store", new CopyOnWriteArrayList<>());
            // Sending the PendingIntent only records the activity start in Robolectric;
            // getNextStartedActivity then hands that intent to AppHarness.launch to actually build
            // the activity.
            notifications.get(0).contentIntent.send();
            AppActivity activity = AppHarness.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals("anna", AccountStorage.fromPreferences().login);
            // The portal log is the failure message, so a timeout shows which requests did arrive;
            // both a POST and a GET to checkout must be seen within 5000 ms.
            assertTrue(portal.log().toString(), AppHarness.settleUntil(() -> portal.log().containsAll(
                    Arrays.asList("POST /mobile/checkout.php -> 200", "GET /mobile/checkout.php -> 200")), 5000));
            // once the menu page has loaded, it gets onOpenPush with the message's parameters
            WebView menu = activity.drawerController.getLeft().getWeb();
            // Robolectric's WebView never finishes loading anything, so the page-finished callback
            // is invoked by hand with the last loaded URL to trigger the pending push handling.
            shadowOf(menu).getWebViewClient().onPageFinished(menu, shadowOf(menu).getLastLoadedUrl());
            AppHarness.settle(500);
            // The params JSON is inserted unchanged as the single array element of the onOpenPush
            // event.
            assertEquals("javascript:BX.onCustomEvent(\"onOpenPush\", [" + params + "]);", shadowOf(menu).getLastLoadedUrl());
        } finally {
            // Stopping the portal in finally frees it even when an assertion above fails.
            portal.stop();
        }
    }

    @Test
    public void theRegistrationIdTheAppAsksForAtStartIsKeptForThePage() {
        AppActivity activity = AppHarness.launch();
        Intent registration = null;
        // Every started service is drained from the queue and the last one aimed at
        // GCMIntentService is kept as the registration request.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
                registration = started;
        }
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();

        assertFalse(activity.mPref.getGoogleToken().isEmpty());
        // The kept token must equal what GCMRegistrar reports, not just be non-empty.
        assertEquals(GCMRegistrar.getRegistrationId(activity), activity.mPref.getGoogleToken());
    }
}
