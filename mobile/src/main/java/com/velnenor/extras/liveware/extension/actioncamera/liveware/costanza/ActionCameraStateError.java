/*
 * Shows a fixed error screen with no touch buttons, drawn over the shared background frame.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.content.Context;
import android.widget.RelativeLayout;

import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

public class ActionCameraStateError extends ActionCameraState {

    private static final String LOG_TAG = ActionCameraStateError.class
            .getName();

    /**
     * Constructor
     * @param context the context.
     * @param listener the IStateListener.
     */
    public ActionCameraStateError(final Context context,
            final IStateListener listener) {

        // The context argument is unused; the base constructor still resets the touch buttons,
        // leaving none active.
        super(ActionCameraState.STATE_ERROR, listener);
        LogUtils.d(LOG_TAG, "Starting new state: ActionCameraStateError");
    }

    @Override
    protected void setupClickables() {
        // There are no clickables
    }

    @Override
    protected int getLayout() {
        // The error layout is static; onDrawing changes nothing before it is drawn.
        return R.layout.smartwatch_error;
    }

    @Override
    protected void onDrawing(final RelativeLayout root, final int layoutId) {
        // Not in use.
    }
}
