package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for gcm.jar's GCMRegistrar: no push service here. register answers asynchronously, as
 * the real service does, by starting the app's GCMIntentService with a REGISTRATION intent whose
 * id is made from the package and the sender ids; the service stores it for getRegistrationId.
 */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";

    /**
     * Empty here; gcm.jar throws on a device without GCM support.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        String id = UUID.nameUUIDFromBytes((context.getPackageName() + " " + String.join(",", senderIds)).getBytes()).toString();
        context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService")
                .putExtra("registration_id", id));
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).apply();
    }
}
