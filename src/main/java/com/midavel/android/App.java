package com.midavel.android;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.midavel.android.services.ServiceHelper;

import roboguice.RoboGuice;

public class App extends Application {
    private static ServiceHelper serviceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceHelper = new ServiceHelper(this);

        // @Inject App must get this instance, not a second one built by Guice
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(App.class).toInstance(App.this);
                    }
                });
    }

    public static ServiceHelper getServiceHelper() {
        return serviceHelper;
    }
}
