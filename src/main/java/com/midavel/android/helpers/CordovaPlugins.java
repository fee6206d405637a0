package com.midavel.android.helpers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.midavel.android.AppActivity;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;

@Singleton
public class CordovaPlugins {
    @Inject BitrixMobile bitrixMobile;

    /**
     * The plugin Cordova created and runs, once a page has called it; before that the menu page's
     * (Cordova makes it when asked), and the injected one while there is no menu page.
     */
    public BitrixMobile getBitrixMobile() {
        // This needs AppActivity.instance and its drawer controller to exist when called.
        WebViewFragment menu = AppActivity.instance.drawerController.getLeft();
        // Each link is checked because the menu page may not have its web view or plugin manager
        // yet.
        if (BitrixMobile.instance == null && menu != null && menu.getWeb() != null && menu.getWeb().pluginManager != null)
            return (BitrixMobile) menu.getWeb().pluginManager.getPlugin("BitrixMobile");
        return BitrixMobile.instance != null ? BitrixMobile.instance : bitrixMobile;
    }
}
