/*
 * Tracks whether the activity is on its first load and broadcasts first-start events (start,
 * finish, success and failure) to the inherited I_FIRST_START_OBSERVERS list. It uses the same
 * pattern as the auth layer: duplicate-free registration, then notifying from a snapshot in
 * registration order. Only the success broadcast passes this activity to observers.
 */
package com.midavel.android.context;

import android.os.Bundle;

import com.midavel.android.classes.IFirstStartObserver;
import com.midavel.android.classes.IFirstStartSubject;

import java.util.ArrayList;

/**
 * Уведомление наблюдателей о первом запуске
 */
public class FirstStartContext extends AuthContext implements IFirstStartSubject {
	private static final String mTAG = FirstStartContext.class.getSimpleName();
	/**
	 * Every new instance starts as a first load, and only setFirstLoad changes the flag.
	 */
	private boolean mIsFirstLoad = true;

    /*
    Методы класса
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public boolean isFirstLoad() {
		return mIsFirstLoad;
	}

	public void setFirstLoad(boolean isFirst) {
		mIsFirstLoad = isFirst;
	}

	public void registerFirstStartObserver(IFirstStartObserver o) {
		// An observer equal to one already registered is ignored, and new observers are appended,
		// which fixes the notification order.
		final int i = I_FIRST_START_OBSERVERS.indexOf(o);
		if (i < 0) {
			I_FIRST_START_OBSERVERS.add(I_FIRST_START_OBSERVERS.size(), o);
		}
	}

	public void removeFirstStartAllObservers() {
		I_FIRST_START_OBSERVERS.clear();
	}

	public void removeFirstStartObserver(IFirstStartObserver o) {
		// Removes only the first equal entry, and does nothing if the observer is absent.
		int i = I_FIRST_START_OBSERVERS.indexOf(o);
		if (i >= 0) {
			I_FIRST_START_OBSERVERS.remove(i);
		}
	}

	public void notifyFirstStartAllSuccess() {
		// The snapshot lets observers register or unregister during their callbacks without
		// disturbing this loop.
		final ArrayList<IFirstStartObserver> observers = new ArrayList<IFirstStartObserver>();
		int i = 0;
		while (i < I_FIRST_START_OBSERVERS.size()) {
			observers.add(I_FIRST_START_OBSERVERS.get(i));
			i++;
		}
		for (i = 0; i < observers.size(); i++) {
			final IFirstStartObserver observer = observers.get(i);
			// This is the only first-start callback that receives the activity.
			observer.throwSuccessAuthCallback(this);
		}
		observers.clear();
	}
	public void onFirstStartStart() {

		final ArrayList<IFirstStartObserver> observers = new ArrayList<IFirstStartObserver>();
		int i = 0;
		while (i < I_FIRST_START_OBSERVERS.size()) {
			observers.add(I_FIRST_START_OBSERVERS.get(i));
			i++;
		}
		for (i = 0; i < observers.size(); i++) {
			final IFirstStartObserver observer = observers.get(i);
			observer.onStartLoad();
		}
		observers.clear();
	}
	public void onFirstStartFinish() {
		final ArrayList<IFirstStartObserver> observers = new ArrayList<IFirstStartObserver>();
		int i = 0;
		while(i < I_FIRST_START_OBSERVERS.size()){
			observers.add(I_FIRST_START_OBSERVERS.get(i));
			i++;
		}
		for(i = 0; i < observers.size(); i++){
			final IFirstStartObserver observer = observers.get(i);
			observer.onFinishLoad();
		}
		observers.clear();
	}

	public void notifyFirstStartAllFail() {
		final ArrayList<IFirstStartObserver> observers = new ArrayList<IFirstStartObserver>();
		int i = 0;
		while (i < I_FIRST_START_OBSERVERS.size()) {
			observers.add(I_FIRST_START_OBSERVERS.get(i));
			i++;
		}
		for (i = 0; i < observers.size(); i++) {
			final IFirstStartObserver observer = observers.get(i);
			observer.onFailLoad();
		}
		observers.clear();
	}
}
