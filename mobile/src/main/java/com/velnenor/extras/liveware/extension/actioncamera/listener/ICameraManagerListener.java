package com.velnenor.extras.liveware.extension.actioncamera.listener;

import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;

/**
 * Callbacks from the camera manager. SimpleCameraManagerListener supplies empty versions for
 * implementers that need only some of them.
 */
public interface ICameraManagerListener {

    /**
     * On start fetching.
     */
    void onStartFetching();

    /**
     * On stop fetching.
     */
    void onStopFetching();

    /**
     * On fetch.
     *
     * @param payload the simple liveview slicer payload object
     */
    void onFetch(SimpleLiveviewSlicer.Payload payload);

    /**
     * On progress indicator.
     *
     * @param show true/false for showing or hiding the
     *            progress indicator, respectively
     */
    void onProgressIndicator(boolean show);

    /**
     * On picture preview.
     *
     * @param url the location of the picture to preview
     */
    void onPicturePreview(String url);

    /**
     * On setup complete.
     */
    void onSetupComplete();

    /**
     * On last picture handled.
     */
    void onLastPictureHandled();

    /**
     * On close connection.
     */
    void onCloseConnection();

    /**
     * On camera WiFi disconnected.
     */
    void onCameraWifiDisconnected();

    /**
     * Signals that a picture download is under way. It passes no URL, unlike onPicturePreview.
     */
    void onDownloadingPicture();
}
