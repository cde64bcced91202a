package com.velnenor.extras.liveware.extension.actioncamera.listener;

import java.util.List;

/**
 * Listener for events notifying about change of state of the action camera.
 */
public interface ChangeListener {
    /**
     * On camera status changed.
     *
     * @param cameraStatus the camera status
     */
    void onCameraStatusChanged(String cameraStatus);

    /**
     * On zoom position changed.
     *
     * @param zoomPosition the zoom position
     */
    void onZoomPositionChanged(int zoomPosition);

    /**
     * On self timer changed.
     *
     * @param selfTimer the self timer
     */
    void onSelfTimerChanged(int selfTimer);

    /**
     * On shoot mode changed.
     *
     * @param shootingMode the shooting mode
     */
    void onShootModeChanged(String shootingMode);

    /**
     * On liveview status changed.
     *
     * @param liveviewStatus the liveview status
     */
    void onLiveviewStatusChanged(boolean liveviewStatus);

    /**
     * On api list modified.
     *
     * @param availableApiList the available api list
     */
    void onApiListModified(List<String> availableApiList);

    /**
     * On post view image size changed.
     *
     * @param postviewImageSize the postview image size
     */
    void onPostViewImageSizeChanged(String postviewImageSize);

    /**
     * Signals that a timeout was exceeded. Unlike the other callbacks, it carries no value saying
     * which operation timed out.
     */
    void onTimeoutExceded();
}
