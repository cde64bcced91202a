/*
 * Base activity for watch screens that owns one WearConnectionImpl and forwards every
 * WearConnectionManager call to it. onCreate registers the activity itself as the connection,
 * failure, message, data and node listener, then starts connecting. onDestroy asks onDisconneting
 * for a farewell message and disconnects with it. Subclasses override the empty hooks to receive
 * events, and may override onDisconneting to send a message before teardown.
 */
package com.velnenor.actioncamerawearbase.connectionUtils;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.velnenor.actioncamerawearbase.OnDisconnetListener;

import org.json.JSONObject;

/**
 * Implements the Play services listener interfaces so the activity itself can be passed to setup
 * in every listener slot.
 */
public class WearConnectionActivityBase extends WearableActivity
                                implements ConnectionCallbacks,
                                OnConnectionFailedListener,
                                MessageApi.MessageListener,
                                DataApi.DataListener,
                                NodeApi.NodeListener,
                                WearConnectionManager,
                                OnDisconnetListener {

    /**
     * Created in onCreate; every forwarding method dereferences it, so calling one before onCreate
     * throws NullPointerException.
     */
    private WearConnectionImpl mConnectionLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectionLayer = new WearConnectionImpl();
        // The same object fills all five listener slots: setup hands the connection and failure
        // callbacks to the client builder and keeps the other three for connect to register.
        mConnectionLayer.setup(getApplicationContext(),
                this, this, this, this, this);
        // Runs after setup, so the client exists; connecting is asynchronous, so isConnected may
        // still be false on return, and onConnected reports when the connection completes.
        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the default null from onDisconneting the client is torn down at once; a subclass
        // message is sent first, and teardown waits for the send results, which may arrive after
        // the activity is destroyed.
        disconnect(onDisconneting());
    }

    /**
     * The empty hooks below run because this activity was registered as the node, data and message
     * listener; override them to react.
     */
    @Override
    public void onPeerConnected(Node peer) {
        // when a peer connects to the camera device
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        // when a peer disconnects from the camera device
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // when a data update (or delete) takes place
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // when a message is received
    }

    /**
     * onConnectionFailed, onConnected and onConnectionSuspended come from the builder callbacks
     * set in setup.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // when failed to connect to any peer
    }

    @Override
    public void onConnected(Bundle bundle) {
        // when connected to the camera device(android wear)
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // when connection is suspended
    }

    /**
     * Each call also adds the three Wearable listeners to the same client again.
     */
    @Override
    public void connect() {
        mConnectionLayer.connect();
    }

    @Override
    public void disconnect() {
        mConnectionLayer.disconnect();
    }

    @Override
    public boolean isConnected() {
        return mConnectionLayer.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return mConnectionLayer.isConnecting();
    }

    @Override
    public void reconnect() {
        mConnectionLayer.reconnect();
    }

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return mConnectionLayer.getGoogleApiClient();
    }

    @Override
    public void putData(PutDataMapRequest dataMapRequest,
                        ResultCallback<DataApi.DataItemResult> callback) {
        mConnectionLayer.putData(dataMapRequest, callback);
    }

    @Override
    public void putData(PutDataMapRequest dataMapRequest) {
        mConnectionLayer.putData(dataMapRequest);
    }

    @Override
    public void sendMessage(String path, byte[] data,
                            ResultCallback<MessageApi.SendMessageResult> callback) {
        mConnectionLayer.sendMessage(path, data, callback);
    }

    @Override
    public void sendMessage(String path, JSONObject messageObject,
                            ResultCallback<MessageApi.SendMessageResult> callback) {
        mConnectionLayer.sendMessage(path, messageObject, callback);
    }

    @Override
    public void sendMessage(String path, byte[] data) {
        mConnectionLayer.sendMessage(path, data);
    }

    @Override
    public void sendMessage(String path, JSONObject messageObject) {
        mConnectionLayer.sendMessage(path, messageObject);
    }

    @Override
    public void sendMessage(String message) {
        mConnectionLayer.sendMessage(message);
    }

    /**
     * Null disconnects at once; any other string is sent on PATH_WEAR_MESSAGE to each connected
     * node before the client disconnects.
     */
    @Override
    public void disconnect(String message) {
        mConnectionLayer.disconnect(message);
    }

    /**
     * Returning null means no farewell message is sent; override to return one.
     */
    @Override
    public String onDisconneting() {
        return null;
    }
}
