package com.velnenor.extras.liveware.extension.actioncamera.listener;

import android.graphics.Bitmap;

/**
 * The listener interface for requests coming from the UI shown on the user's accessory or on the
 * phone.
 */
public interface IStateListener {

    /**
     * Requests a state change.
     *
     * @param action the requested action
     */
    void requestStateChange(int action);

    /**
     * Requests taking a picture.
     */
    void requestTakePicture();

    /**
     * Requests starting a movie recording.
     */
    void requestStartRecord();

    /**
     * Requests stopping a movie recording.
     */
    void requestStopRecord();

    /**
     * Method to handle the button state and UI update.
     *
     * @param bitmap the bitmap to show
     */
    void requestUpdateLayout(Bitmap bitmap);

    /**
     * Start WiFi connection with action camera using the app.
     */
    void requestStartConnect();

    /**
     * Takes no argument, so the implementer decides which preview is removed.
     */
    void requestPreviewDelete();

    /**
     * Requests a camera frame. Unlike requestUpdateLayout, no bitmap is passed in.
     */
    void requestCameraFrame();
}
