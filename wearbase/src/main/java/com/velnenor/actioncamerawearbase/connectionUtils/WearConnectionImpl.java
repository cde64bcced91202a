/*
 * Wraps a GoogleApiClient for the Wearable API. setup builds the client and records the message,
 * data and node listeners; connect starts the client and registers them; disconnect unregisters
 * them and stops the client, optionally after sending a farewell message. Messages are broadcast:
 * each send first queries the connected nodes, then sends the same path and bytes to every node.
 * setup must run before any other method, because all of them use the client it builds.
 */
package com.velnenor.actioncamerawearbase.connectionUtils;

import static com.velnenor.actioncamerawearbase.WearConstants.PATH_WEAR_MESSAGE;
import static com.velnenor.actioncamerawearbase.WearConstants.WEAR_TAG;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.actioncamerawearbase.OnDisconnetListener;
import com.velnenor.actioncamerawearbase.utils.ByteUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Also implements the listener interfaces itself, so setup(Context) can use this instance with its
 * empty handlers.
 */
public class WearConnectionImpl implements WearConnectionManager,
                ConnectionCallbacks,
                OnConnectionFailedListener,
                MessageApi.MessageListener,
                DataApi.DataListener,
                NodeApi.NodeListener, OnDisconnetListener {

    /**
     * Upper bound, in seconds, that the connected-node query waits before its callback runs.
     */
    private static final int GET_NODES_CONNECTION_TIMEOUT_SECONDS = 5;
    /**
     * Built by setup and null until then.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Registered in connect and removed in disconnect; removal targets whichever listeners the
     * latest setup stored.
     */
    private MessageApi.MessageListener mMessageListener;
    private DataApi.DataListener mDataListener;
    private NodeApi.NodeListener mNodeListener;

    private static void getNodes(GoogleApiClient googleClient,
                                 ResultCallback<NodeApi.GetConnectedNodesResult> callback) {
        // The callback runs when the node list arrives or when 5 seconds pass, whichever comes
        // first.
        Wearable.NodeApi.getConnectedNodes(googleClient).setResultCallback(
                callback, GET_NODES_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Connection and failure callbacks go into the builder here; the other three are stored and
     * registered only when connect runs.
     */
    public final void setup(Context context,
                            ConnectionCallbacks connectionCallback,
                            OnConnectionFailedListener connectionFailedCallback,
                            MessageApi.MessageListener messageListener,
                            DataApi.DataListener dataListener,
                            NodeApi.NodeListener nodeListener) {
        // Checked up front because the builder needs a context; only the application context is
        // passed to it.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        mMessageListener = messageListener;
        mDataListener = dataListener;
        mNodeListener = nodeListener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                context.getApplicationContext());
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(connectionCallback);
        builder.addOnConnectionFailedListener(connectionFailedCallback);
        mGoogleApiClient = builder.build();
    }

    /**
     * Routes every callback to this instance, so events reach the empty handlers below and are
     * dropped.
     */
    public final void setup(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        mMessageListener = this;
        mDataListener = this;
        mNodeListener = this;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                context.getApplicationContext());
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mGoogleApiClient = builder.build();
    }

    @Override
    public final void connect() {
        // connect returns before the connection is made; the listeners are added right after it,
        // on the same client.
        mGoogleApiClient.connect();
        Wearable.MessageApi.addListener(mGoogleApiClient, mMessageListener);
        Wearable.DataApi.addListener(mGoogleApiClient, mDataListener);
        Wearable.NodeApi.addListener(mGoogleApiClient, mNodeListener);
    }

    @Override
    public final void disconnect() {
        // Same as disconnect(null): immediate teardown with no message.
        disconnect(null);
    }

    @Override
    public void disconnect(String messageWhenDisconnecting) {
        // Null takes the synchronous path, removing the three listeners before the client
        // disconnects.
        if (messageWhenDisconnecting == null) {
            Wearable.MessageApi.removeListener(mGoogleApiClient, mMessageListener);
            Wearable.DataApi.removeListener(mGoogleApiClient, mDataListener);
            Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
            mGoogleApiClient.disconnect();
        } else {
            // getBytes uses the platform default charset, which is UTF-8 on Android. Teardown runs
            // in the per-node send result, so it runs once for each connected node. With no
            // connected nodes it runs once, with a null result.
            sendMessageImpl(PATH_WEAR_MESSAGE, messageWhenDisconnecting.getBytes(),
                    new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                    Wearable.MessageApi.removeListener(mGoogleApiClient, mMessageListener);
                    Wearable.DataApi.removeListener(mGoogleApiClient, mDataListener);
                    Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
                    mGoogleApiClient.disconnect();
                }
            });
        }
    }

    @Override
    public final boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    @Override
    public final boolean isConnecting() {
        return mGoogleApiClient.isConnecting();
    }

    /**
     * Only restarts the client; listeners are neither removed nor re-added here.
     */
    @Override
    public final void reconnect() {
        mGoogleApiClient.reconnect();
    }

    /**
     * Exposes the shared client for Wearable calls not wrapped by this class.
     */
    @Override
    public final GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    private void putDataImpl(PutDataMapRequest dataMapRequest,
                         ResultCallback<DataApi.DataItemResult> callback) {
        // Converts the map request into a data-layer request; putDataItem is asynchronous and
        // returns a PendingResult.
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(
                mGoogleApiClient, request);
        // A null callback leaves the result unobserved, so the caller learns nothing of success or
        // failure.
        if (callback != null) {
            pendingResult.setResultCallback(callback);
        }
    }

    @Override
    public final void putData(PutDataMapRequest dataMapRequest,
                              ResultCallback<DataApi.DataItemResult> callback) {
        putDataImpl(dataMapRequest, callback);
    }

    @Override
    public final void putData(PutDataMapRequest dataMapRequest) {
        // Passes a null callback, so the put is not followed up.
        putData(dataMapRequest, null);
    }

    /**
     * Asynchronous. It first queries connected nodes, then sends the same path and data to each
     * node. A non-null callback is set on every send, so it fires once per node. A null or empty
     * node list sends nothing, and a non-null callback fires once with a null result.
     */
    private void sendMessageImpl(final String path, final byte[] data,
                             final ResultCallback<MessageApi.SendMessageResult> callback) {
        // Only exceptions raised while starting the node query reach this catch; the code in
        // onResult runs later, outside it.
        try {
            getNodes(mGoogleApiClient, new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    List<Node> nodeList = getConnectedNodesResult.getNodes();
                    // For zero nodes with a callback, onResult(null) is the one signal the caller
                    // gets, so callbacks must accept a null result.
                    if ((nodeList == null || nodeList.isEmpty()) && callback != null) {
                        callback.onResult(null);
                    }
                    // A null list skips the loop, and an empty one runs it zero times.
                    if (nodeList != null) {
                        for (Node node : nodeList) {
                            // node.getId() addresses each send to a single node; with nodes A and
                            // B, the same path and bytes go out twice, each with its own
                            // PendingResult.
                            PendingResult<MessageApi.SendMessageResult> pending =
                                    Wearable.MessageApi.sendMessage(mGoogleApiClient,
                                            node.getId(), path, data);
                            if (callback != null) {
                                pending.setResultCallback(callback);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Logs this fixed text under the tag "WEAR WearConnectionImpl"; the exception itself
            // is not included.
            Log.d(WEAR_TAG + WearConnectionImpl.class.getSimpleName(),
                    "exception still to be handled");
        }
    }

    @Override
    public final void sendMessage(String path, byte[] data,
            ResultCallback<MessageApi.SendMessageResult> callback) {
        sendMessageImpl(path, data, callback);
    }

    @Override
    public final void sendMessage(String path, JSONObject messageObject,
                                  ResultCallback<MessageApi.SendMessageResult> callback) {
        // Converts the JSON with ByteUtils.toByteArray, then follows the byte-array path.
        sendMessage(path, ByteUtils.toByteArray(messageObject), callback);
    }

    @Override
    public final void sendMessage(String path, byte[] data) {
        // No callback, so the sender gets no per-node results.
        sendMessage(path, data, null);
    }

    @Override
    public void sendMessage(String path, JSONObject messageObject) {
        sendMessage(path, messageObject, null);
    }

    @Override
    public final void sendMessage(String message) {
        // Sends on PATH_WEAR_MESSAGE with no callback; a null message throws NullPointerException
        // at getBytes before any node query.
        sendMessage(PATH_WEAR_MESSAGE, message.getBytes());
    }

    /**
     * Never called by this class: disconnect() passes null itself, and the base classes call their
     * own onDisconneting.
     */
    @Override
    public String onDisconneting() {
        return null;
    }

    /**
     * Empty handlers that receive events when this instance is registered, as setup(Context) does.
     */
    @Override
    public void onPeerConnected(Node node) {

    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
