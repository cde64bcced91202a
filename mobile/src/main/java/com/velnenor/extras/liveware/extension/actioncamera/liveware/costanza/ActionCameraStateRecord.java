/*
 * Shows the recording screen and turns a touch released anywhere on it into a stop-record request
 * to the state listener. The layout is fixed, and drawing changes nothing in it.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.widget.RelativeLayout;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

public class ActionCameraStateRecord extends ActionCameraState {

    private static final String LOG_TAG = ActionCameraStateRecord.class.getName();

    public ActionCameraStateRecord(final IStateListener listener) {
        // State 2. The only action offered is stopping the recording.
        super(STATE_RECORD, listener);
        LogUtils.d(LOG_TAG, "Starting new state: ActionCameraStateRecord");
    }

    @Override
    protected int getLayout() {
        return R.layout.smartwatch_record;
    }

    @Override
    protected void setupClickables() {

        // This is the only button this state registers, so no other area of the screen competes
        // for the touch.
        final TouchButton screenButton = new TouchButton();
        // Covers the whole 220x176 area, so any touch with action 2 stops recording.
        screenButton.setPosition(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        screenButton.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(final ControlTouchEvent event) {
                // Press and move events are ignored, so one tap sends one stop request, and it is
                // sent when the finger lifts.
                if (event != null && event.getAction() == ControlTouchEvent.ACTION_RELEASE) {
                    mIStateListener.requestStopRecord();
                }
            }
        });
    }

    /**
     * Left empty: the record layout is shown as it is, with no text set at draw time.
     */
    @Override
    protected void onDrawing(final RelativeLayout rootView, final int layout) {
    }
}
