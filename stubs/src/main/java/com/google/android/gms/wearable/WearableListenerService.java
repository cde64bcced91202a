/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * An app's service that the data layer starts for each message sent to this node. It is found
 * through the manifest: a service with an intent filter for {@link #BIND_LISTENER_INTENT_ACTION}.
 */
public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION =
            "com.google.android.gms.wearable.BIND_LISTENER";

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs one message through a new instance, as the data layer does when it starts it. */
    final void deliver(Context context, MessageEvent messageEvent) {
        attachBaseContext(context);
        onCreate();
        onMessageReceived(messageEvent);
        onDestroy();
    }
}
