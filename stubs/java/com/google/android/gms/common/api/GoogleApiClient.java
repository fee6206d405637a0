package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' GoogleApiClient: no Google service here. connect() answers later on
 * the main thread, as the real client does: connected, or (when a run or test sets
 * {@link #outcome} to CANCEL) failed as for a user not signed in, with a resolution: the sign-in
 * screen, whose result (RESULT_CANCELED, the user cancels) the caller hands to the activity's
 * onActivityResult. ERROR makes GoogleAuthUtil.getToken fail.
 */
public class GoogleApiClient {
    public enum Outcome { SUCCESS, CANCEL, ERROR }

    public static Outcome outcome = Outcome.SUCCESS;

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Context context;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
        context = builder.context;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = outcome != Outcome.CANCEL;
            if (connected) {
                callbacks.onConnected(null);
            } else {
                failedListener.onConnectionFailed(new ConnectionResult(PendingIntent.getActivity(context, 0,
                        new Intent("com.google.android.gms.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE)));
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        /**
         * Ignored here, as are scopes; Play services records the API to connect.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds with no API added, where Play services' build throws if addApi was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
