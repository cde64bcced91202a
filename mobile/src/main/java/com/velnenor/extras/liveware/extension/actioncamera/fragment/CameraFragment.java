package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.CameraConstants;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.SimpleLiveviewSurfaceView;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.SimpleCameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.MediaHelper;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;
import com.velnenor.extras.liveware.extension.actioncamera.utils.UIUtils;
import com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog;
import com.velnenor.extras.liveware.extension.actioncamera.view.PopupWindow;
import com.velnenor.extras.liveware.extension.actioncamera.view.RecordingView;
import com.velnenor.extras.liveware.extension.actioncamera.view.ScalableSquareView;
import com.velnenor.extras.liveware.extension.actioncamera.view.Zoombar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The {@link android.app.Fragment} used to show Action camera information and manage its state.
 *
 */
public class CameraFragment extends Fragment {

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} for timer
     * settings.
     */
    private static final int TIMER_SETTINGS_INDEX = 0;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} for
     * resolution settings.
     */
    private static final int RESOLUTION_SETTINGS_INDEX = 1;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} option for
     * resolution 2M.
     */
    private static final int SETTINGS_RESOLUTION_2M_INDEX = 1;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} option for
     * resolution original.
     */
    private static final int SETTINGS_RESOLUTION_DEFAULT_INDEX = 0;

    /**
     * Used to check if we didn't receive any update from the camera and in this case try to reconnect.
     */
    private static final short FROZEN_STATE_MAX_COUNT = 150;

    /**
     * Delay before refreshing the UI again.
     */
    private static final int REFRESH_UI_DELAY = 500;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} option for 2
     * seconds timer.
     */
    private static final short SETTINGS_TIMER_2_SECONDS_INDEX = 1;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} option for
     * timer 10 seconds.
     */
    private static final short SETTINGS_TIMER_10_SECONDS_INDEX = 2;

    /**
     * Index of the {@link com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog.ListItem} option for no
     * timer.
     */
    private static final short SETTINGS_TIMER_NO_TIMER_INDEX = 0;

    public static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * A {@link Button} for shooting a video/still.
     */
    private ImageButton mButtonRecStartStop;

    /**
     * A {@link ImageButton} to open the settings.
     */
    private ImageButton mButtonSettings;

    /**
     * A {@link Button} for shooting a video/still.
     */
    private ImageButton mButtonTakePicture;

    /**
     * A {@link Button} for shooting a video/still.
     */
    private ImageButton mButtonTakePictureSmall;

    /**
     * A {@link Handler} for invoke delay actions.
     */
    private Handler mHandler;

    /**
     * A {@link LinkedHashMap} that holds all the possible settings..
     */
    private LinkedHashMap<String, List<String>> mSettingsCollection = new LinkedHashMap<String, List<String>>();

    /**
     * A {@link RecordingView} we show the user while recording.
     */
    private RecordingView mRecordingIndicator;

    /**
     * A list of possible timer values.
     */
    private ArrayList<Integer> mAvailableTimers;

    /**
     * An expandable list view for the settings.
     */
    private ExpandableListView mSettingsExpandableListView;

    /**
     * A {@link PopupDialog} where are displayed all possible action camera settings.
     */
    private PopupDialog mSettingsDialog;

    /**
     * A {@link PopupDialog} where are displayed all possible action camera settings for the given resolution. Will be
     * inflated after the main settings {@link PopupDialog}.
     */
    private PopupDialog mResolutionSettingsDialog;

    /**
     * A {@link PopupDialog} where are displayed all possible action camera settings for the given self timer. Will be
     * inflated after the main settings {@link PopupDialog}.
     */
    private PopupDialog mTimerSettingsDialog;

    /**
     * A {@link SimpleLiveviewSurfaceView}.
     */
    private SimpleLiveviewSurfaceView mLiveviewSurface;

    /**
     * Media helper.
     */
    private MediaHelper mMediaHelper;

    /**
     * The current camera status.
     */
    private String mCameraStatus;

    /**
     * A list of supported camera shoot modes.
     */
    private ArrayList<String> mAvailableShootModes;

    /**
     * A {@link SimpleLiveviewSlicer.Payload} through we receive the live video frames from camera.
     */
    private SimpleLiveviewSlicer.Payload mPayload;

    /**
     * The current shoot mode.
     */
    private String mShootMode;

    /**
     * A value used to check if the system is frozen.
     */
    private int mFrozenStateCount;

    /**
     * Current connected target server device.
     */
    private ServerDevice mTargetServer;

    /**
     * A {@link ScalableSquareView}.
     */
    private ScalableSquareView mSquareView;

    /**
     * A {@link Zoombar} for displaying the current zoom level.
     */
    private Zoombar mZoombar;

    /**
     * A {@link CameraManager} to handle the Sony Camera.
     */
    private CameraManager mCameraManager;

    /**
     * Self-timer in seconds as last set or reported. The values 0 and -1 both display as no timer.
     */
    private int mCurrentTimer;

    /**
     * A list of the names of the pictures/videos taken.
     */
    private LinkedList<String> mPicturesPreviewsList = new LinkedList<String>();

    /**
     * Is the settings button visible.
     */
    private boolean mIsSettingsButtonVisible;

    /**
     * Keep track of the current chosen resolution.
     */
    private String mCurrentResolution;

    /**
     * {@link PopupWindow.OnDismissListener} used when the main settings {@link PopupDialog} is dismissed.
     */
    private PopupWindow.OnDismissListener mSettingsDialogDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Closing the main settings popup also closes any timer or resolution sub-popup and
            // restores the settings button background.
            mSettingsDialog.dismiss();
            if (mTimerSettingsDialog != null) {
                mTimerSettingsDialog.dismiss();
            }
            if (mResolutionSettingsDialog != null) {
                mResolutionSettingsDialog.dismiss();
            }
            UIUtils.fadeViewBackground(mButtonSettings, false, UIUtils.DEFAULT_BACKGROUND_ANIM_TIME);
        }
    };

    /**
     * {@link PopupDialog.OnItemClickedListener} used when an item from the {@link PopupDialog} is clicked.
     */
    private PopupDialog.OnItemClickedListener mSettingsItemClickedListener = new PopupDialog.OnItemClickedListener() {
        @Override
        public void onItemClicked(final PopupDialog dialog, View item, final int position) {
            if (mSettingsDialog == dialog) {
                // The clicked row's screen position anchors the sub-popup next to that row.
                int[] location = new int[2];
                item.getLocationOnScreen(location);

                if (position == TIMER_SETTINGS_INDEX) {
                    setupTimerSettingsDialog().show(mButtonSettings, location[0], location[1]);
                } else if (position == RESOLUTION_SETTINGS_INDEX) {
                    setupResolutionSettingsDialog().show(mButtonSettings, location[0], location[1]);
                }
            } else if (mTimerSettingsDialog == dialog) {

                // Positions must match the order in which setupTimerSettingsDialog adds its rows;
                // without a 2 second row, the 10 second row sits where that row would be.
                // mCurrentTimer is set right away, and onSelfTimerChanged overwrites it once the
                // camera reports the value.
                switch (position == SETTINGS_TIMER_2_SECONDS_INDEX
                        && !mAvailableTimers.contains(CameraConstants.TIMER_2_SECONDS)
                        ? SETTINGS_TIMER_10_SECONDS_INDEX : position) {
                    case SETTINGS_TIMER_NO_TIMER_INDEX:
                        mCameraManager.setSelfTimer(CameraConstants.TIMER_NONE);
                        mCurrentTimer = CameraConstants.TIMER_NONE;
                        break;
                    case SETTINGS_TIMER_2_SECONDS_INDEX:
                        mCameraManager.setSelfTimer(CameraConstants.TIMER_2_SECONDS);
                        mCurrentTimer = CameraConstants.TIMER_2_SECONDS;
                        break;
                    case SETTINGS_TIMER_10_SECONDS_INDEX:
                        mCameraManager.setSelfTimer(CameraConstants.TIMER_10_SECONDS);
                        mCurrentTimer = CameraConstants.TIMER_10_SECONDS;
                        break;
                }

                // Closes both popups after a choice; dismissing the main one also runs
                // mSettingsDialogDismissListener.
                dialog.dismiss();
                mSettingsDialog.dismiss();

            } else if (mResolutionSettingsDialog == dialog) {

                // Positions match the fixed order built in setupResolutionSettingsDialog:
                // "Original" at 0, 2M at 1.
                switch (position) {
                    case SETTINGS_RESOLUTION_DEFAULT_INDEX:
                        mCameraManager.setPostviewImageSize("Original");
                        mCurrentResolution = "Original";
                        break;
                    case SETTINGS_RESOLUTION_2M_INDEX:
                        mCameraManager.setPostviewImageSize("2M");
                        mCurrentResolution = "2M";
                        break;
                }
                dialog.dismiss();
                mSettingsDialog.dismiss();

            }
        }
    };

    /**
     * {@link ChangeListener} that is used when settings change state.
     */
    private final ChangeListener mEventChangeListener = new ChangeListener() {

        @Override
        public void onCameraStatusChanged(String status) {
            mCameraStatus = status;
            refreshUi();
        }

        @Override
        public void onApiListModified(final List<String> apis) {

        }

        @Override
        public void onShootModeChanged(String shootMode) {
            mAvailableShootModes = mCameraManager.getAvailableShootModes();
            mShootMode = shootMode;
            refreshUi();
        }

        @Override
        public void onLiveviewStatusChanged(boolean status) {

        }

        @Override
        public void onTimeoutExceded() {

        }

        @Override
        public void onZoomPositionChanged(int zoomPosition) {
            mSquareView.setZoom(zoomPosition);
        }

        @Override
        public void onSelfTimerChanged(int selfTimer) {

            // The timer popup is rebuilt so that its rows follow the newly supported timers.
            mAvailableTimers = mCameraManager.getSupportedSelfTimer();
            mCurrentTimer = selfTimer;

            //Send the current timer value to wear
            mCameraManager.sendTimerValueToWear(mCurrentTimer);

            setupTimerSettingsDialog();

        }

        @Override
        public void onPostViewImageSizeChanged(String postViewImageSize) {
            mCurrentResolution = postViewImageSize;

            //Send the current resolution value to wear
            mCameraManager.sendResolutionValueToWear(mCurrentResolution);

            // This only creates the popup if it does not exist yet; an existing one keeps its
            // rows.
            setupResolutionSettingsDialog();
        }
    };

    /**
     * {@link SimpleCameraManagerListener} that is used to react to camera manager events.
     */
    private SimpleCameraManagerListener mCameraManagerListener = new SimpleCameraManagerListener() {

        @Override
        public void onFetch(SimpleLiveviewSlicer.Payload payload) {
            // Frames that arrive while there is no surface are dropped, and mPayload then keeps
            // the previous frame.
            if (mLiveviewSurface != null) {
                mLiveviewSurface.addPayload(payload);
                mPayload = payload;
            }
        }

        @Override
        public void onPicturePreview(final String path) {
            updateButtonVisibility();
            // The timer is read back from the manager after a capture, so the popup summary shows
            // what the camera now holds.
            mCurrentTimer = mCameraManager.getSelfTimer();
        }

        @Override
        public void onStartFetching() {
            startFetching();
        }

        @Override
        public void onStopFetching() {
            stopFetching();
        }

        @Override
        public void onSetupComplete() {
            handleSetupComplete();
        }

        @Override
        public void onCloseConnection() {
            // A closed connection leaves nothing to configure, so any open settings popup is
            // closed.
            if (mSettingsDialog != null) {
                mSettingsDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained fragment keeps its fields and this handler across configuration changes, so
        // onCreate runs once while the views are rebuilt in onCreateView.
        setRetainInstance(true);

        ActionCameraApp app = (ActionCameraApp) ActionCameraApp.getAppContext();
        mTargetServer = app.getTargetServerDevice();
        mMediaHelper = new MediaHelper();
        // Bound to the main looper so every posted refresh runs on the UI thread whichever thread
        // posts it.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated without a parent, so the root's own layout parameters are not applied.
        View root = inflater.inflate(R.layout.activity_camera, null);

        initializeViews(root);

        return root;
    }

    public void initializeViews(View root) {

        mButtonTakePictureSmall = (ImageButton) root.findViewById(R.id.bt_still_capture_small);
        mButtonTakePicture = (ImageButton) root.findViewById(R.id.bt_still_capture);
        mButtonRecStartStop = (ImageButton) root.findViewById(R.id.bt_movie_capture);
        mButtonSettings = (ImageButton) root.findViewById(R.id.ib_settings);
        mRecordingIndicator = (RecordingView) root.findViewById(R.id.recording_indicator);
        mLiveviewSurface = (SimpleLiveviewSurfaceView) root.findViewById(R.id.surfaceview_liveview);
        mZoombar = (Zoombar) root.findViewById(R.id.zoombar);
        mSquareView = (ScalableSquareView) root.findViewById(R.id.scale_view);

        mSquareView.setOnScaleChangedListener(new ScalableSquareView.OnScaleChangedListener() {
            @Override
            public void onScaleStarted() {
                // The zoom bar fades in quickly while scaling and fades out more slowly after, so
                // it is visible only during the gesture.
                mZoombar.animate().alpha(1).setDuration(50).start();
            }

            @Override
            public void onScaleChanged(int zoom) {
                mZoombar.zoom(zoom);
            }

            @Override
            public void onScaleFinished() {
                mZoombar.animate().alpha(0).setDuration(250).start();
                // The zoom reaches the camera once the gesture ends, not on every intermediate
                // scale step.
                mCameraManager.startZoom(mSquareView.getZoom());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCameraManager = CameraManager.getInstance();
        mCameraManager.addICameraManagerListener(mCameraManagerListener);

        mCameraManager.addChangeListener(mEventChangeListener);

        if (!mCameraManager.isSetupComplete()) {
            //Setup not yet complete: notify the wearable and start without available timers.
            mCameraManager.sendStabilizingConnectionWear();
            mAvailableTimers = new ArrayList<Integer>();
        } else {
            // The return values are discarded here; gatherSettingsInfo reads these settings again
            // once setup handling runs.
            mCameraManager.getCurrentPostviewImageSize();
            mCameraManager.getSupportedSelfTimer();
        }

        initialize();


        //Check if we already have an already existing camera manager
        //If we do it means that we already had a connection
        if (mCameraManager != null) {
            // The manager is shared, so setup may already be complete before this listener was
            // added. In that case the setup handling is applied here directly.
            if (mCameraManager.isSetupComplete()) {
                handleSetupComplete();
            }
            if (!mCameraManager.isFetching()) {
                startFetching();
            }
        }
    }

    private void initialize() {
        mButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        View.OnClickListener takePictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraManager.takeAndFetchPicture();
            }
        };
        mButtonTakePicture.setOnClickListener(takePictureClickListener);
        mButtonTakePictureSmall.setOnClickListener(takePictureClickListener);

        mButtonRecStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An "Error" status only shows a toast. Otherwise the click acts only while the
                // button is enabled.
                if ("Error".equals(mCameraStatus)) {
                    ActionCameraApp.shortToast(R.string.ACE_ACTION_NOT_AVAILABLE);
                } else if (mButtonRecStartStop.isEnabled()) {
                    startStopRecordVideo();
                }


            }
        });
    }


    private void showSettingsDialog() {

        List<PopupDialog.ListItem> settingsItems = new ArrayList<PopupDialog.ListItem>();

        // Both 0 and -1 show the no-timer label. Any other value is put into the
        // ACE_SELF_TIMER_SEC pattern, e.g. 10 fills {0} with "10".
        if (mCurrentTimer != CameraConstants.TIMER_NONE && mCurrentTimer != CameraConstants.TIMER_INVALID) {
            //Format the currently selected timer value before passing it to the adapter
            String baseString = ActionCameraApp.obtainString(R.string.ACE_SELF_TIMER_SEC);
            String currentTimerValue = MessageFormat.format(baseString, mCurrentTimer);
            settingsItems.add(TIMER_SETTINGS_INDEX, new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_SET_TIMER), currentTimerValue));

        } else {
            settingsItems.add(TIMER_SETTINGS_INDEX, new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_SET_TIMER), ActionCameraApp.obtainString(R.string.ACE_NO_TIMER)));
        }

        if ("Original".equals(mCurrentResolution)) {
            settingsItems.add(RESOLUTION_SETTINGS_INDEX, new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_SET_PHOTO_RESOLUTION), ActionCameraApp.obtainString(R.string.ACE_ORIGINAL)));
        } else if (mCurrentResolution != null) {
            // Keeps only the digits of the size name, e.g. "2M" becomes "2" and "20M" becomes
            // "20". A name with no digits gives an empty value.
            String megapixels = mCurrentResolution.replaceAll("\\D", "");
            String baseString = ActionCameraApp.obtainString(R.string.ACE_MEGAPIXELS);
            String currentResolutionValue = MessageFormat.format(baseString, megapixels);
            settingsItems.add(RESOLUTION_SETTINGS_INDEX, new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_SET_PHOTO_RESOLUTION), currentResolutionValue));
        } else {
            // With no known resolution the row is shown without a current value.
            settingsItems.add(RESOLUTION_SETTINGS_INDEX, new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_SET_PHOTO_RESOLUTION)));
        }

        // The dialog is built once per view and then only refreshed. onDestroyView clears it so
        // the next view gets one bound to its own context.
        if (mSettingsDialog == null) {
            mSettingsDialog = new PopupDialog(getView().getContext(), settingsItems);
            mSettingsDialog.setOnItemClickListener(mSettingsItemClickedListener);
            mSettingsDialog.setOnDismissListener(mSettingsDialogDismissListener);
        } else {
            mSettingsDialog.updatePopupContent(settingsItems);
        }

        UIUtils.fadeViewBackground(mButtonSettings, true, UIUtils.DEFAULT_BACKGROUND_ANIM_TIME);
        mSettingsDialog.show(mButtonSettings, PopupDialog.Gravity.BOTTOM);
    }

    private PopupDialog setupTimerSettingsDialog() {

        String baseString = ActionCameraApp.obtainString(R.string.ACE_SELF_TIMER_SEC);

        List<PopupDialog.ListItem> timerSettings = new ArrayList<PopupDialog.ListItem>();

        timerSettings.add(new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_NO_TIMER)));
        // Only timers reported as supported get a row, after the always-present no-timer row.
        // mAvailableTimers must be non-null here; onActivityCreated sets it to an empty list until
        // setup completes.
        if (mAvailableTimers.contains(CameraConstants.TIMER_2_SECONDS)) {
            timerSettings.add(new PopupDialog.ListItem(
                    MessageFormat.format(baseString, CameraConstants.TIMER_2_SECONDS)));
        }

        if (mAvailableTimers.contains(CameraConstants.TIMER_10_SECONDS)) {
            timerSettings.add(new PopupDialog.ListItem(
                    MessageFormat.format(baseString, CameraConstants.TIMER_10_SECONDS)));
        }

        if (mTimerSettingsDialog == null) {
            mTimerSettingsDialog = new PopupDialog(getView().getContext(), timerSettings);
            mTimerSettingsDialog.setOnItemClickListener(mSettingsItemClickedListener);
        } else {
            mTimerSettingsDialog.updatePopupContent(timerSettings);
        }

        return mTimerSettingsDialog;
    }

    private PopupDialog setupResolutionSettingsDialog() {

        // Built only on first use, so its two rows never change afterwards and later calls simply
        // return the same dialog.
        if (mResolutionSettingsDialog == null) {

            String baseString = ActionCameraApp.obtainString(R.string.ACE_MEGAPIXELS);

            List<PopupDialog.ListItem> resolutionSettings = new ArrayList<PopupDialog.ListItem>();
            resolutionSettings.add(new PopupDialog.ListItem(ActionCameraApp.obtainString(R.string.ACE_ORIGINAL)));
            resolutionSettings.add(new PopupDialog.ListItem(MessageFormat.format(baseString, 2)));

            mResolutionSettingsDialog = new PopupDialog(getView().getContext(), resolutionSettings);
            mResolutionSettingsDialog.setOnItemClickListener(mSettingsItemClickedListener);
        }

        return mResolutionSettingsDialog;
    }

    private void startStopRecordVideo() {
        // Only IDLE starts and only MovieRecording stops; any other status leaves the button as it
        // is. The background set here is replaced on the next refreshUi.
        if ("MovieRecording".equals(mCameraStatus)) {
            mCameraManager.stopMovieRec();
            mButtonRecStartStop.setBackgroundResource(R.drawable.capture_video_stop_land);
        } else if ("IDLE".equals(mCameraStatus)) {
            mCameraManager.startMovieRec();
            mButtonRecStartStop.setBackgroundResource(R.drawable.capture_video_land);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mHandler != null) {
            // Drops pending refresh and frozen-state runnables so none of them touches the views
            // that are being destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mCameraManager != null) {
            // Pairs with the registration in onActivityCreated, so a destroyed view no longer gets
            // camera callbacks.
            mCameraManager.removeChangeListener(mEventChangeListener);
            mCameraManager.removeICameraManagerListener(mCameraManagerListener);
        }

        // On a configuration change the retained fragment keeps the camera connection and the
        // fetching. Only a real teardown closes them.
        if (!getActivity().isChangingConfigurations() && mCameraManager != null) {
            mCameraManager.closeConnection();
            mCameraManager.stopFetching();
        }

        if (mLiveviewSurface != null) {
            mLiveviewSurface.stop();
        }

        // The dialogs hold the old view's context; clearing them forces a rebuild for the next
        // view.
        mSettingsDialog = null;
        mTimerSettingsDialog = null;
        mResolutionSettingsDialog = null;
    }

    private void refreshUi() {

        if (mCameraManager.isSetupComplete()) {

            gatherSettingsInfo();

            // Captured in a final local so the delayed runnable below sees the status as it was
            // when posted, not a later value of mCameraStatus.
            final String cameraStatus = mCameraStatus;
            String shootingMode = mShootMode;

            updateButtonVisibility();

            if ("still".equals(shootingMode)) {
                if ("IDLE".equals(cameraStatus)) {

                    Intent intent = new Intent("ACTION_UPDATE_UI_STANDBY");
                    ActionCameraApp.getAppContext().sendBroadcast(intent);

                    mFrozenStateCount = 0;
                    mButtonTakePicture.setEnabled(true);
                    mButtonTakePictureSmall.setEnabled(true);
                }
            } else if ("movie".equals(shootingMode)) {
                if ("MovieRecording".equals(cameraStatus)) {

                    // Settings are not available while recording, so any open settings popup is
                    // closed.
                    if (mSettingsDialog != null) {
                        // Close the settings dialog
                        mSettingsDialog.dismiss();
                    }

                    mFrozenStateCount = 0;
                    mButtonRecStartStop.setEnabled(true);

                    Intent intent = new Intent("ACTION_UPDATE_UI_RECORDING_MOVIE");
                    ActionCameraApp.getAppContext().sendBroadcast(intent);

                    mButtonRecStartStop.setBackgroundResource(R.drawable.anim_recording);
                    // The cast requires anim_recording to be an animation drawable; any other
                    // drawable type throws here.
                    AnimationDrawable loadingAnimation = (AnimationDrawable) mButtonRecStartStop.getBackground();
                    loadingAnimation.start();
                } else {
                    mFrozenStateCount = 0;
                    Intent intent = new Intent("ACTION_UPDATE_UI_STANDBY");
                    ActionCameraApp.getAppContext().sendBroadcast(intent);

                    mButtonRecStartStop.setBackgroundResource(R.drawable.capture_video_land);
                }
            } else if ("Error".equals(cameraStatus)) {
                mFrozenStateCount = 0;
                ActionCameraApp.shortToast(R.string.ACE_ACTION_NOT_AVAILABLE);
            } else {
                // Reached when the shoot mode is neither "still" nor "movie" (null included) and
                // the status is not "Error". The camera is polled again after REFRESH_UI_DELAY
                // instead of waiting for a callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick runs every REFRESH_UI_DELAY ms and only the still-IDLE, movie
                        // and Error branches reset the count. The connection is closed on the
                        // 151st tick in a row, about 75.5 seconds (151 × 500 ms) without one of
                        // those states.
                        if (++mFrozenStateCount > FROZEN_STATE_MAX_COUNT) {

                            //No usable update for too long, close the connection
                            mCameraManager.closeConnection();
                        } else {
                            mCameraStatus = mCameraManager.getCurrentCameraStatus();
                            mShootMode = mCameraManager.getCurrentShootMode();
                            refreshUi();
                        }
                    }
                }, REFRESH_UI_DELAY);
            }

            // Retry when no shutter is visible and the camera is not idle, or when in error state.
            // An unknown shoot mode is already polled by the frozen-state runnable above.
            if (("still".equals(shootingMode) || "movie".equals(shootingMode))
                    && !(mButtonTakePicture.getVisibility() == View.VISIBLE ||
                    mButtonRecStartStop.getVisibility() == View.VISIBLE ||
                    "IDLE".equals(cameraStatus)) ||
                    "Error".equals(cameraStatus)) {
                // Re-polls when no shutter button is visible and the camera is not IDLE. The
                // runnable checks the captured status, so an "Error" status never leads to another
                // refresh from here.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!"Error".equals(cameraStatus)) {
                            refreshUi();
                        }
                    }
                }, REFRESH_UI_DELAY);
            }
        }

    }

    /**
     * Update the visibility of the various buttons based on available apis.
     */
    private void updateButtonVisibility() {
        // A null list of shoot modes counts as neither mode being allowed.
        boolean allowedRecording = mAvailableShootModes != null && mAvailableShootModes.contains("movie");
        boolean allowedStillImageShooting = mAvailableShootModes != null && mAvailableShootModes.contains("still");

        if(!mCameraManager.isZoomAvailable()){
            mSquareView.setVisibility(View.GONE);
        } else {
            mSquareView.setVisibility(View.VISIBLE);
        }

        // When neither mode is allowed, the button visibilities are left as they were.
        if (allowedRecording) {
            UIUtils.setVisible(mButtonRecStartStop);
            if (allowedStillImageShooting) {
                UIUtils.setVisible(mButtonTakePictureSmall);
            } else {
                UIUtils.setInvisible(mButtonTakePictureSmall);
            }
        } else if (allowedStillImageShooting) {
            UIUtils.setVisible(mButtonTakePicture);
            UIUtils.setInvisible(mButtonTakePictureSmall, mButtonRecStartStop);
        }

        // During recording the still and settings buttons are hidden. The indicator gets the last
        // live-view frame, or null if none has arrived yet.
        if ("MovieRecording".equals(mCameraStatus)) {
            if (mPayload != null) {
                mRecordingIndicator.startRecording(mPayload.jpegData);
            } else {
                mRecordingIndicator.startRecording(null);

            }
            UIUtils.setVisible(mRecordingIndicator);
            UIUtils.setInvisible(mButtonTakePicture, mButtonTakePictureSmall, mButtonSettings);
        } else {

            //There is no point in showing settings button if we don't have
            //either resolution change either timer

            mButtonSettings.setVisibility(mIsSettingsButtonVisible ? View.VISIBLE : View.INVISIBLE);

            mRecordingIndicator.stopRecording();
            UIUtils.setInvisible(mRecordingIndicator);
        }
    }

    /**
     * Handle what needs to be done after we received the signal that the setup was complete.
     */
    private void handleSetupComplete() {
        // Posted so gathering settings and touching views happen on the UI thread even if the
        // setup callback arrives on another thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                gatherSettingsInfo();
                refreshUi();
            }
        });
    }

    /**
     * Start the fetching for LiveView images.
     */
    private void startFetching() {
        if (mLiveviewSurface != null) {
            mLiveviewSurface.start();
        }
    }

    /**
     * Stop fetching for LiveView images.
     */
    private void stopFetching() {
        if (mLiveviewSurface != null) {
            mLiveviewSurface.stop();
        }
    }

    /**
     * Gather the current camera status and settings.
     */
    public void gatherSettingsInfo() {
        boolean imageSizeAvailable = mCameraManager.isImageSizeAvailable();
        boolean isSelfTimeAvailabe = mCameraManager.isSelftTimeAvailable();
        // The settings button is worth showing only if at least one of the image size or the
        // self-timer can be changed.
        mIsSettingsButtonVisible = imageSizeAvailable || isSelfTimeAvailabe;

        mShootMode = mCameraManager.getCurrentShootMode();
        mCameraStatus = mCameraManager.getCurrentCameraStatus();
        mShootMode = mCameraManager.getCurrentShootMode();
        mCurrentTimer = mCameraManager.getCurrentSelfTimer();
        mCurrentResolution = mCameraManager.getCurrentPostviewImageSize();
        mAvailableTimers = mCameraManager.getSupportedSelfTimer();
    }
}
