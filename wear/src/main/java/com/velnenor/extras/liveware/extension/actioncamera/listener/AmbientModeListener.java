package com.velnenor.extras.liveware.extension.actioncamera.listener;

/**
 * Each enter call pairs with an exit call that restores the normal look.
 */
public interface AmbientModeListener {

    /**
     * Have got a call to enter ambient mode
     */
    void onEnterAmbient();

    /**
     * Have got a call to exit ambient mode
     */
    void onExitAmbient();

    void onAmbientUpdate();
}
