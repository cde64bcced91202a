/*
 * Closes activities when the application is asked to close. onCreate makes a
 * CloseApplicationReceiver with this activity as its listener and registers it on the application
 * context, and onDestroy unregisters it. The final onCloseApplication passes the close request to
 * the subclass's requestFinish.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.extras.liveware.extension.actioncamera.listener.OnCloseApplicationListener;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.CloseApplicationReceiver;

/**
 * Listens to broadcast requesting the application to close.
 */
public abstract class FinishableActivity extends Activity implements
        OnCloseApplicationListener {

    private CloseApplicationReceiver mCloseAppReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloseAppReceiver = new CloseApplicationReceiver(this);
        mCloseAppReceiver.register(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Unregister with the same application context used in onCreate, before the superclass
        // tears the activity down.
        mCloseAppReceiver.unregister(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public final void onCloseApplication() {
        requestFinish();
    }

    /**
     * Implemented in sub class to call {@link Activity#finish()} making
     * exception for relevant activities.
     */
    public abstract void requestFinish();

}
