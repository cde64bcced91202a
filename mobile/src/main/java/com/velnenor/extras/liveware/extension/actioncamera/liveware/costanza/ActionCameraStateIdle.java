/*
 * Idle screen for photo or video on the watch, choosing one of eight layouts from the state, the
 * mode-switch flag and how recently the aim control was pressed. setupClickables registers three
 * TouchButton areas in the order switch, aim, full screen, and TouchButton dispatch gives a touch
 * to the first enabled area that holds it. A release on the switch asks the listener for the other
 * idle state, one on the screen starts recording or takes a picture, and one on aim asks for a
 * camera frame. A delayed run() on the shared handler redraws once the aim window has lapsed, and
 * finish() cancels that callback.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

/**
 * Idle state for photo (0) or video (1). The aiming button requests a frame from the camera to help the user aim.
 */
public class ActionCameraStateIdle extends ActionCameraState implements Runnable {

    private static final String LOG_TAG = ActionCameraStateIdle.class.getSimpleName();

    private static final int AIM_BUTTON_WIDTH = 48; // 48x48

    private static final int AIM_BUTTON_HEIGHT = 48;

    private static final int SWITCH_BUTTON_WIDTH = 40;

    private static final int SWITCH_BUTTON_HEIGHT = 40;

    /**
     * Milliseconds after an aim press during which getLayout picks the variants without the aim
     * control and further aim releases are ignored.
     */
    private static final long AIM_PRESS_DELAY = 5000;

    private final boolean mIsViewfinderActive;

    /**
     * Starts at 0, so until the first aim press the check in getLayout is false and a with-aim
     * layout is chosen.
     */
    private long mAimLastPressed;

    private final Handler mHandler;

    private boolean mShowModeSwitch;

    private TouchButton mAimButton;

    public ActionCameraStateIdle(final int state, final IStateListener listener, final boolean isViewfinderActive,
            final Handler handler, final boolean showModeSwitch) {
        super(state, listener);
        // Only the two idle state codes are accepted; any other value fails construction before
        // anything is logged or stored.
        if (state != STATE_IDLE_PHOTO && state != STATE_IDLE_VIDEO) {
            throw new IllegalArgumentException(String.format("Invalid idle state (%d)", state));
        }
        LogUtils.d(LOG_TAG, String.format("Starting new state: ActionCameraStateIdle (%d)", state));
        mIsViewfinderActive = isViewfinderActive;
        // When disabled, TouchButton skips the aim button, and touches in its corner fall through
        // to the screen button.
        mAimButton.setEnable(!mIsViewfinderActive);
        mAimLastPressed = 0;
        mHandler = handler;
        mShowModeSwitch = showModeSwitch;
    }

    @Override
    protected int getLayout() {
        final int layout;
        // Inside the aim window the plain layouts are used, otherwise the with-aim ones; for
        // example, a press at t=10000 gives plain layouts until t=15000 and with-aim layouts from
        // then on.
        if (System.currentTimeMillis() < mAimLastPressed + AIM_PRESS_DELAY) {
            if (getState() == STATE_IDLE_VIDEO) {
                if (mShowModeSwitch) {
                    layout = R.layout.smartwatch_idle_video;
                } else {
                    layout = R.layout.smartwatch_idle_video_no_mode_switch;
                }
            } else {
                if (mShowModeSwitch) {
                    layout = R.layout.smartwatch_idle_photo;
                } else {
                    layout = R.layout.smartwatch_idle_photo_no_mode_switch;
                }
            }
        } else {
            if (getState() == STATE_IDLE_VIDEO) {
                if (mShowModeSwitch) {
                    layout = R.layout.smartwatch_idle_video_with_aim;
                } else {
                    layout = R.layout.smartwatch_idle_video_with_aim_no_mode_switch;
                }
            } else {
                if (mShowModeSwitch) {
                    layout = R.layout.smartwatch_idle_photo_with_aim;
                } else {
                    layout = R.layout.smartwatch_idle_photo_with_aim_no_mode_switch;
                }
            }
        }
        return layout;
    }

    @Override
    protected void setupClickables() {

        final TouchButton switchButton = new TouchButton();
        // Covers Rect(180, 68, 220, 108); it is registered before the full-screen button, so
        // touches here never reach the picture or record action.
        switchButton.setPosition(180, 68, SWITCH_BUTTON_WIDTH, SWITCH_BUTTON_HEIGHT);
        switchButton.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(final ControlTouchEvent event) {
                // Only the release acts, and it toggles between the two idle states, so a press
                // and move alone changes nothing.
                if (event != null && event.getAction() == ControlTouchEvent.ACTION_RELEASE) {
                    if (getState() == STATE_IDLE_VIDEO) {
                        if (mIStateListener != null) {
                            mIStateListener.requestStateChange(STATE_IDLE_PHOTO);
                        }
                    } else {
                        if (mIStateListener != null) {
                            mIStateListener.requestStateChange(STATE_IDLE_VIDEO);
                        }
                    }
                }
            }
        });

        final TouchButton aimButton = new TouchButton();
        mAimButton = aimButton;
        // Registered second, so while enabled a release inside Rect(0, 0, 48, 48) is taken here
        // rather than by the screen button.
        aimButton.setPosition(0, 0, AIM_BUTTON_WIDTH, AIM_BUTTON_HEIGHT);
        aimButton.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(final ControlTouchEvent event) {
                if (event != null && event.getAction() == ControlTouchEvent.ACTION_RELEASE) {
                    // Releases inside the 5000 ms window are dropped, so one frame request and one
                    // pending redraw exist per window.
                    if (System.currentTimeMillis() > mAimLastPressed + AIM_PRESS_DELAY) {
                        mAimLastPressed = System.currentTimeMillis();
                        updateLayout();
                        mIStateListener.requestCameraFrame();
                        // The extra 500 ms means the redraw runs after the window has closed; from
                        // the press at t=10000 it runs near t=15500, past 15000, so the with-aim
                        // layout returns.
                        mHandler.postDelayed(ActionCameraStateIdle.this, AIM_PRESS_DELAY + 500);
                    }
                }
            }
        });

        final TouchButton screenButton = new TouchButton();
        // Spans the whole display but is registered last, so it only gets touches outside the
        // enabled switch and aim areas.
        screenButton.setPosition(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        screenButton.setOnTouchListener(new TouchButton.OnTouchListener() {

            @Override
            public void onTouch(final ControlTouchEvent event) {
                if (event != null && event.getAction() == ControlTouchEvent.ACTION_RELEASE) {
                    if (getState() == STATE_IDLE_VIDEO) {
                        mIStateListener.requestStartRecord();
                    } else {
                        mIStateListener.requestTakePicture();
                    }
                }
            }
        });
    }

    @Override
    protected void finish() {
        // Drops the pending aim-window redraw so a finished state does not call updateLayout
        // later.
        mHandler.removeCallbacks(this);
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
        updateLayout();
    }

    @Override
    protected void onFrameReady() {
        super.onFrameReady();
        // Redraws after the base class handles the new frame, so the fetched aim frame shows on
        // the current layout.
        updateLayout();
    }

    @Override
    protected void onDrawing(final RelativeLayout rootView, final int layout) {
        final TextView tips = (TextView)rootView.findViewById(R.id.costanza_screen_text);
        // Only the four mode-switch layouts set the tip text; the no-mode-switch variants keep
        // whatever text their layout defines.
        switch (layout) {
            case R.layout.smartwatch_idle_photo:
                tips.setText("");
                break;
            case R.layout.smartwatch_idle_photo_with_aim:
                tips.setText(ActionCameraApp.getAppContext().getResources()
                        .getString(R.string.ACE_COSTANZA_TIPS_PHOTO));
                break;
            case R.layout.smartwatch_idle_video:
                tips.setText("");
                break;
            case R.layout.smartwatch_idle_video_with_aim:
                tips.setText(ActionCameraApp.getAppContext().getResources()
                        .getString(R.string.ACE_COSTANZA_TIPS_VIDEO));
                break;
        }
    }

    // AIM_PRESS_DELAY elapsed!
    @Override
    public void run() {
        // Redraws only while ActionCameraApp reports its activity running; otherwise the layout is
        // picked up on the next resume().
        if (ActionCameraApp.isActivityRunning()) {
            updateLayout();
        }
    }

}
