/*
 * Shows a looping connection progress animation with a text label and a button. While the fragment
 * is resumed, it passes a status-query message to the inherited sendMessage every two seconds. The
 * handler-driven poll starts in onResume and stops in onPause, so it runs only while the fragment
 * is in the foreground. Tapping the button sends a finish message and closes the hosting activity.
 * The ambient callbacks switch to a black, non-antialiased look and back again. They touch views
 * set in onCreateView, so they must only arrive after it has run.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

public class StabilizingConnectionFragment extends FragmentBase implements View.OnClickListener,
        DelayedConfirmationView.DelayedConfirmationListener {

    private ImageButton mBtnConnecting;
    private DelayedConfirmationView mDelayedConnectionView;
    private TextView mTvConnecting;

    private Handler mHandler;

    /**
     * Length of one progress sweep in milliseconds. onTimerFinished restarts the sweep, so this is
     * the period of an endless loop rather than a timeout.
     */
    private static final long PROGRESS_ANIMATE = 5000;

    private final int QUERY_STATUS_TIME = 2000;

    /**
     * Reposts itself after QUERY_STATUS_TIME, so one post produces a query every 2000 ms until
     * onPause removes it.
     */
    private final Runnable mQueryStatusRunnable = new Runnable() {
        @Override
        public void run() {
            sendMessage("conn/query/status");
            mHandler.postDelayed(this, QUERY_STATUS_TIME);
        }
    };

    public static Fragment getNewInstance() {
        return new StabilizingConnectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ActionCameraApp.LayoutResource.STABILIZING.getLayoutId(), null);

        mBtnConnecting = (ImageButton) view.findViewById(R.id.activity_main_button);
        mBtnConnecting.setOnClickListener(this);

        mTvConnecting = (TextView) view.findViewById(R.id.tv_connecting);

        mDelayedConnectionView = (DelayedConfirmationView) view
                .findViewById(R.id.activity_delayed_connecting_button);
        mDelayedConnectionView.setTotalTimeMs(PROGRESS_ANIMATE);
        mDelayedConnectionView.setEnabled(false);
        mDelayedConnectionView.setListener(this);
        mDelayedConnectionView.start();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created lazily on the first resume, which runs on the main thread. It is
        // then kept across pause and resume, so removeCallbacks always targets the queue the
        // runnable was posted to.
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

    @Override
    public void onTimerFinished(View view) {
        mDelayedConnectionView.start(); // continually repeat animating
    }

    @Override
    public void onTimerSelected(View view) {
        // Do nothing
    }

    @Override
    public void onClick(View v) {
        sendMessage("app/finish");
        getActivity().finish();
    }

    @Override
    public void onEnterAmbient() {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
        }
        mDelayedConnectionView.setVisibility(View.INVISIBLE);
        // Alpha 0 hides the button background in ambient mode; onExitAmbient restores it to 255.
        mBtnConnecting.getBackground().setAlpha(0);

        mTvConnecting.getPaint().setAntiAlias(false);
        mTvConnecting.setTextColor(Color.WHITE);
    }

    @Override
    public void onExitAmbient() {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.WHITE);
        }
        mDelayedConnectionView.setVisibility(View.VISIBLE);
        mBtnConnecting.getBackground().setAlpha(255);

        mTvConnecting.getPaint().setAntiAlias(true);
        mTvConnecting.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void onAmbientUpdate() {
        // Ignore
    }

}
