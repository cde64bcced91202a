/*
 * Screen shown while a permission is pending, with one large touch area. A release anywhere inside
 * it opens the connect activity through ActionCameraApp, and no per-frame drawing is done.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.widget.RelativeLayout;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;

public class ActionCameraStatePermission extends ActionCameraState {

    private static final String LOG_TAG = ActionCameraStatePermission.class.getName();

    public ActionCameraStatePermission(final IStateListener listener) {
        // Passes the literal state code 4 to the base class, not one of the named state constants.
        super(4, listener);
    }

    @Override
    protected int getLayout() {
        return R.layout.smartwatch_pending_permission;
    }

    @Override
    protected void setupClickables() {

        final TouchButton connectButton = new TouchButton();
        // Covers Rect(15, 15, 220, 176), leaving a 15-pixel border at the top and left where
        // touches do nothing.
        connectButton.setPosition(15, 15, 205, 161);
        connectButton.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(final ControlTouchEvent event) {
                if (event != null && event.getAction() == ControlTouchEvent.ACTION_RELEASE) {
                    ActionCameraApp.openConnectActivity();
                }
            }
        });
    }

    @Override
    protected void onDrawing(final RelativeLayout rootView, final int layout) {
    }
}
