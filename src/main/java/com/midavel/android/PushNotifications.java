/*
 * Holds at most one pending push notification in static fields and passes it to the JavaScript
 * side as an "onOpenPush" event. put replaces whatever was pending. processImmediate handles a
 * notification only if it was not marked postponed, and processPostponed only if it was, so only
 * the matching call delivers a given notification.
 */
package com.midavel.android;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifications {

    /**
     * This is a single slot, so a later put overwrites an earlier notification that has not been
     * delivered.
     */
    private static JSONObject lastNotificationData = null;
    private static boolean lastNotificationIsPostponed = false;

    public static void put(JSONObject notificationData, boolean postponed) {
        if (notificationData == null)
            throw new NullPointerException("notification");
        lastNotificationData = notificationData;
        lastNotificationIsPostponed = postponed;
    }

    public static void processImmediate() {
        if (lastNotificationData == null)
            return;
        if (lastNotificationIsPostponed)
            return;
        processLastNotificationData();
    }
    public static void processPostponed() {
        if (lastNotificationData == null)
            return;
        if (!lastNotificationIsPostponed)
            return;
        processLastNotificationData();
    }

    private static void processLastNotificationData() {
        if (lastNotificationData == null)
            throw new NullPointerException("lastNotificationData");
        boolean acceptThisNotification = false;
        // With app accounts on, the notification is accepted only if its "target" equals the
        // current account's pushNotificationId. optString returns an empty string rather than null
        // when target is absent, so equals is never called on null.
        if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
            String pushNotificationId = lastNotificationData.optString("target");
            UserAccount currentAccount = AccountStorage.fromPreferences();
            acceptThisNotification = currentAccount != null && currentAccount.pushNotificationId != null && pushNotificationId.equals(currentAccount.pushNotificationId);
        }
        else
            acceptThisNotification = true;
        if (acceptThisNotification)
            notifyJs(lastNotificationData);
        // The slot is cleared whether or not the notification was accepted, so a rejected one is
        // dropped and not retried.
        lastNotificationData = null;
    }

    private static void notifyJs(JSONObject notificationData) {
        try {
            // The event is built as {eventName: "onOpenPush", params: data} and sent inside a
            // one-element array.
            JSONObject eventData = new JSONObject();
            eventData.put("eventName", "onOpenPush");
            eventData.put("params", notificationData);
            AppActivity.instance.cordovaPlugins.getBitrixMobile().onCustomEventAll(true, new JSONArray().put(eventData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
