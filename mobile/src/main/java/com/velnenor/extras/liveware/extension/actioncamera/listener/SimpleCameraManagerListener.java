/*
 * Implements every ICameraManagerListener callback as a no-op, so a subclass overrides only the
 * events it handles and ignores the rest.
 */
package com.velnenor.extras.liveware.extension.actioncamera.listener;

import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;

/**
 * Empty implementation of {@link ICameraManagerListener}, to be extended by classes that only
 * need some of the callbacks.
 */
public class SimpleCameraManagerListener implements
        ICameraManagerListener {

    @Override
    public void onStartFetching() { }

    @Override
    public void onStopFetching() { }

    /**
     * Drops the payload; a subclass that uses fetched data must override this.
     */
    @Override
    public void onFetch(SimpleLiveviewSlicer.Payload payload) { }

    @Override
    public void onProgressIndicator(boolean show) { }

    @Override
    public void onPicturePreview(String url) { }

    @Override
    public void onSetupComplete() { }

    @Override
    public void onLastPictureHandled() { }

    @Override
    public void onCloseConnection() { }

    @Override
    public void onCameraWifiDisconnected() { }

    @Override
    public void onDownloadingPicture() { }
}
