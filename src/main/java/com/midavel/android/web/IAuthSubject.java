package com.midavel.android.web;

import java.util.ArrayList;

public interface IAuthSubject
{
	/**
	 * Interface fields are implicitly public static final. Every implementation shares this one
	 * mutable, unsynchronized list.
	 */
	public static ArrayList<IAuthObserver> I_AUTH_OBSERVERS = new ArrayList<IAuthObserver>();

	void registerAuthObserver(IAuthObserver authObserver);

	void removeAuthObserver(IAuthObserver authObserver);
	
	void removeAuthAllObservers();
	
	// уведомление о начале процедуры авторизации
	void onAuthStart();
	// уведомление о конце процедуры авторизации
	void onAuthFinish();
	// уведомление об успешной авторизации
	void notifyAuthAllSuccess(String json);
	// уведомление о ошибке авторизации
	void notifyAuthAllFail(String json);
}
