package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's FacebookSdk: holds the application id sign-in tokens derive from. */
public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Empty here; the SDK's sdkInitialize sets up the SDK.
     */
    public static void sdkInitialize(Context context) {
    }
}
