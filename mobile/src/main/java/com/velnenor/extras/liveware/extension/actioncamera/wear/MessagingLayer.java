package com.velnenor.extras.liveware.extension.actioncamera.wear;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;

import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * This class uses the Android Wearable message API to send messages to the connected wear
 * nodes. Messages sent while the client is not connected are queued and sent once it connects.
 */

public final class MessagingLayer implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

    private LinkedList<String> mPendingMessages = new LinkedList<String>();

    private GoogleApiClient mGoogleApiClient;

    private static MessagingLayer sInstance = null;

    /**
     * Method for getting a single instance of the MessagingLayer class.
     *
     * @return sInstance class instance.
     */
    public static MessagingLayer getInstance() {
        // Lazily created on first call; later calls return the same instance.
        if (sInstance == null) {
            sInstance = new MessagingLayer();
        }
        return sInstance;
    }

    /**
     * Private constructor building the GoogleApiClient used for sending messages.
     */
    private MessagingLayer() {

        mGoogleApiClient = new GoogleApiClient.Builder(ActionCameraApp.getAppContext())
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
    }

    /**
     * Connects the GoogleApiClient unless it is already connected or connecting.
     */
    public void startGoogleApiClient() {

        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Flushes the messages queued while the client was disconnected.
        sendPendingMessages();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Sends the message to all connected nodes, or queues it and starts connecting if the
     * client is not connected.
     *
     * @param message The message to send.
     */
    public void sendDataLayerMessage(final String message) {

        // Null or empty messages are dropped here and never queued.
        if (!TextUtils.isEmpty(message)) {
            if (mGoogleApiClient.isConnected()) {

                // Runs after the node lookup completes, so the send is asynchronous; if no node is
                // connected the message is dropped, not queued.
                ResultCallback<NodeApi.GetConnectedNodesResult> resultCallback
                    = new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

                        for (Node node : getConnectedNodesResult.getNodes()) {
                            // This path string must match the one MobileListenerService checks;
                            // both sides use the default charset for the bytes.
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                    "MESSAGE_RECEIVED_PATH",
                                    message.getBytes(Charset.defaultCharset()));
                        }
                    }
                };
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                        resultCallback);
            } else {
                // Queued in arrival order; onConnected drains the queue through
                // sendPendingMessages.
                mPendingMessages.offer(message);
                if (!mGoogleApiClient.isConnecting()) {
                    startGoogleApiClient();
                }
            }
        }
    }

    /**
     * Internal method for processing the pending messages queue.
     */
    private void sendPendingMessages() {

        if (!mPendingMessages.isEmpty()) {

            // Take the count up front, since each poll shrinks the queue
            int pendingCount = mPendingMessages.size();
            // If the client disconnects mid-drain, each message is offered back to the tail of the
            // queue, so the fixed count limits this to one pass instead of looping forever.
            for (int position = 0; position < pendingCount; position++) {
                sendDataLayerMessage(mPendingMessages.poll());
            }
        }
    }
}
