package com.midavel.android;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.midavel.android.net.NetUtils;
import com.midavel.android.services.ServiceHelper;

import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.RoboGuice;

public class App extends Application {
    private static ServiceHelper serviceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so getServiceHelper returns null until this has run in the process.
        serviceHelper = new ServiceHelper(this);

        // @Inject App must get this instance, not a second one built by Guice
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AbstractModule() {
                    @Override
                    protected void configure() {
                        // Ties App to this instance, so every injection point shares the one that
                        // owns serviceHelper.
                        bind(App.class).toInstance(App.this);
                    }
                });
    }

    public static ServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * A new client per call, over the app's trust store: callers change its timeouts and cookie store.
     */
    public DefaultHttpClient getHttpClient() {
        // Callers get their own client and can change it without affecting others.
        return NetUtils.createHttpClient(NetUtils.sslSocketFactory);
    }
}
