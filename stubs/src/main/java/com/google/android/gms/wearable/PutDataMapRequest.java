/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** A data item built from key-value pairs, stored as their JSON text. */
public class PutDataMapRequest {
    private final String mPath;
    private final JSONObject mMap = new JSONObject();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public PutDataMapRequest putString(String key, String value) {
        try {
            mMap.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mPath, mMap.toString().getBytes(StandardCharsets.UTF_8));
    }
}
