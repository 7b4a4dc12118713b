/*
 * Stand-in for Google Play services' ConnectionResult, which can't be had here: only the members
 * the app calls. A failed connection that carries no resolution.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    private final PendingIntent mResolution;

    public ConnectionResult(PendingIntent resolution) {
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
