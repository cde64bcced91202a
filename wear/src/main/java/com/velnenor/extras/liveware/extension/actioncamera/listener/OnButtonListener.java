/*
 * Callback reporting which of three button layouts was clicked.
 */
package com.velnenor.extras.liveware.extension.actioncamera.listener;

public interface OnButtonListener {

    void onClickButton(ButtonLayout button);

    public enum ButtonLayout {
        MOVIE, PHOTO, PREVIEW
    }
}
