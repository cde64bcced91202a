/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A call handed to the data layer when it is made; its result reaches the callback on the main
 * looper.
 */
public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(Callable<R> call) {
        try {
            mResult = call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }

    /** The in-process layer answers at once, so the time-out is never reached. */
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
