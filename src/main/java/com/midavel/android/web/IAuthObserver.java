package com.midavel.android.web;

public interface IAuthObserver {
	void onStartAuth();
	void onFinishAuth(IAuthSubject authSubject);
	void throwSuccessAuthCallback(IAuthSubject authSubject, String Json);
	void throwFailCallback(IAuthSubject authSubject, String Json);
}
