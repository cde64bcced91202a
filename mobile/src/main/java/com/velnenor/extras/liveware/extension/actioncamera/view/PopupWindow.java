package com.velnenor.extras.liveware.extension.actioncamera.view;

import android.content.Context;

/**
 * A {@link android.widget.PopupWindow} whose shown window can be laid out again after its
 * content changed size.
 */
public class PopupWindow extends android.widget.PopupWindow {

    /**
     * Creates a new empty popup window.
     *
     * @param context the context the popup is shown in
     */
    public PopupWindow(Context context) {
        super(context);
    }

    /**
     * Lays out the shown popup again at its current width and height. Subclasses set the new
     * size first. Nothing happens while the popup is not shown.
     */
    public void updatePopupContent() {
        if (isShowing()) {
            update(getWidth(), getHeight());
        }
    }
}
