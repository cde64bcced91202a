/*
 * Turns string messages sent as local broadcasts into calls on a single listener. registerReceiver
 * stores the listener and subscribes to the filtered action, and unregisterReceiver reverses both.
 * onReceive reads the "message" extra and dispatches exact matches through a switch. Anything
 * unmatched goes to priorityMessageOptions, which tests prefixes and substrings in a fixed order
 * and decodes Base64 payloads. The two permission messages update the shared app configuration
 * instead of the listener.
 */
package com.velnenor.extras.liveware.extension.actioncamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.model.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Receiver dedicated to receive messages forwarded locally from the data layer */
public class MessageReceiver extends BroadcastReceiver {
    /** Value to match a number **/
    private static final String DIGIT_MATCHER_PATTERN = "\\d+";
    private static final String LOG_TAG = MessageReceiver.class.getName();
    /**
     * The only target of dispatch; while null, every incoming message is dropped.
     */
    private MessageReceivedListener mListener;
    /**
     * Only local broadcasts with exactly this action reach onReceive.
     */
    private static final IntentFilter sMessageFilter = new IntentFilter("message-forwarded-from-data-layer");

    /**
     * Stores the listener and starts receiving local broadcasts
     */
    public void registerReceiver(MessageReceivedListener listener) {
        // The listener is stored before subscribing so that the first delivered broadcast already
        // finds a target.
        mListener = listener;
        LocalBroadcastManager.getInstance(ActionCameraApp.getAppContext()).registerReceiver(this, sMessageFilter);
    }

    public void unregisterReceiver() {
        // Unsubscribing before clearing the listener means any late onReceive call hits the null
        // check and returns.
        LocalBroadcastManager.getInstance(ActionCameraApp.getAppContext()).unregisterReceiver(this);
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // Guards against broadcasts without the extra and against delivery after
        // unregisterReceiver.
        if (message == null || mListener == null) {
            return;
        }

        // Exact, case-sensitive matches only; messages carrying a payload never match here and
        // fall through to default.
        switch (message) {
            case "conn/closed":
                mListener.onConnectionClosed();
                break;
            case "movie/recording":
                mListener.onMovieRecordingStarted();
                break;
            case "movie/stopped":
                mListener.onMovieRecordingStopped();
                break;
            case "still/taking_picture":
                mListener.onTakingPicture();
                break;
            case "movie":
                mListener.onShootingModeChanged("movie");
                break;
            case "still":
                mListener.onShootingModeChanged("still");
                break;
            case "preview/dismiss":
                mListener.onPreviewDismiss();
                break;
            case "app/finish":
                mListener.onFinishApplication();
                break;
            case "conn/stabilizing":
                mListener.onStablishingConnection();
                break;
            case "camera_error":
                mListener.onCameraError();
                break;
            case "conn/pending_permissions":
                // Both permission messages change the shared configuration state and do not notify
                // the listener.
                ActionCameraApp.getConfiguration().setCurrentState(Configuration.State.PENDING_PERMISSION);
                break;
            case "conn/permissions_granted":
                ActionCameraApp.getConfiguration().setCurrentState(Configuration.State.WAITING_ACTIONCAMERA);
                break;
            default:
                priorityMessageOptions(message);
                break;
        }
    }

    /**
     * Branches are tested in order and only the first hit runs, so an earlier marker wins when a
     * message contains several. Each payload is taken by cutting the marker's length from the
     * start, which assumes the marker begins the message.
     */
    private void priorityMessageOptions(String message) {
        // More complex messages are treated here
        if (message.startsWith("status/")) {
            mListener.onCameraStatusChanged(message);
        } else if (message.contains("preview/display/")) {
            // Base64.decode throws IllegalArgumentException on malformed input, which propagates
            // out of onReceive.
            byte[] encodeByte = Base64.decode(
                    message.substring("preview/display/".length()),
                    Base64.DEFAULT
            );
            // BitmapFactory returns null when the bytes are not a decodable image, and that null
            // is passed on.
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            mListener.onPicturePreview(bitmap);
        } else if (message.contains("frame/ready/")) {
            byte[] encodeByte = Base64.decode(
                    message.substring("frame/ready/".length()),
                    Base64.DEFAULT
            );
            // Frame bytes are forwarded raw, leaving image decoding to the listener.
            mListener.onPreviewReady(encodeByte);
        } else if (message.contains("mode/photo")) {
            // Mode names are mapped to the same "still"/"movie" values used by
            // onShootingModeChanged.
            mListener.onModeAvailable("still");
        } else if (message.contains("mode/video")) {
            mListener.onModeAvailable("movie");
        } else if (message.contains("timer/set/")) {
            // The whole message, marker included, is passed on for the listener to parse.
            mListener.onSetTimer(message);
        } else if (message.contains("resolution/set/")) {
            mListener.onSetResolution(message);
        } else if (message.contains("timer/list/")) {
            String timers = message.substring("timer/list/".length());
            final Matcher digitMatcher = Pattern.compile(DIGIT_MATCHER_PATTERN).matcher(timers);
            final List<String> availableTimers = new ArrayList<>();
            // Collects every run of digits, so "timer/list/0,3,10" yields ["0", "3", "10"];
            // separators are ignored and no digits gives an empty list.
            while (digitMatcher.find()) {
                availableTimers.add(digitMatcher.group());
            }
            mListener.onAvailableTimerList(availableTimers);
        }
    }

    public interface MessageReceivedListener {
        void onConnectionClosed();

        void onStablishingConnection();

        void onPreviewReady(byte[] frame);

        void onModeAvailable(String mode);

        void onTakingPicture();

        void onMovieRecordingStarted();

        void onMovieRecordingStopped();

        void onShootingModeChanged(String mode);

        void onCameraError();

        void onPreviewDismiss();

        void onFinishApplication();

        void onPicturePreview(Bitmap bitmap);

        /**
         * Receives the full message including its "status/" prefix.
         */
        void onCameraStatusChanged(String state);

        void onSetTimer(String message);

        void onSetResolution(String message);

        void onAvailableTimerList(List<String> timers);
    }
}
