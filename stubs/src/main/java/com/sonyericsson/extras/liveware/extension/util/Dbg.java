/* Stand-in for the accessory host's extension SDK (not served by any registry): its debug log. */
package com.sonyericsson.extras.liveware.extension.util;

import android.util.Log;

/** Logging of the extension SDK. */
public final class Dbg {

    private static final String TAG = "ExtensionSdk";

    private Dbg() {
    }

    /** Logs an error with its cause. */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
