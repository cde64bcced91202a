/*
 * Delivers a callback to each non-null entry of a listener list on the main thread. Construction
 * queues the work, and subclasses supply the action for each listener through onNotify.
 */
package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class Notifier  {

    public Notifier(final ArrayList<?> listenersList) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(listenersList);
            }
        });

    }

    private void notifyListeners(ArrayList<?> listenersList) {
        if (listenersList != null && !listenersList.isEmpty()) {
            // The copy is taken when the task runs, so adding or removing listeners inside
            // onNotify does not disturb this loop.
            ArrayList<?> listeners = (ArrayList<?>) listenersList.clone();
            for (Object listener: listeners) {
                if (listener != null) {
                    onNotify(listener);
                }
            }
        }
    }

    protected abstract void onNotify(Object listener);
}
