/*
 * Stand-in for Google Play services' Status, which can't be had here: only the members the app
 * calls.
 */
package com.google.android.gms.common.api;

public class Status {

    private final boolean mSuccess;

    public Status(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
