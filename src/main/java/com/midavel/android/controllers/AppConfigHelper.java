/*
 * Fills an AppConfig from a settings JSON object and then rebuilds the app interface. load picks
 * the regular or bootstrap reader from a resource flag, reads on a new background thread with
 * percentage progress on the splash popup when themes are enabled, then runs the caller's callback
 * followed by setupInterface on that same thread. reload rebuilds the settings source from cached
 * HTTP responses for the saved server and hands the result to load.
 */
package com.midavel.android.controllers;

import android.content.Context;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigIo;
import com.midavel.android.app_config.BootstrapAppConfigIo;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class AppConfigHelper {
    private static final Logger LOGGER = new Logger(AppConfigHelper.class.getSimpleName());


    private final Context context;
    private final AppConfig appConfig;
    private final SplashScreenController splashScreenController;


    /**
     * Passes an empty JSON object and no progress callback, and reads on the calling thread rather
     * than a new one.
     */
    public static AppConfig loadBuiltin(Context context) {
        AppConfig appConfig = new AppConfig();
        new AppConfigIo(context).load(appConfig, new JSONObject(new HashMap<String, Object>()), null);
        return appConfig;
    }


    public AppConfigHelper(Context context, AppConfig appConfig, SplashScreenController splashScreenController) {
        this.context = context;
        this.appConfig = appConfig;
        this.splashScreenController = splashScreenController;
    }


    /**
     * Returns at once, since the config is filled on the new thread; callers that need the result
     * use postCallback, which runs before setupInterface. The popup shows the reader's reported
     * value followed by a percent sign, so 40 gives "40%".
     */
    public void load(
            final JSONObject json,
            final Fn.VoidProcedure postCallback
    ) {
        final AppConfigIo io;
        if (context.getResources().getBoolean(R.bool.appConfigBootstrapMode))
            io = new BootstrapAppConfigIo(context);
        else
            io = new AppConfigIo(context);
        final boolean showProgress = context.getResources().getBoolean(R.bool.useThemes);
        if (showProgress)
            splashScreenController.showPopupLoader("0%");

        new Thread(new Runnable() {
            @Override
            public void run() {
                io.load(appConfig, json, new Fn.VoidUnary<Integer>() {
                    @Override
                    public void apply(final Integer configValueIndex) {
                        if (showProgress)
                            splashScreenController.setPopupLoaderText(String.format("%s%%", configValueIndex));
                    }
                });
                LOGGER.log("AppConfig: settings were read successfully");
                if (postCallback != null)
                    postCallback.call();
                AppActivity.instance.setupInterface();
                if (showProgress)
                    splashScreenController.hidePopupLoader();
            }
        }).start();
    }

    /**
     * Reads only from the HTTP cache: the checkout response for the saved server builds a SiteMap,
     * whose settings URL is looked up in the same cache. If there is no settings URL or no cached
     * entry for it, load gets an empty JSON object instead of null.
     */
    public void reload(Fn.VoidProcedure postCallback) {
        URL serverUrl = AppActivity.instance.mPref.getServer();
        URL checkoutUrl = Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
        JSONObject serverSettingsJson = CacheManager.getHttpStorage().get(checkoutUrl.toString(), JSONObject.class);
        SiteMap siteMap = new SiteMap(serverUrl, serverSettingsJson);

        JSONObject object = siteMap.getSettings() != null ? CacheManager.getHttpStorage().get(siteMap.getSettings(), JSONObject.class) : null;
        load(object != null ? object : new JSONObject(new HashMap<String, Object>()), postCallback);
    }

}
