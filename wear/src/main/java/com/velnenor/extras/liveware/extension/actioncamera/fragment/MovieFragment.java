/*
 * Shows the video-recording page. A tap sends a start or stop message and tells the host which
 * button was pressed, while startRecording and stopRecording, called from outside, flip the
 * recording state. While recording, a runnable on the UI handler redraws the elapsed minutes and
 * seconds once a second and reposts itself. Detach removes the runnable and attach reposts it, and
 * the instance is retained so its state survives the activity being rebuilt. The ambient handlers
 * strip the button background and text anti-aliasing.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.OnButtonListener;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * The UI when recording is selected
 */
public class MovieFragment extends FragmentBase implements View.OnClickListener {

    private static final int RECORDING_UPDATE_RATE = 1000;

    private NumberFormat mNumberFormatter;

    private TextView mActionText;

    private ImageButton mActionButton;

    /**
     * Start instant taken from SystemClock.elapsedRealtime(), which keeps counting through deep
     * sleep and is not affected by wall-clock changes.
     */
    private long mRecordingStartTime;

    private boolean mRecording = false;

    // Bound to the creating thread's looper, so the ticker runs on the UI thread. Made with the
    // fragment, as startRecording may run before onCreate.
    private Handler mHandler = new Handler();

    private Runnable mRecordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateUIAccordingToState();
            // Reposts itself, so one post keeps it ticking until removeCallbacks; each extra post
            // would start a second, independent chain.
            mHandler.postDelayed(this, RECORDING_UPDATE_RATE);
        }
    };

    private OnButtonListener mListenerButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the recording flag and start time outlive an activity
        // recreation, and onAttach then restarts the ticker.
        setRetainInstance(true);
        mNumberFormatter = NumberFormat.getIntegerInstance();
        // A minimum of two integer digits pads values, so 5 formats as "05".
        mNumberFormatter.setMinimumIntegerDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ActionCameraApp.LayoutResource.MOVIE.getLayoutId(), container, false);
        mActionText = (TextView) root.findViewById(R.id.activity_main_text);
        mActionButton = (ImageButton) root.findViewById(R.id.activity_main_button);
        mActionButton.setOnClickListener(this);
        updateUIAccordingToState(root);
        return root;
    }

    @Override
    public void onClick(View v) {
        // The tap only sends a request through sendMessage; mRecording and the display change only
        // when startRecording or stopRecording is later called.
        if (mRecording) {
            sendMessage("action/stop_rec");
        } else {
            sendMessage("action/start_rec");
        }
        if (mListenerButton != null) {
            mListenerButton.onClickButton(OnButtonListener.ButtonLayout.MOVIE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The ticker was removed on detach, so a retained fragment that is still recording
        // restarts it here.
        if (mRecording) {
            mHandler.post(mRecordingTimeRunnable);
        }

        if (activity instanceof OnButtonListener) {
            mListenerButton = (OnButtonListener) activity;
        }
    }

    @Override
    public void onDetach() {
        mHandler.removeCallbacks(mRecordingTimeRunnable);
        mListenerButton = null;
        super.onDetach();
    }

    private void updateUIAccordingToState() {
        updateUIAccordingToState(getView());
    }

    private void updateUIAccordingToState(View root) {
        if (root != null) {
            // Captured before setBackgroundResource replaces the drawable and reapplied after it,
            // so an alpha of 0 set by ambient mode survives the redraw.
            final int currActionButtonAlpha = mActionButton.getBackground().getAlpha();
            if (mRecording) {
                mActionButton.setBackgroundResource(R.drawable.button_red);
                mActionButton.setImageResource(R.drawable.icon_stop);
                updateRecordingTime();
            } else {
                mActionButton.setBackgroundResource(R.drawable.button_blue);
                mActionButton.setImageResource(R.drawable.icon_video);
                mActionText.setText(R.string.ACE_WEAR_START_RECORDING);
            }
            mActionButton.getBackground().setAlpha(currActionButtonAlpha);
        }
    }

    private void updateRecordingTime() {
        // Example: 125,500 ms elapsed gives seconds 125 % 60 = 5 and minutes 2 % 60 = 2, shown as
        // "02:05". Minutes wrap at one hour, so 3,725,000 ms also shows "02:05".
        long timeDiff = SystemClock.elapsedRealtime() - mRecordingStartTime;
        int seconds = (int) ((timeDiff / 1000) % 60);
        int minutes = (int) ((timeDiff / (1000 * 60)) % 60);
        mActionText.setText(
            MessageFormat.format("{0}:{1}", mNumberFormatter.format(minutes), mNumberFormatter
                .format(seconds)));
    }

    /**
     * Start the recording
     */
    public void startRecording() {
        // Repeat calls while already recording are ignored, which keeps the original start time
        // and a single ticker chain.
        if (!mRecording) {
            mRecording = true;
            mRecordingStartTime = SystemClock.elapsedRealtime();
            updateUIAccordingToState();
            mHandler.post(mRecordingTimeRunnable);
        }
    }

    /**
     * Stop the recording
     */
    public void stopRecording() {
        if (mRecording) {
            // Removed first so that no queued tick redraws the elapsed time after the state flips.
            mHandler.removeCallbacks(mRecordingTimeRunnable);
            mRecording = false;
            updateUIAccordingToState();
        }
    }

    /**
     *
     * @return check whether is in recording mode or not
     */
    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public void onEnterAmbient() {
        // Alpha 0 hides the button's background, and the text is drawn white without
        // anti-aliasing. onExitAmbient restores alpha 255 and the dark-theme primary text color.
        mActionButton.getBackground().setAlpha(0);
        mActionText.setTextColor(Color.WHITE);
        mActionText.getPaint().setAntiAlias(false);
    }

    @Override
    public void onExitAmbient() {
        mActionButton.getBackground().setAlpha(255);
        mActionText
            .setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        mActionText.getPaint().setAntiAlias(true);
    }

    @Override
    public void onAmbientUpdate() {}
}
