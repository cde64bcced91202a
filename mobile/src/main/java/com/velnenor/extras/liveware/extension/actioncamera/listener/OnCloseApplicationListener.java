/*
 * Callback interface for a request to close the application.
 */
package com.velnenor.extras.liveware.extension.actioncamera.listener;

public interface OnCloseApplicationListener {

    void onCloseApplication();

}
