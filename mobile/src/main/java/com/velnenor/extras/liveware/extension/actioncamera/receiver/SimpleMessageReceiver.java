package com.velnenor.extras.liveware.extension.actioncamera.receiver;

/**
 * Empty implementation of the MessageReceiver.MessageReceivedListener listener.
 * Override the required methods to treat messages.
 */
public class SimpleMessageReceiver implements MessageReceiver.MessageReceivedListener {
    /**
     * Set resolution
     * @param resolution Resolution value
     */
    @Override
    public void onSetResolution(String resolution) {
    }

    /**
     * Set timer
     * @param timer timer delay value
     */
    @Override
    public void onSetTimer(int timer) {
    }

    /**
     * Query status
     */
    @Override
    public void onQueryStatus() {
    }

    /**
     * Request a new frame
     */
    @Override
    public void onRequestFrame() {
    }

    /**
     * Preview dismissed
     */
    @Override
    public void onPreviewDismiss() {
    }

    /**
     * Start recording video
     */
    @Override
    public void onStartRecording() {
    }

    /**
     * Stop recording video
     */
    @Override
    public void onStopRecording() {
    }

    /**
     * Take picture
     */
    @Override
    public void onTakePicture() {
    }

    /**
     * Finish all
     */
    @Override
    public void onFinishApplication() {
    }
}
