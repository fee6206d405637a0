package com.vk.sdk;

import com.vk.sdk.api.VKError;

/** Stand-in for the VK SDK's VKSdkListener: the outcome of a sign-in. */
public abstract class VKSdkListener {
    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);
}
