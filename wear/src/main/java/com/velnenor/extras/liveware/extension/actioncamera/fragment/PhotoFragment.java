/*
 * Shows the photo page. A tap sends a take-picture message unless a capture is already in
 * progress, and startTakingPicture and stopTakingPicture, called from outside, set the state and
 * redraw. While a capture is under way, a DelayedConfirmationView ring runs for a duration taken
 * from the configured camera timer. When a timer is set, a CountDownTimer of the same length hides
 * the button and text and shows the remaining seconds. Once the ring finishes, it restarts on a
 * fixed loop until stopTakingPicture resets it.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.OnButtonListener;
import com.velnenor.extras.liveware.extension.actioncamera.model.Configuration;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The UI when photo is selected
 */
public class PhotoFragment extends FragmentBase implements View.OnClickListener {

    private static final String LOG_TAG = PhotoFragment.class.getSimpleName();

    private static final long HALF_SECOND_IN_MILLIS = 500;

    /**
     * Ring length in milliseconds when no timer is set, and the length every later loop of the
     * ring uses.
     */
    private static final long DEFAULT_PROGRESS_LOOP_TIME = 4000L;

    private TextView mActionText;

    private TextView mCountTimer;

    private ImageButton mActionButton;

    private boolean mTakingPicture = false;

    /**
     * True from the start of a timed countdown until its onFinish runs or stopTakingPicture clears
     * it.
     */
    private boolean mCountingDown = false;

    private DelayedConfirmationView mProgressView;

    private CountDownTimer mCountdown;

    private OnButtonListener mListenerButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getView() is null until onCreateView, so on a first attach this call changes nothing.
        updateUIAccordingToState();

        if (activity instanceof OnButtonListener) {
            mListenerButton = (OnButtonListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the capture state and ends any countdown, so nothing is left running for a
        // detached fragment.
        stopTakingPicture();
        mListenerButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(ActionCameraApp.LayoutResource.PHOTO.getLayoutId(), container, false);
        mActionText = (TextView) root.findViewById(R.id.activity_main_text);
        mCountTimer = (TextView) root.findViewById(R.id.tv_count_timer);
        mActionButton = (ImageButton) root.findViewById(R.id.activity_main_button);

        mActionText.setText(R.string.ACE_WEAR_TAKE_PICTURE);
        mActionButton.setImageResource(R.drawable.icon_picture);
        mActionButton.setOnClickListener(this);

        mProgressView = (DelayedConfirmationView) root.findViewById(R.id.activity_progress_button);
        mProgressView.setEnabled(false);
        mProgressView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
            @Override
            public void onTimerFinished(View view) {
                // After any run of the ring, including a timed one, the text is shown again and
                // the ring restarts at the fixed loop length. It keeps cycling until the idle
                // branch or stopTakingPicture resets it.
                mActionText.setVisibility(View.VISIBLE);
                mProgressView.setTotalTimeMs(DEFAULT_PROGRESS_LOOP_TIME);
                mProgressView.start();
            }

            @Override
            public void onTimerSelected(View view) {}
        });
        return root;
    }

    /**
     * Get the timer of the camera, in order to reduce the animation time
     *
     * @return the timer progress
     */
    private long getTimerProgress() {
        Configuration configuration = ActionCameraApp.getConfiguration();
        long timer = DEFAULT_PROGRESS_LOOP_TIME;
        // Worked example: a value such as "a/b/5" splits into three parts, and 5 parses and
        // becomes (5 + 1) seconds = 6000 ms. "a/b/0" gives the 4000 ms default. A non-numeric last
        // part throws before timer is assigned, so it is logged and the default stays. Null, or
        // any other part count, also gives the default.
        final String currentTimer = configuration.getCurrentTimer();

        if (currentTimer != null) {
            String[] pathTimer = currentTimer.split("/");
            if (pathTimer.length == 3) {
                try {
                    timer = Integer.parseInt(pathTimer[2]);

                    if (timer == 0) {
                        timer = DEFAULT_PROGRESS_LOOP_TIME;
                    } else {
                        timer = TimeUnit.SECONDS.toMillis(timer + 1);
                    }
                } catch (NumberFormatException nfe) {
                    LogUtils.w(LOG_TAG, nfe.toString());
                }
            }
        }
        return timer;
    }

    @Override
    public void onClick(View v) {
        // While a capture is in progress the tap sends nothing, but the host is still told the
        // photo button was pressed.
        if (!mTakingPicture) {
            sendMessage("picture/takepic");
        }
        if (mListenerButton != null) {
            mListenerButton.onClickButton(OnButtonListener.ButtonLayout.PHOTO);
        }
    }

    private void updateUIAccordingToState() {
        updateUIAccordingToState(getView());
    }

    private void updateUIAccordingToState(View root) {
        if (root != null) {
            // Saved and restored around setBackgroundResource so that an ambient alpha of 0 is
            // kept.
            final int currActionButtonAlpha = mActionButton.getBackground().getAlpha();

            if (mTakingPicture) {
                long timer = getTimerProgress();
                mActionText.setText(R.string.ACE_WEAR_TAKING_PICTURE);
                // The untimed case is recognized by comparing with the default, so a configured
                // 3-second timer, giving (3 + 1) * 1000 = 4000 ms, also takes this branch and
                // shows no countdown.
                if (timer == DEFAULT_PROGRESS_LOOP_TIME) {
                    mActionText.setVisibility(View.VISIBLE);
                } else {
                    // The button and text are hidden for the countdown; the timer's onFinish shows
                    // the button again, and the ring's onTimerFinished shows the text.
                    mActionButton.setVisibility(View.INVISIBLE);
                    mActionText.setVisibility(View.INVISIBLE);
                    mCountTimer.setVisibility(View.VISIBLE);
                    configureUITimer();
                    mCountingDown = true;
                }

                mActionButton.setBackgroundResource(R.drawable.button_gray_normal);
                mProgressView.setVisibility(View.VISIBLE);
                // The ring runs for the same duration as the countdown.
                mProgressView.setTotalTimeMs(timer);
                mProgressView.start();
            } else {
                mActionText.setText(R.string.ACE_WEAR_TAKE_PICTURE);
                mActionText.setVisibility(View.VISIBLE);
                mActionButton.setBackgroundResource(R.drawable.button_blue);
                mProgressView.setVisibility(View.GONE);
                mProgressView.reset();
            }
            mActionButton.getBackground().setAlpha(currActionButtonAlpha);
        }
    }

    public void startTakingPicture() {
        // There is no guard against repeated calls; each one redraws and restarts the ring.
        mTakingPicture = true;
        updateUIAccordingToState();
    }

    public boolean isTakingPicture() {
        return mTakingPicture;
    }

    public void stopTakingPicture() {
        mTakingPicture = false;
        mCountingDown = false;
        // A countdown still running ends now, so it cannot show the button during a later one.
        if (mCountdown != null) {
            mCountdown.cancel();
            // cancel() does not call onFinish, so it is called directly here to hide the count and
            // show the button again.
            mCountdown.onFinish();
        }
        if (mProgressView != null) {
            mProgressView.reset();
        }
        updateUIAccordingToState();
    }

    /**
     * Check whether the camera is in the countdown mode
     *
     * @return the mode of the camera
     */
    public boolean isCountingDown() {
        return mCountingDown;
    }

    /**
     * Configure the UI of the countdown
     */
    private void configureUITimer() {
        // Uses the same duration as the progress ring. The timer is kept, so stopTakingPicture can
        // end it early; its onFinish then runs there.
        mCountdown = new CountDownTimer(getTimerProgress(), HALF_SECOND_IN_MILLIS) {

            @Override
            public void onTick(long millis) {
                // millis is the time remaining, and toSeconds truncates, so 5,600 ms remaining
                // shows 5.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
                mCountTimer.setText(String.format(Locale.getDefault(), "%d", seconds));
            }

            @Override
            public void onFinish() {
                mCountingDown = false;
                mCountTimer.setVisibility(View.INVISIBLE);
                mActionButton.setVisibility(View.VISIBLE);
            }
        };
        mCountdown.start();
    }

    @Override
    public void onEnterAmbient() {
        // Alpha 0 hides the button background in ambient mode; onExitAmbient restores alpha 255
        // and the dark-theme text color.
        mActionButton.getBackground().setAlpha(0);
        mActionText.setTextColor(Color.WHITE);
        mActionText.getPaint().setAntiAlias(false);
    }

    @Override
    public void onExitAmbient() {
        mActionButton.getBackground().setAlpha(255);
        mActionText.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        mActionText.getPaint().setAntiAlias(true);
    }

    @Override
    public void onAmbientUpdate() {}
}
