/*
 * Base of a parcelable background command. execute keeps the receiver, then either reports failure
 * at once if cancel came first or runs the subclass's doExecute, which reports through
 * notifySuccess, notifyFailure and sendProgress, each sending its result code and bundle to that
 * receiver.
 */
package com.midavel.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * A job the CommandExecutorService runs; it reports its result and progress to the receiver it was started with.
 */
public abstract class BaseCommand implements Parcelable {
    public static final String EXTRA_PROGRESS = "com.midavel.android.services.EXTRA_PROGRESS";

    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_FAILURE = 1;
    public static final int RESPONSE_PROGRESS = 2;

    private ResultReceiver callback;
    private volatile boolean cancelled = false;

    public final void execute(Intent intent, Context context, ResultReceiver callback) {
        // Stored before the cancel check so even the immediate failure reaches the receiver;
        // reports made before execute go nowhere.
        this.callback = callback;
        if (cancelled) {
            notifyFailure(new Bundle());
        } else {
            doExecute(intent, context, callback);
        }
    }

    public abstract void doExecute(Intent intent, Context context, ResultReceiver callback);

    protected void notifySuccess(Bundle data) {
        send(RESPONSE_SUCCESS, data);
    }

    protected void notifyFailure(Bundle data) {
        send(RESPONSE_FAILURE, data);
    }

    public void sendProgress(int progress) {
        Bundle data = new Bundle();
        // The receiver finds the value under EXTRA_PROGRESS, with result code RESPONSE_PROGRESS
        // (2).
        data.putInt(EXTRA_PROGRESS, progress);
        send(RESPONSE_PROGRESS, data);
    }

    private void send(int resultCode, Bundle data) {
        if (callback != null) {
            callback.send(resultCode, data);
        }
    }

    public synchronized void cancel() {
        cancelled = true;
    }
}
