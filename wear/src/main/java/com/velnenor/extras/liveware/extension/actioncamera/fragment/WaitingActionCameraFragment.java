/*
 * Shows a waiting screen with a title and a message. While resumed, it polls by passing a
 * status-query message to the inherited sendMessage every two seconds. The poll runnable reposts
 * itself through a handler created on the first resume and is removed in onPause. The ambient
 * callbacks switch the root background between black and white and restyle both texts together
 * through updateTextViews.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

public class WaitingActionCameraFragment extends FragmentBase {

    private TextView mTitleText;
    private TextView mMessageText;

    private Handler mHandler;

    private final int QUERY_STATUS_TIME = 2000;

    /**
     * Each run queues the next one after QUERY_STATUS_TIME ms, so a single post from onResume
     * keeps polling until removeCallbacks.
     */
    private final Runnable mQueryStatusRunnable = new Runnable() {
        @Override
        public void run() {
            sendMessage("conn/query/status");
            mHandler.postDelayed(this, QUERY_STATUS_TIME);
        }
    };

    public static Fragment getNewInstance() {
        return new WaitingActionCameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ActionCameraApp.LayoutResource.WAITING.getLayoutId(), null);
        mTitleText = (TextView) view.findViewById(R.id.tv_action_camera);
        mMessageText = (TextView) view.findViewById(R.id.tv_waiting_connection);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reused across resumes, so onPause removes the callback from the same handler it was
        // posted to.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(mQueryStatusRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mQueryStatusRunnable);
        }
    }

    /**
     * Applies one style to both texts: ambient mode gives white text with antialiasing off,
     * otherwise the gray color resource with antialiasing on. Both text views must already be set
     * by onCreateView.
     */
    private void updateTextViews(boolean isInAmbientMode) {
        TextView[] texts = {
                mTitleText, mMessageText
        };
        for (TextView text : texts) {
            text.getPaint().setAntiAlias(!isInAmbientMode);
            text.setTextColor(isInAmbientMode ? Color.WHITE : getResources()
                    .getColor(R.color.gray));
        }
    }

    @Override
    public void onEnterAmbient() {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
        }
        updateTextViews(true);
    }

    @Override
    public void onExitAmbient() {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.WHITE);
        }
        updateTextViews(false);
    }

    @Override
    public void onAmbientUpdate() {
        // Ignore
    }

}
