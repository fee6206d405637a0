/*
 * Abstract base that every controller extends. Guice injects the Activity, the RoboGuice
 * EventManager, Pref and Fragments into its private fields, and the getters expose them to satisfy
 * IController, while each subclass supplies configure. Field injection happens only after the
 * constructor returns, so subclasses must not call these getters from their constructors.
 */
package com.midavel.android.controllers;

import android.app.Activity;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.fragments.Fragments;
import com.google.inject.Inject;

import roboguice.event.EventManager;

public abstract class Controller implements IController {

    @Inject
    private Activity mActivity;

    @Inject
    private EventManager mEventManager;

    @Inject
    private Pref mPref;

    @Inject
    private Fragments mFragments;

    private AppActivity mAppActivity;

    public Activity getActivity() {
        return mActivity;
    }

    public EventManager getEventManager() {
        return mEventManager;
    }

    public Fragments getFragments() {
        return mFragments;
    }

    public Pref getPref() {
        return mPref;
    }

}
