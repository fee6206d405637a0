/*
 * Keeps a registry of authentication observers in the inherited I_AUTH_OBSERVERS list and
 * broadcasts auth start, finish, success and failure to them in registration order. Each broadcast
 * iterates over a copy of the list, so an observer that registers or removes itself inside its
 * callback changes only later broadcasts. The finish, success and failure callbacks receive this
 * activity, while the start callback gets no arguments.
 */
package com.midavel.android.context;

import android.os.Bundle;

import com.midavel.android.web.IAuthObserver;
import com.midavel.android.web.IAuthSubject;

import java.util.ArrayList;

/**
 * Уведомление наблюдателей об авторизации
 */
public class AuthContext extends CordovaContext implements IAuthSubject {
	private static final String mTAG = AuthContext.class.getSimpleName();
	public boolean isAlreadyAuthBegun = false;

    /*
    Методы класса
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	public void registerAuthObserver(IAuthObserver o) {
		// indexOf goes by equals, so an observer equal to one already present is ignored, and new
		// ones go to the end.
		final int i = I_AUTH_OBSERVERS.indexOf(o);
		if (i < 0) {
			I_AUTH_OBSERVERS.add(I_AUTH_OBSERVERS.size(), o);
		}
	}

	public void removeAuthAllObservers() {
		I_AUTH_OBSERVERS.clear();
	}

	public void removeAuthObserver(IAuthObserver o) {
		// Only the first equal entry is removed, and an observer that is not registered is a
		// no-op.
		int i = I_AUTH_OBSERVERS.indexOf(o);
		if (i >= 0) {
			I_AUTH_OBSERVERS.remove(i);
		}
	}

	public void notifyAuthAllSuccess(String s) {
		// The copy protects the loop from observers that change the list during
		// throwSuccessAuthCallback.
		for(IAuthObserver authObserver: new ArrayList<IAuthObserver>(I_AUTH_OBSERVERS)) {
			authObserver.throwSuccessAuthCallback(this, s);
		}
	}
	public void onAuthStart() {

		// The snapshot is taken by index before any callback runs, with the same effect as the
		// copy in notifyAuthAllSuccess.
		final ArrayList<IAuthObserver> observers = new ArrayList<IAuthObserver>();
		int i = 0;
		while (i < I_AUTH_OBSERVERS.size()) {
			observers.add(I_AUTH_OBSERVERS.get(i));
			i++;
		}
		for (i = 0; i < observers.size(); i++) {
			final IAuthObserver observer = observers.get(i);
			observer.onStartAuth();
		}
		observers.clear();
	}
	public void onAuthFinish() {
		final ArrayList<IAuthObserver> observers = new ArrayList<IAuthObserver>();
		int i = 0;
		while(i < I_AUTH_OBSERVERS.size()){
			observers.add(I_AUTH_OBSERVERS.get(i));
			i++;
		}
		for(i = 0; i < observers.size(); i++){
			final IAuthObserver observer = observers.get(i);
			observer.onFinishAuth(this);
		}
		observers.clear();
	}

	public void notifyAuthAllFail(String s) {
		final ArrayList<IAuthObserver> observers = new ArrayList<IAuthObserver>();
		int i = 0;
		while (i < I_AUTH_OBSERVERS.size()) {
			observers.add(I_AUTH_OBSERVERS.get(i));
			i++;
		}
		for (i = 0; i < observers.size(); i++) {
			final IAuthObserver observer = observers.get(i);
			observer.throwFailCallback(this, s);
		}
		observers.clear();
	}

}
