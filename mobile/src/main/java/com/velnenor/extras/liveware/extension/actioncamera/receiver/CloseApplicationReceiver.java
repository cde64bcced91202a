/*
 * Relays a single application close broadcast to a listener supplied at construction, so the
 * holder can finish itself when another component asks the application to close. register and
 * unregister must be called as a pair with the same Context.
 */
package com.velnenor.extras.liveware.extension.actioncamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.extras.liveware.extension.actioncamera.listener.OnCloseApplicationListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

public class CloseApplicationReceiver extends BroadcastReceiver {
    /**
     * The Action Camera finish
     */
    public static final String ACTION_CLOSE_APPLICATION =
    "com.velnenor.extras.liveware.extension.actioncamera.ACTION_CLOSE_APPLICATION";

    private static final String EXTRA_TAG = "EXTRA_TAG";

    /** Action Camera finish listener*/
    private final OnCloseApplicationListener mListener;

    private static final String LOG_TAG = CloseApplicationReceiver.class.getSimpleName();

    /**
     * Constructs CloseApplicationReceiver object
     * @param listener
     */
    public CloseApplicationReceiver(OnCloseApplicationListener listener) {
        mListener = listener;
    }

    /**
     * @param context
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE_APPLICATION);
        context.registerReceiver(this, intentFilter);
    }

    /**
     * @param context
     */
    public void unregister(Context context) {
        // Android throws IllegalArgumentException here if this receiver is not currently
        // registered with that context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The extra is read only for the log line and does not affect handling.
        String tag = intent.getStringExtra(EXTRA_TAG);

        if (ACTION_CLOSE_APPLICATION.equals(action)) {
            LogUtils.d(LOG_TAG, "onReceive() Tag:" + tag);
            // Runs on the main thread of the registering context; the listener is final and must
            // be non-null.
            mListener.onCloseApplication();
        }
    }
}
