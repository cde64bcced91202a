package com.velnenor.extras.liveware.extension.actioncamera.wear;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.Charset;

/**
 * This class listen to the messages coming from the phone and broadcast
 * them locally, where MessageReceiver handles them.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {

        // Only the path the phone's MessagingLayer sends on is handled here; other paths go to
        // the default handler.
        if (messageEvent.getPath().equals("MESSAGE_RECEIVED_PATH")) {

            String message = new String(messageEvent.getData(), Charset.defaultCharset());
            // Broadcast message locally
            Intent messageIntent = new Intent();
            messageIntent.setAction("message-forwarded-from-data-layer");
            messageIntent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
