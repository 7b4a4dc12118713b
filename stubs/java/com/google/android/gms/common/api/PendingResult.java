/*
 * Stand-in for Google Play services' PendingResult, which can't be had here: the result is known
 * when it is made, so the callback is answered at once, on the calling (main) thread.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback, long maxWaitTime, TimeUnit timeUnit) {
        callback.onResult(mResult);
    }
}
