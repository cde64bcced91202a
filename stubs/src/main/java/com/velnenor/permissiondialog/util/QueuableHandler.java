/* Stand-in for the permission-dialog library (not served by any registry): a handler that holds
 * its messages while its owner is paused. */
package com.velnenor.permissiondialog.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler on the creating thread's looper that processes messages only while resumed. It starts
 * paused; a message arriving while paused is kept if {@link #storeMessage} accepts it (else
 * dropped) and is processed, in arrival order, after {@link #resume}.
 */
public abstract class QueuableHandler extends Handler {

    private final List<Message> mQueue = new ArrayList<>();
    private boolean mPaused = true;

    /** A handler on the looper of the thread that creates it. */
    protected QueuableHandler() {
        super(Looper.myLooper());
    }

    /** Whether a message arriving while paused is kept for the resume. */
    protected abstract boolean storeMessage(Message message);

    /** Processes a message while resumed. */
    protected abstract void processMessage(Message message);

    /** Holds the messages from now on. */
    public final synchronized void pause() {
        mPaused = true;
    }

    /** Processes from now on, beginning with the held messages. */
    public final synchronized void resume() {
        mPaused = false;
        for (Message message : mQueue) {
            sendMessage(message);
        }
        mQueue.clear();
    }

    @Override
    public final void handleMessage(Message message) {
        synchronized (this) {
            if (mPaused) {
                if (storeMessage(message)) {
                    // The looper recycles the message after this call: keep a copy.
                    mQueue.add(Message.obtain(message));
                }
                return;
            }
        }
        processMessage(message);
    }
}
