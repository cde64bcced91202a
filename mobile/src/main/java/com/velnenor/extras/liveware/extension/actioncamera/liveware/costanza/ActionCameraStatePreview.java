/*
 * Shows one fixed layout and registers no touch areas, so touches on this screen go nowhere. The
 * constructor only logs the start, and onDrawing leaves the layout as inflated.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.widget.RelativeLayout;

import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

/**
 * This state will be used for delete the result of taking photo or recording video.
 */
public class ActionCameraStatePreview extends ActionCameraState {

    private static final String LOG_TAG = ActionCameraStatePreview.class.getName();

    public ActionCameraStatePreview(final IStateListener listener) {
        super(STATE_PREVIEW, listener);
        LogUtils.d(LOG_TAG, "Starting new state: ActionCameraStatePreview");
    }

    @Override
    protected int getLayout() {
        return R.layout.smartwatch_preview_delete;
    }

    @Override
    protected void setupClickables() {
    }

    @Override
    protected void onDrawing(final RelativeLayout rootView, final int layout) {
    }
}
