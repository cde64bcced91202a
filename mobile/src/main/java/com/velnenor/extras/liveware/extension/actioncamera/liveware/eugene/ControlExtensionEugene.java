package com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ICameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.OnCloseApplicationListener;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.CloseApplicationReceiver;
import com.velnenor.extras.liveware.extension.actioncamera.utils.Notifier;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;
import com.velnenor.permissiondialog.manager.PermissionHelper;
import com.velnenor.smartwear.swr30.Control;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * SmartWear control that draws the camera state as bitmaps. mCurrentState selects the screen, and
 * it is driven by camera manager callbacks, permission broadcasts and taps.
 */
public class ControlExtensionEugene extends Control implements ChangeListener,
        ICameraManagerListener, OnCloseApplicationListener {

    /** The current state of control. */
    private State mCurrentState = State.CONNECT;

    /** The camera manager. */
    private CameraManager mCameraManager;

    /** The close application receiver. */
    private CloseApplicationReceiver mCloseAppReceiver;

    /** The helper to verify permissions. */
    private PermissionHelper mPermissionHelper;

    /** Delayed back to IDLE runnable. */
    private static final long BACK_TO_IDLE_DELAY = TimeUnit.SECONDS.toMillis(5);

    /** Runnable to back to IDLE screens (photo or video) after some time. */
    private Runnable mBackToIdleRunnable = new Runnable() {

        @Override
        public void run() {
            // A shoot mode other than "still" or "movie" keeps the current state.
            // updateCurrentState never overwrites PHOTO_TAKEN or VIDEO_RECORDED, so this runnable
            // is one way out of those screens.
            if ("still".equals(
                    CameraManager.getInstance().getCurrentShootMode())) {
                mCurrentState = State.IDLE_PHOTO;
            } else if ("movie".equals(
                    CameraManager.getInstance().getCurrentShootMode())) {
                mCurrentState = State.IDLE_VIDEO;
            }
            updateLayout();
        }
    };

    /** Listens to all permissions change broadcasts. */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // updateLayout checks permissions first, so each broadcast either shows or clears the
        // NO_PERMISSION screen.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // simply update layout according to the new permissions
            updateLayout();
        }
    };

    /** Handler for anything UI. */
    private Handler mHandler = new Handler();

    /**
     * The possible UI states.
     */
    public static enum State {

        /** UI for IDLE state (photo). */
        IDLE_PHOTO,

        /** UI for IDLE state (video). */
        IDLE_VIDEO,

        /** UI for record state. */
        RECORD,

        /** UI for connection state. */
        CONNECT,

        /** UI for an error has occurred. */
        ERROR,

        /** UI for photo taken. */
        PHOTO_TAKEN,

        /** UI for video recorded. */
        VIDEO_RECORDED,

        /** UI for missing permission. */
        NO_PERMISSION
    }

    /**
     * Create extension for Eugene.
     * @param context The context.
     * @param controlInstanceId id of the control instance.
     * @param callback messenger of the host.
     */
    public ControlExtensionEugene(final Context context, final String controlInstanceId,
            final Messenger callback) {
        super(context, controlInstanceId, callback);
    }

    @Override
    public void onTap(long timeStamp) {

        // if activity isn't running, open the connect activity instead
        if (!ActionCameraApp.isActivityRunning()) {
            ActionCameraApp.openConnectActivity();
            updateLayout();
        } else {
            doSingleTap();
            updateLayout();
        }
    }

    @Override
    public Bitmap getPreviewImage() {
        showImage(R.drawable.a3_launcher_host);
        return super.getPreviewImage();
    }

    @Override
    public Bitmap getStartImage() {
        showImage(R.drawable.a3_launcher_host);
        return super.getStartImage();
    }

    @Override
    public void onStart() {
        // by default show logo
        showImage(R.drawable.a3_launcher_host);

        Context context = getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("all_permissions_granted");
        intentFilter.addAction("missing_permissions_detected");
        // The receivers registered here are unregistered in onStop on the same context. onStart
        // and onStop must stay paired, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.registerReceiver(mReceiver, intentFilter);
        mPermissionHelper = new PermissionHelper(context);

        mCloseAppReceiver = new CloseApplicationReceiver(this);
        mCloseAppReceiver.register(context);

        mCameraManager = CameraManager.getInstance();
        // Without a camera manager, start fails with an exception and no listeners are added.
        if (mCameraManager != null) {
            mCameraManager.addChangeListener(this);
            mCameraManager.addICameraManagerListener(this);
        } else {
            throw new IllegalArgumentException("mCameraManager == null");
        }

        setAutoStopMode(0);
    }

    @Override
    public void onStop() {
        // clear broadcaster receivers
        Context context = getContext();
        context.unregisterReceiver(mReceiver);
        mCloseAppReceiver.unregister(context);

        // remove "delayed back to IDLE" state transition
        mHandler.removeCallbacks(mBackToIdleRunnable);

        // show logo
        showImage(R.drawable.a3_launcher_host);
        mCameraManager.removeICameraManagerListener(this);
        mCameraManager.removeChangeListener(this);
        // Stopping this control also closes the whole application.
        ActionCameraApp.closeApplication();

        super.onStop();
    }

    /** Method that executes single tap action. */
    private void doSingleTap() {

        // from video recorded state, go back to idle video state
        if (State.VIDEO_RECORDED.equals(mCurrentState)) {
            mCurrentState = State.IDLE_VIDEO;

            // from picture taken state, go back to idle photo state
        } else if (State.PHOTO_TAKEN.equals(mCurrentState)) {

            new Notifier(mCameraManager.getCameraManagerListener()) {
                @Override
                public void onNotify(final Object listener) {
                    if (listener != null) {
                        ((ICameraManagerListener)listener).onLastPictureHandled();
                    }
                }
            };

            mCurrentState = State.IDLE_PHOTO;

            // camera is in IDLE state, you can now take a picture or start video
        } else if ("IDLE".equals(mCameraManager.getCurrentCameraStatus())) {

            if ("movie".equals(mCameraManager.getCurrentShootMode())) {
                mCameraManager.startMovieRec();
                mCurrentState = State.RECORD;
            } else if ("still".equals(mCameraManager.getCurrentShootMode())) {
                mCameraManager.takeAndFetchPicture();
                mCurrentState = State.IDLE_PHOTO;
            }

        } else if (State.RECORD.equals(mCurrentState)) {
            mCameraManager.stopMovieRec();

        }

    }

    /**
     * Method to update current layout state.
     */
    public void updateCurrentState() {

        // check for permissions first (this has priority over other responses)
        if (!mPermissionHelper.isAllPermissionsGranted(ActionCameraApp.getMandatoryPermissions())) {
            mCurrentState = State.NO_PERMISSION;

            // the camera can fail and recover camera status, so check for picture/video taken (and
            // a reported error, which the camera manager keeps as IDLE) to avoid interrupting them.
        } else if (!State.PHOTO_TAKEN.equals(mCurrentState)
                && !State.VIDEO_RECORDED.equals(mCurrentState)
                && !State.ERROR.equals(mCurrentState)) {

            String cameraStatus = mCameraManager.getCurrentCameraStatus();

            if ("IDLE".equals(cameraStatus)) {
                if ("movie".equals(mCameraManager.getCurrentShootMode())) {
                    mCurrentState = State.IDLE_VIDEO;
                } else if ("still".equals(
                        mCameraManager.getCurrentShootMode())) {
                    mCurrentState = State.IDLE_PHOTO;
                }
            } else if ("MovieRecording".equals(cameraStatus)) {
                mCurrentState = State.RECORD;
            } else if ("Error".equals(cameraStatus)) {
                mCurrentState = State.ERROR;
            } else if (cameraStatus == null) {
                // No status yet shows the connecting screen; a passing one (MovieSaving) keeps it.
                mCurrentState = State.CONNECT;
            }

        }
    }

    /**
     * Method that updates the layout UI according to new state of device.
     */
    public void updateLayout() {
        updateCurrentState();

        switch (mCurrentState) {
            case IDLE_PHOTO:
                assembleLayout(R.drawable.a3_photo, "");
                break;

            case IDLE_VIDEO:
                assembleLayout(R.drawable.a3_video, "");
                break;

            case RECORD:
                assembleLayout(R.drawable.a3_recording,
                        ActionCameraApp.getAppContext().getString(R.string.ACE_EUGENE_RECORDING));
                break;

            case CONNECT:
                assembleLayout(R.drawable.a3_connecting,
                        ActionCameraApp.getAppContext().getString(R.string.ACE_EUGENE_CONNECTING));
                break;

            case ERROR:
                // The error state shows a plain image with no text, rather than going through
                // assembleLayout.
                showImage(R.drawable.ac_error);
                break;

            case PHOTO_TAKEN:
                assembleLayout(R.drawable.a3_pic_taken, "");
                break;

            case VIDEO_RECORDED:
                assembleLayout(R.drawable.a3_vid_recorded, "");
                break;

            case NO_PERMISSION:
                assembleLayout(R.drawable.icon_permissions_eugene,
                        ActionCameraApp.obtainString(R.string.ERROR_EUGENE_CHECK_PERMISSIONS));
                break;

            default:
                break;
        }
    }

    /**
     * Method that assembles layout print (image and text) and shows it to users.
     * @param drawable drawable image resource
     * @param text text description (null is shown as empty text)
     */
    public void assembleLayout(int drawable, String text) {

        // With a non-null root, inflate attaches the layout to the new FrameLayout and returns
        // that FrameLayout, which is what gets rendered.
        View screenLayout = LayoutInflater.from(getContext()).inflate(R.layout.eugene_layout,
                new FrameLayout(getContext()));

        TextView screenText = (TextView)screenLayout.findViewById(R.id.screenText);
        ImageView screenImg = (ImageView)screenLayout.findViewById(R.id.screenImg);

        if (text != null) {
            screenText.setText(text);
        } else {
            screenText.setText("");
        }

        screenImg.setBackgroundResource(drawable);

        showImage(renderView(screenLayout, true));
    }

    @Override
    public void onCameraStatusChanged(String status) {
        // Remove callbacks from back to IDLE (timer functionality related)
        mHandler.removeCallbacks(mBackToIdleRunnable);

        // picture taken or video recorded update camera UI after a while & ignore all changes
        if (State.PHOTO_TAKEN.equals(mCurrentState) || State.VIDEO_RECORDED.equals(mCurrentState)) {
            mHandler.postDelayed(mBackToIdleRunnable, BACK_TO_IDLE_DELAY);

        } else if ("Error".equals(status)) {
            mCurrentState = State.ERROR;

        } else if ("MovieRecording".equals(status)) {
            mCurrentState = State.RECORD;

        } else if ("IDLE".equals(status)
                && "still".equals(mCameraManager.getCurrentShootMode())) {
            mCurrentState = State.IDLE_PHOTO;

        } else if ("IDLE".equals(status)
                && "movie".equals(mCameraManager.getCurrentShootMode())) {
            // IDLE in movie mode right after RECORD means a recording just finished.
            if (State.RECORD.equals(mCurrentState)) {
                mCurrentState = State.VIDEO_RECORDED;
                mHandler.postDelayed(mBackToIdleRunnable, BACK_TO_IDLE_DELAY);
            } else {
                mCurrentState = State.IDLE_VIDEO;
            }
        }

        // update physical layout
        updateLayout();
    }

    @Override
    public void onSetupComplete() {
        // This registers the same two listeners as onStart.
        mCameraManager = CameraManager.getInstance();
        if (mCameraManager != null) {
            mCameraManager.addChangeListener(this);
            mCameraManager.addICameraManagerListener(this);
        } else {
            throw new IllegalArgumentException("mCameraManager == null");
        }

        updateLayout();
    }

    @Override
    public void onCloseConnection() {
        // Listeners are dropped and the connecting screen is drawn directly, without updateLayout,
        // so the camera manager is not queried.
        mCameraManager.removeICameraManagerListener(this);
        mCameraManager.removeChangeListener(this);
        mCurrentState = State.CONNECT;
        assembleLayout(R.drawable.a3_connecting,
                ActionCameraApp.getAppContext().getString(R.string.ACE_EUGENE_CONNECTING));
    }

    @Override
    public void onCameraWifiDisconnected() {
        mCameraManager.removeICameraManagerListener(this);
        mCameraManager.removeChangeListener(this);
        mCurrentState = State.CONNECT;
        assembleLayout(R.drawable.a3_connecting,
                ActionCameraApp.getAppContext().getString(R.string.ACE_EUGENE_CONNECTING));
    }

    @Override
    public void onShootModeChanged(String shootMode) {
        updateLayout();
    }

    @Override
    public void onZoomPositionChanged(int zoomPosition) {
    }

    @Override
    public void onDownloadingPicture() {
    }

    @Override
    public void onApiListModified(List<String> apis) {
    }

    @Override
    public void onSelfTimerChanged(int selfTimer) {
    }

    @Override
    public void onPicturePreview(String path) {
        // Arrival of the picture preview is the only place PHOTO_TAKEN is entered.
        mCurrentState = State.PHOTO_TAKEN;
        mHandler.removeCallbacks(mBackToIdleRunnable);
        mHandler.postDelayed(mBackToIdleRunnable, BACK_TO_IDLE_DELAY);
        updateLayout();
    }

    @Override
    public void onLastPictureHandled() {
        mCurrentState = State.IDLE_PHOTO;
        updateLayout();
    }

    @Override
    public void onPostViewImageSizeChanged(String postViewImageSize) {
    }

    @Override
    public void onStartFetching() {
    }

    @Override
    public void onStopFetching() {
    }

    @Override
    public void onFetch(SimpleLiveviewSlicer.Payload payload) {
    }

    @Override
    public void onCloseApplication() {
        requestStop();
    }

    @Override
    public void onProgressIndicator(boolean show) {
    }

    @Override
    public void onTimeoutExceded() {
    }

    @Override
    public void onLiveviewStatusChanged(boolean status) {
    }
}
