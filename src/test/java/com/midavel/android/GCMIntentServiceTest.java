package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void pushWhileTheAppIsNotRunningPostsANotificationCarryingMessageParams() {
        SliderContext.instance = null;
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("contentTitle", "Portal")
                .putExtra("contentText", "A new message")
                .putExtra("messageParams", "{\"target\":\"push-id\"}");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Portal", shadowOf(notifications.get(0)).getContentTitle());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(AuthActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("{\"target\":\"push-id\"}", opens.getStringExtra("messageParams"));
        assertFalse(opens.getBooleanExtra("app_was_running", true));
    }

    @Test
    public void theRegistrationIdTheAppAsksForAtStartIsKeptForThePage() {
        AppActivity activity = AppHarness.launch();
        Intent registration = null;
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
                registration = started;
        }
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();

        assertFalse(activity.mPref.getGoogleToken().isEmpty());
        assertEquals(GCMRegistrar.getRegistrationId(activity), activity.mPref.getGoogleToken());
    }
}
