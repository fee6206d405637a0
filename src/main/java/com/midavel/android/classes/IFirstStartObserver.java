/*
 * Callbacks a first-start subject sends about load start, finish, failure and successful
 * authorization.
 */
package com.midavel.android.classes;

public interface IFirstStartObserver {
    public void onStartLoad();

    public void onFinishLoad();

    public void onFailLoad();

    public void throwSuccessAuthCallback(IFirstStartSubject subject);
}
