package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the VK SDK's VKUIHelper: the stand-in VKSdk opens no activity, so there is nothing to track. */
public class VKUIHelper {
    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
