/*
 * Turns local broadcasts carrying a "message" string extra into calls on one listener.
 * registerReceiver must run first: it stores the listener and subscribes to the
 * "message-forwarded-from-data-layer" action. Until then, and for intents without the extra,
 * onReceive drops everything. Fixed command strings map one-to-one to listener methods, resolution
 * strings are translated to camera size names, and timer strings carry an integer after a prefix.
 */
package com.velnenor.extras.liveware.extension.actioncamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

/** Receiver dedicated to receive the watch's messages forwarded locally from the data layer */
public class MessageReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = MessageReceiver.class.getSimpleName();

    /**
     * The integer is whatever follows this prefix; for example "timer/set/10" leads to
     * onSetTimer(10).
     */
    private static final String TIMER_SET_PREFIX = "timer/set/";

    private static final IntentFilter sMessageFilter =
            new IntentFilter("message-forwarded-from-data-layer");

    /**
     * A single listener; each registerReceiver call replaces the previous one.
     */
    private MessageReceivedListener mListener;

    /**
     * Stores the listener and starts receiving local broadcasts
     */
    public void registerReceiver(MessageReceivedListener listener) {
        mListener = listener;
        LocalBroadcastManager.getInstance(ActionCameraApp.getAppContext())
                .registerReceiver(this, sMessageFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // The listener check matters because broadcasts can be dispatched before registerReceiver
        // has stored a listener.
        if (message == null || mListener == null) {
            return;
        }

        switch (message) {
            case "conn/query/status":
                mListener.onQueryStatus();
                break;
            case "frame/request":
                mListener.onRequestFrame();
                break;
            case "preview/dismiss":
                mListener.onPreviewDismiss();
                break;
            case "picture/takepic":
                mListener.onTakePicture();
                break;
            case "action/start_rec":
                mListener.onStartRecording();
                break;
            case "action/stop_rec":
                mListener.onStopRecording();
                break;
            case "app/finish":
                mListener.onFinishApplication();
                break;
            // The watch names the picture sizes its own way; the camera's names are passed on.
            case "resolution/set/default":
                mListener.onSetResolution("Original");
                break;
            case "resolution/set/2m":
                mListener.onSetResolution("2M");
                break;
            default:
                // Only prefixed messages reach parsing. "timer/set/-3" parses and passes -3 on
                // unchecked.
                if (message.startsWith(TIMER_SET_PREFIX)) {
                    try {
                        // The substring after the prefix must be a plain decimal integer;
                        // "timer/set/" alone or "timer/set/abc" throws and is only logged.
                        mListener.onSetTimer(
                                Integer.parseInt(message.substring(TIMER_SET_PREFIX.length())));
                    } catch (NumberFormatException e) {
                        LogUtils.w(LOG_TAG, "onReceive: bad timer in " + message);
                    }
                }
                // Any other message, "app/start" included, is not for the camera.
                break;
        }
    }

    /**
     * The commands the watch sends to the phone.
     */
    public interface MessageReceivedListener {
        /**
         * From this receiver the value is always "Original" or "2M".
         */
        void onSetResolution(String resolution);

        void onSetTimer(int timer);

        void onQueryStatus();

        void onRequestFrame();

        void onPreviewDismiss();

        void onStartRecording();

        void onStopRecording();

        void onTakePicture();

        void onFinishApplication();
    }
}
