package com.velnenor.actioncamerawearbase.utils;

import org.json.JSONObject;

/**
 * Turns message payloads into the bytes the data layer sends.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * The object's JSON text in the default charset, as sendMessage(String) encodes its text.
     */
    public static byte[] toByteArray(JSONObject object) {
        return object.toString().getBytes();
    }
}
