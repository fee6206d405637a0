package com.midavel.android.helpers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.midavel.android.plugin.BitrixMobile;

@Singleton
public class CordovaPlugins {
    @Inject BitrixMobile bitrixMobile;

    /**
     * The plugin Cordova created and runs, once a page has called it; the injected one before that.
     */
    public BitrixMobile getBitrixMobile() {
        return BitrixMobile.instance != null ? BitrixMobile.instance : bitrixMobile;
    }
}
