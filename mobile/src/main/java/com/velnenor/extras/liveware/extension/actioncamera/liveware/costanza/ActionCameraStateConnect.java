/*
 * Shows the connect screen, whose single touch button opens the connect activity when the touch is
 * released. Nothing is drawn on top of the layout beyond the shared background frame.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.content.Context;
import android.widget.RelativeLayout;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

public class ActionCameraStateConnect extends ActionCameraState {

    private static final String LOG_TAG = ActionCameraStateConnect.class
            .getName();

    /**
     * Constructor
     * @param context the context.
     * @param listener the IStateListener.
     */
    public ActionCameraStateConnect(final Context context,
            final IStateListener listener) {

        // The context argument is not used; the base constructor resets the touch buttons and
        // calls setupClickables.
        super(ActionCameraState.STATE_CONNECT, listener);
        LogUtils.d(LOG_TAG, "Starting new state: ActionCameraStateConnect");
    }

    @Override
    protected void setupClickables() {

        TouchButton button = new TouchButton();
        // One button spans most of the 220 by 176 display, so nearly any touch lands on it.
        button.setPosition(15, 15, 205, 161);
        button.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(ControlTouchEvent event) {
                // Touch released.
                if (event != null && event.getAction()
                        == ControlTouchEvent.ACTION_RELEASE) {

                    ActionCameraApp.openConnectActivity();
                }
            }
        });
    }

    @Override
    protected int getLayout() {

        return R.layout.smartwatch_connect;
    }


    @Override
    protected void onDrawing(final RelativeLayout root, final int layoutId) {
        // Not in use.
    }
}
