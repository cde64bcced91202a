/*
 * Base fragment with the same forwarding as the activity base, but tied to the resumed state.
 * onCreate only builds the WearConnectionImpl and registers the fragment in all five listener
 * slots. onResume connects, and onPause disconnects using the message from onDisconneting. A
 * connection therefore exists only between resume and pause, and each resume connects again and
 * re-adds the listeners.
 */
package com.velnenor.actioncamerawearbase.connectionUtils;

import android.app.Fragment;
import android.os.Bundle;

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
 * Extends the framework Fragment, so getActivity returns the hosting Activity.
 */
public class WearConnectionFragmentBase extends Fragment
                                    implements ConnectionCallbacks,
                                    OnConnectionFailedListener,
                                    MessageApi.MessageListener,
                                    DataApi.DataListener,
                                    NodeApi.NodeListener,
                                    WearConnectionManager, OnDisconnetListener {

    /**
     * Null until onCreate; forwarding methods called earlier throw NullPointerException.
     */
    private WearConnectionImpl mConnectionLayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mConnectionLayer = new WearConnectionImpl();
        // The activity is attached before onCreate, so getActivity() is non-null here; setup gives
        // only the application context to the client builder.
        mConnectionLayer.setup(getActivity().getApplicationContext(),
                this, this, this, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, and pairs with the disconnect in onPause.
        connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // super.onPause runs first; with the default null message teardown is immediate, otherwise
        // it waits for the send results and may finish after the fragment has paused.
        disconnect(onDisconneting());
    }

    /**
     * Empty hooks; events arrive because the fragment was registered as a listener in onCreate,
     * and connect adds it again on each resume.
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
     * These three come from the client builder, which setup configures once in onCreate.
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

    /**
     * Forwards to the client's reconnect; this path does not add the three Wearable listeners
     * again.
     */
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
     * Null disconnects at once; any other string is first sent on PATH_WEAR_MESSAGE to each
     * connected node.
     */
    @Override
    public void disconnect(String message) {
        mConnectionLayer.disconnect(message);
    }

    /**
     * Returning a string here makes onPause send it before disconnecting.
     */
    @Override
    public String onDisconneting() {
        return null;
    }
}
