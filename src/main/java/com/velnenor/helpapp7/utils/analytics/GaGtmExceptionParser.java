package com.velnenor.helpapp7.utils.analytics;

import android.content.Context;

/**
 * Reports uncaught exceptions to the data layer as fatal exceptions.
 */
public final class GaGtmExceptionParser implements Thread.UncaughtExceptionHandler {

    private final Context mContext;

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private GaGtmExceptionParser(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        mContext = context;
        mPreviousHandler = previousHandler;
    }

    /**
     * Installs the handler once; an uncaught exception is pushed, then handed to the handler that
     * was there before.
     */
    public static void enableExceptionParsing(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof GaGtmExceptionParser)) {
            Thread.setDefaultUncaughtExceptionHandler(new GaGtmExceptionParser(context, current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        GaGtmUtils.pushDeepException(mContext, thread.getName() + ": " + throwable);
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
