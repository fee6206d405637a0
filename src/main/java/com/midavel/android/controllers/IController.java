/*
 * Contract shared by all controllers: a configure step plus access to the Activity, event manager,
 * fragments and preferences.
 */
package com.midavel.android.controllers;

import android.app.Activity;

import com.midavel.android.Pref;
import com.midavel.android.fragments.Fragments;

import roboguice.event.EventManager;

public interface IController {

    public void configure();

    public Activity getActivity();

    public EventManager getEventManager();

    public Fragments getFragments();

    public Pref getPref();

}
