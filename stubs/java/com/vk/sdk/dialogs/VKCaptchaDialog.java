package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

/** Stand-in for the VK SDK's VKCaptchaDialog: the stand-in VKSdk never asks for a captcha, so nothing shows. */
public class VKCaptchaDialog {
    public VKCaptchaDialog(VKError captchaError) {
    }

    public void show() {
    }
}
