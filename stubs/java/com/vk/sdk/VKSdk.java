package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's VKSdk: no VK service here; authorize answers the listener at once,
 * with access denied when a run or test sets {@link #denyAccess}, else with a token made from the
 * application id and the scope asked for.
 */
public class VKSdk {
    public static boolean denyAccess;

    private static VKSdkListener listener;
    private static String appId;

    public static void initialize(VKSdkListener sdkListener, String applicationId) {
        listener = sdkListener;
        appId = applicationId;
    }

    public static void authorize(String... scope) {
        if (denyAccess) {
            listener.onAccessDenied(new VKError());
        } else {
            VKAccessToken token = new VKAccessToken();
            token.accessToken = (appId + "-" + String.join("-", scope)).replaceAll("[^\\w.-]", "_");
            listener.onReceiveNewToken(token);
        }
    }

    public static void logout() {
    }
}
