/*
 * Callbacks an auth subject calls at start, finish, success and failure of authorization.
 */
package com.midavel.android.web;

public interface IAuthObserver {
	void onStartAuth();
	void onFinishAuth(IAuthSubject authSubject);
	void throwSuccessAuthCallback(IAuthSubject authSubject, String json);
	void throwFailCallback(IAuthSubject authSubject, String json);
}
