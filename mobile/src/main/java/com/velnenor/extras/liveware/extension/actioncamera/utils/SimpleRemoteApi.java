package com.velnenor.extras.liveware.extension.actioncamera.utils;

import com.velnenor.extras.liveware.extension.actioncamera.CameraConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Calls the camera's remote API: one JSON-RPC request per method, POSTed to the "camera"
 * service of the {@link ServerDevice}. Each method returns the camera's reply, which holds either
 * "result" or "error". A call the camera does not answer in time throws {@link TimeoutException}.
 */
public class SimpleRemoteApi {

    private static final String LOG_TAG = SimpleRemoteApi.class.getSimpleName();

    private static final String CAMERA_SERVICE = "camera";

    /** Time in milliseconds a call waits for the camera. */
    private static final int TIMEOUT = 5000;

    /** Time in milliseconds a long-polling getEvent waits: the camera holds it until a change. */
    private static final int LONG_POLLING_TIMEOUT = 10000;

    /** The error code of a picture that the camera is still taking (see awaitTakePicture). */
    private static final int ERROR_STILL_CAPTURING = 41;

    private final String mCameraUrl;

    private int mRequestId;

    public SimpleRemoteApi(ServerDevice device) {
        String actionListUrl = device.getActionListUrl(CAMERA_SERVICE);
        mCameraUrl = actionListUrl == null ? null : actionListUrl + "/" + CAMERA_SERVICE;
    }

    public JSONObject getAvailableApiList() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_AVAILABLE_API_LIST);
    }

    public JSONObject getApplicationInfo() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_APPLICATION_INFO);
    }

    public JSONObject startRecMode() throws IOException, TimeoutException {
        return call(CameraConstants.API_START_REC_MODE);
    }

    public JSONObject stopRecMode() throws IOException, TimeoutException {
        return call(CameraConstants.API_STOP_REC_MODE);
    }

    /**
     * Sets the camera's clock to the given time, with its time zone and daylight saving offsets.
     */
    public JSONObject setCurrentTime(Calendar calendar) throws IOException, TimeoutException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        JSONObject time = new JSONObject();
        try {
            time.put(CameraConstants.DATE_TIME, format.format(calendar.getTime()));
            time.put(CameraConstants.TIME_ZONE_OFFSET_MINUTE, calendar.get(Calendar.ZONE_OFFSET) / 60000);
            time.put(CameraConstants.DST_OFFSET_MINUTE, calendar.get(Calendar.DST_OFFSET) / 60000);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return call(CameraConstants.API_SET_CURRENT_TIME, time);
    }

    public JSONObject getAvailableShootMode() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_AVAILABLE_SHOOT_MODE);
    }

    public JSONObject getShootMode() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_SHOOT_MODE);
    }

    public JSONObject setShootMode(String shootMode) throws IOException, TimeoutException {
        return call(CameraConstants.API_SET_SHOOT_MODE, shootMode);
    }

    public JSONObject startLiveview() throws IOException, TimeoutException {
        return call(CameraConstants.API_START_LIVEVIEW);
    }

    public JSONObject startMovieRec() throws IOException, TimeoutException {
        return call(CameraConstants.API_START_MOVIE_REC);
    }

    public JSONObject stopMovieRec() throws IOException, TimeoutException {
        return call(CameraConstants.API_STOP_MOVIE_REC);
    }

    /**
     * Takes a picture. While the camera answers that it is still taking it (a self timer runs),
     * waits for it with awaitTakePicture.
     *
     * @return the URL of the picture, or null when the camera took none
     */
    public String actTakePicture() throws IOException, TimeoutException {
        JSONObject replyJson = call(CameraConstants.API_ACT_TAKE_PICTURE);
        while (errorCode(replyJson) == ERROR_STILL_CAPTURING) {
            replyJson = call(CameraConstants.API_AWAIT_TAKE_PICTURE);
        }
        JSONArray resultsObj = replyJson.optJSONArray(CameraConstants.RESULT);
        JSONArray urls = resultsObj == null ? null : resultsObj.optJSONArray(0);
        if (urls == null || urls.isNull(0)) {
            LogUtils.w(LOG_TAG, "actTakePicture: no picture: " + replyJson);
            return null;
        }
        return urls.optString(0);
    }

    /**
     * Zooms.
     *
     * @param direction "in" or "out"
     * @param movement "start", "stop" or "1shot"
     */
    public JSONObject actZoom(String direction, String movement) throws IOException, TimeoutException {
        return call(CameraConstants.API_ACT_ZOOM, direction, movement);
    }

    public JSONObject setPostviewImageSize(String size) throws IOException, TimeoutException {
        return call(CameraConstants.API_SET_POSTVIEW_IMAGE_SIZE, size);
    }

    public JSONObject getPostviewImageSize() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_POSTVIEW_IMAGE_SIZE);
    }

    public JSONObject getSupportedSelfTimer() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_SUPPORTED_SELF_TIMER);
    }

    public JSONObject getSelfTimer() throws IOException, TimeoutException {
        return call(CameraConstants.API_GET_SELF_TIMER);
    }

    public JSONObject setSelfTimer(int seconds) throws IOException, TimeoutException {
        return call(CameraConstants.API_SET_SELF_TIMER, seconds);
    }

    /**
     * Gets the camera's state: the result array holds each kind of value at its own index (see
     * the API_INDEX_ constants of {@link CameraConstants}).
     *
     * @param longPolling true to let the camera hold the reply until something changes
     */
    public JSONObject getEvent(boolean longPolling) throws IOException, TimeoutException {
        return request(CameraConstants.API_GET_EVENT, longPolling ? LONG_POLLING_TIMEOUT : TIMEOUT,
                new Object[] {longPolling});
    }

    private JSONObject call(String method, Object... params) throws IOException, TimeoutException {
        return request(method, TIMEOUT, params);
    }

    private JSONObject request(String method, int timeout, Object[] params)
            throws IOException, TimeoutException {
        if (mCameraUrl == null) {
            throw new IOException("The camera has no " + CAMERA_SERVICE + " service");
        }
        byte[] request;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("method", method);
            requestJson.put("params", new JSONArray());
            for (Object param : params) {
                requestJson.getJSONArray("params").put(param);
            }
            requestJson.put("id", nextId());
            requestJson.put("version", "1.0");
            request = requestJson.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        LogUtils.d(LOG_TAG, "call: " + method);

        HttpURLConnection connection = (HttpURLConnection) new URL(mCameraUrl).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            throw new TimeoutException(method + ": no answer in " + timeout + " ms");
        } catch (JSONException e) {
            throw new IOException(method + ": bad reply: " + e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    private synchronized int nextId() {
        return ++mRequestId;
    }

    private static int errorCode(JSONObject replyJson) {
        JSONArray error = replyJson.optJSONArray("error");
        return error == null ? 0 : error.optInt(0);
    }
}
