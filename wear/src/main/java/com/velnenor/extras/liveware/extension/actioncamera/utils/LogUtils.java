package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.util.Log;

/**
 * The watch app's logging helper: every line goes to the platform log under the caller's tag.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
