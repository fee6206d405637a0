package com.google.android.gms.common;

import android.app.PendingIntent;

/** Stand-in for Play services' ConnectionResult: why a connection failed and what may resolve it. */
public class ConnectionResult {
    private final PendingIntent resolution;

    public ConnectionResult(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
