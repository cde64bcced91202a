/*
 * Handles messages from the wear device on one path by decoding the bytes to text and
 * rebroadcasting them inside the app. The messages "app/start" and "app/finish" also open the
 * connect activity or close the application.
 */
package com.velnenor.extras.liveware.extension.actioncamera.wear;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;

import java.nio.charset.Charset;

/**
 * This class listen to the messages coming from the wear device and broadcast
 * them locally for further processing.
 */
public class MobileListenerService extends WearableListenerService {

    /**
     * Simple name of class, used for logging.
     */
    private static final String LOG_TAG = MobileListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {

        // Only an exact match on this path is handled here. Every other path goes to the base
        // class.
        if (messageEvent.getPath().equals("MESSAGE_RECEIVED_PATH")) {

            // The bytes are decoded with the default charset, so the sender must encode with a
            // matching one.
            String message = new String(messageEvent.getData(), Charset.defaultCharset());
            // Broadcast message locally
            Intent messageIntent = new Intent();
            // Local receivers must register for this action and read the text from the "message"
            // extra.
            messageIntent.setAction("message-forwarded-from-data-layer");
            messageIntent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

            // The broadcast goes out first, so listeners also see the start and finish commands.
            if ("app/start".equals(message)) {
                ActionCameraApp.openConnectActivity();
            } else if ("app/finish".equals(message)) {
                ActionCameraApp.closeApplication();
            }

        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
