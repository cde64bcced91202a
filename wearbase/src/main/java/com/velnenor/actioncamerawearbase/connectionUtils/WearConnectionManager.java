/*
 * Contract shared by WearConnectionImpl and the activity and fragment bases, which forward each
 * call to an impl. It is package-private, so only this package can name it.
 */
package com.velnenor.actioncamerawearbase.connectionUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.json.JSONObject;

interface WearConnectionManager {

    void connect();
    void disconnect();
    /**
     * A null message disconnects at once; otherwise the message is first sent to the connected
     * nodes.
     */
    void disconnect(String message);
    boolean isConnected();
    boolean isConnecting();
    void reconnect();
    GoogleApiClient getGoogleApiClient();
    void putData(PutDataMapRequest dataMapRequest, ResultCallback<DataApi.DataItemResult> callback);
    /**
     * Overloads without a callback report no result to the caller.
     */
    void putData(PutDataMapRequest dataMapRequest);
    void sendMessage(String path, byte[] data,
                     ResultCallback<MessageApi.SendMessageResult> callback);
    void sendMessage(String path, JSONObject messageObject,
                     ResultCallback<MessageApi.SendMessageResult> callback);
    void sendMessage(String path, byte[] data);
    void sendMessage(String path, JSONObject messageObject);
    void sendMessage(String message);
}
