/*
 * Runs the camera's control screen as a state machine in which each ActionCameraState subclass
 * draws one screen and sets up its own touch buttons, while this class decides which state is
 * current. Camera manager callbacks, the back key and the permission broadcast all lead into
 * requestNextState. That method checks the request, finishes the old state, builds the new one and
 * resumes it so it draws. States call back through IStateListener to take pictures, record,
 * connect or ask for a live view frame. onFetch stores the latest payload, and requestCameraFrame
 * decodes it into the static frame that every state draws as its background.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ICameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.BitmapUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.MediaHelper;
import com.velnenor.extras.liveware.extension.actioncamera.utils.Notifier;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;
import com.velnenor.permissiondialog.manager.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActionCameraControlExtension extends ManagedControlExtension
        implements IStateListener, ICameraManagerListener, ChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = ActionCameraControlExtension.class
            .getSimpleName();
    /**
     * Target size for sampling live view JPEGs in requestCameraFrame, the same 220 by 176 that
     * ActionCameraState renders at.
     */
    private static final int DISPLAY_HEIGHT = 176;
    private static final int DISPLAY_WIDTH = 220;
    /**
     * The state whose screen is showing; null until the first accepted requestNextState, which
     * replaces it after calling finish() on the old one.
     */
    private ActionCameraState mCurrentState;
    /**
     * Mirrors the preview preference; when false, onLastPictureHandled does nothing and
     * validateStateChange refuses STATE_PREVIEW, but only once shoot modes are known.
     */
    private boolean mEnablePreview = true;
    /**
     * Only passed into newly built idle states, so a changed preference shows at the next idle
     * screen, not on the current one.
     */
    private boolean mEnableViewFinder;
    /**
     * Reused for every live view decode; inDither is set once in the constructor, and each frame
     * rewrites inJustDecodeBounds and inSampleSize.
     */
    private final BitmapFactory.Options mFactoryOptions;
    /**
     * Null until setup is seen as complete; while it is null, validateStateChange lets every state
     * through.
     */
    private ArrayList<String> mAvailableShootModes;
    /**
     * Only the newest live view payload is kept; it is not cleared after decoding, so repeated
     * frame requests decode the same data again.
     */
    private SimpleLiveviewSlicer.Payload mPayload;
    /**
     * Set only by onShootModeChanged; read when the camera reports IDLE and when back is pressed
     * on a preview.
     */
    private int mLastIdleMode;
    private SharedPreferences mPreferences;

    /**
     * Registered in onResume and unregistered in onPause, so the permission broadcast moves to the
     * connect screen only while the extension is in front.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("all_permissions_granted".equals(action)) {
                requestNextState(ActionCameraState.STATE_CONNECT);
            }
        }
    };
    /**
     * Recomputed at the start of each requestNextState and handed to idle states; true only when
     * the camera lists more than one shoot mode.
     */
    private boolean mShowModeSwitch;

    /**
     * Create control extension.
     *
     * @param context The context.
     * @param hostAppPackageName Package name of host application.
     * @param controlManager Manager of this control.
     * @param intent The intent passed on to the control extension.
     */
    public ActionCameraControlExtension(final Context context, final String hostAppPackageName,
            final ControlManagerSmartWatch2 controlManager,
            final Intent intent) {

        super(context, hostAppPackageName, controlManager, intent);
        LogUtils.d(LOG_TAG,
                "ActionCameraControlExtension constructor");

        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(ActionCameraApp.getAppContext());
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        // Preview defaults to on and the view finder to off when the preference has never been
        // written.
        mEnablePreview = mPreferences.getBoolean(ActionCameraApp.getAppContext()
                .getResources()
                .getString(R.string.ACE_ENABLE_PREVIEW_KEY), true);

        mEnableViewFinder = mPreferences.getBoolean(ActionCameraApp.getAppContext()
                .getResources()
                .getString(R.string.ACE_VIEW_FINDER_KEY), false);

        if (this.mCurrentState != null &&
                this.mCurrentState instanceof ActionCameraStateIdle) {
            if (this.mCurrentState.getState() == ActionCameraState.STATE_IDLE_PHOTO) {
                this.mCurrentState.updateLayout();
            } else if (this.mCurrentState.getState() == ActionCameraState.STATE_IDLE_VIDEO) {
                this.mCurrentState.updateLayout();
            }
        }
        // mCameraManager is inherited; every step below and most callbacks use it, so construction
        // fails at once without it.
        if (mCameraManager == null) {
            throw new IllegalArgumentException("mCameraManager == null");
        }
        final boolean isSetupComplete = mCameraManager
                .isSetupComplete();
        // From here on, camera events arrive through this object's ChangeListener and
        // ICameraManagerListener methods.
        mCameraManager
                .addChangeListener(this);
        mCameraManager
                .addICameraManagerListener(this);
        // Set configuration.
        mFactoryOptions = new BitmapFactory.Options();
        mFactoryOptions.inDither = true;

        // mAvailableShootModes is still null when these first requests run, so validateStateChange
        // accepts them. A mode and status pair that matches none of the branches, for example
        // "still" while recording, sets no state, and mCurrentState stays null.
        if (isSetupComplete) {
            if ("movie".equals(mCameraManager
                    .getCurrentShootMode())
                    && "IDLE".equals(mCameraManager
                            .getCurrentCameraStatus())) {
                requestNextState(ActionCameraState.STATE_IDLE_VIDEO);
            } else if ("still".equals(mCameraManager
                    .getCurrentShootMode())
                    && "IDLE".equals(mCameraManager
                            .getCameraStatus())) {
                requestNextState(ActionCameraState.STATE_IDLE_PHOTO);
            } else if ("Error".equals(mCameraManager
                    .getCameraStatus())) {
                requestNextState(ActionCameraState.STATE_ERROR);
            }
            mAvailableShootModes = mCameraManager
                    .getAvailableShootModes();
        } else if (!new PermissionHelper(mContext)
                .isAllPermissionsGranted(ActionCameraApp.getMandatoryPermissions())) {

            requestNextState(ActionCameraState.STATE_PENDING_PERMISSION);
        } else {
            requestNextState(ActionCameraState.STATE_CONNECT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the screen state, even if the screen already is in the correct
        // state.
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        // The intent is sent on every resume with screen_state 2, whatever state the host screen
        // is in.
        intent.putExtra("screen_state", 2);
        sendToHostApp(intent);
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "all_permissions_granted"));

        // The base resume() redraws the state through updateLayout, so the host screen is
        // repainted after coming back.
        if (mCurrentState != null) {
            mCurrentState.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCurrentState != null) {
            // The state is paused before the receiver goes, and the catch keeps a second pause
            // from failing when the receiver is not registered.
            mCurrentState.pause();
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver already unregistered.
        }
    }

    @Override
    public void onTouch(final ControlTouchEvent event) {
        LogUtils.d(LOG_TAG, "onTouch");
        // Touches go to the static TouchButton set; each state registers its buttons in
        // setupClickables, which its constructor runs after TouchButton.reset().
        TouchButton.onTouch(event);
    }

    @Override
    public void onKey(final int action, final int keyCode, final long timeStamp) {

        // Back key released.
        if (keyCode == KEY_CODE_BACK &&
                action == KEY_ACTION_RELEASE) {
            // Only the release of the back key acts; a press or any other key is ignored.
            onBackPressed();
        }
    }

    @Override
    public void requestUpdateLayout(Bitmap bitmap) {
        // Called by ActionCameraState.updateLayout with the freshly rendered 220 by 176 bitmap; a
        // null bitmap draws nothing.
        if (bitmap != null) {
            this.showBitmap(bitmap);
        }
    }

    /**
     * params is read only for STATE_PREVIEW, where params[0] may hold the path of a picture to use
     * as the background frame.
     */
    public void requestNextState(int nextState, Object... params) {

        mShowModeSwitch = false;
        // For example, modes ["still","movie"] give true; a single mode or a null list gives
        // false.
        if (mCameraManager.getAvailableShootModes() != null &&
            mCameraManager.getAvailableShootModes().size() > 1) {
            mShowModeSwitch = true;
        }
        // A refused request, or one made after the control manager is no longer alive, leaves the
        // current state running and not finished.
        if (mControlManager.isAlive() && this.validateStateChange(nextState)) {
            if (this.mCurrentState != null) {
                // The old state finishes before the new one is constructed, because each
                // constructor resets the touch buttons and registers its own.
                this.mCurrentState.finish();
            }
            switch (nextState) {
                case ActionCameraState.STATE_IDLE_PHOTO:
                    this.mCurrentState = new ActionCameraStateIdle(
                            ActionCameraState.STATE_IDLE_PHOTO, this, mEnableViewFinder, mHandler, mShowModeSwitch);
                    break;
                case ActionCameraState.STATE_IDLE_VIDEO:
                    this.mCurrentState = new ActionCameraStateIdle(
                            ActionCameraState.STATE_IDLE_VIDEO, this, mEnableViewFinder, mHandler, mShowModeSwitch);
                    break;
                case ActionCameraState.STATE_ERROR:
                    this.mCurrentState = new ActionCameraStateError(
                            ActionCameraApp.getAppContext(), this);
                    break;
                case ActionCameraState.STATE_RECORD:
                    this.mCurrentState = new ActionCameraStateRecord(this);
                    break;
                case ActionCameraState.STATE_PREVIEW:
                    // The frame is set after the preview state is built but before resume() below
                    // draws it, so the picture shows on the first draw. If the path is missing,
                    // not a String or not an existing file, the previous static frame stays as the
                    // background.
                    this.mCurrentState = new ActionCameraStatePreview(this);
                    // We have our own frame.
                    if (params != null
                            && params.length > 0
                            && params[0] != null
                            && params[0] instanceof String
                            && new File(
                                    (String) params[0])
                                    .exists()) {

                        ActionCameraState.setFrame(BitmapUtils
                                .decodeSampledBitmapFromFile(
                                        (String) params[0],
                                        mContext.getResources().getDimensionPixelSize(
                                                R.dimen.smart_watch_2_control_width),
                                        mContext.getResources().getDimensionPixelSize(
                                                R.dimen.smart_watch_2_control_height)));
                    }
                    break;
                case ActionCameraState.STATE_CONNECT:
                    this.mCurrentState = new ActionCameraStateConnect(
                            ActionCameraApp.getAppContext(), this);
                    break;
                case ActionCameraState.STATE_PENDING_PERMISSION:
                    this.mCurrentState = new ActionCameraStatePermission(this);
                    break;
            }
            // A state is drawn only here, through resume(), never by its constructor.
            if (this.mCurrentState != null) {
                this.mCurrentState.resume();
            }
        }
    }

    /**
     * Validate the requested state.
     *
     * @param nextState The state which is wanted.
     * @return true if allowed, else false.
     */
    private boolean validateStateChange(int nextState) {
        // Example: with modes ["still"], STATE_IDLE_VIDEO is refused and STATE_IDLE_PHOTO allowed;
        // STATE_CONNECT, STATE_ERROR, STATE_RECORD and STATE_PENDING_PERMISSION always pass.
        boolean validate = true;
        if (mAvailableShootModes != null) {
            switch (nextState) {
                case ActionCameraState.STATE_IDLE_PHOTO:
                    validate = this.mAvailableShootModes
                            .contains("still");
                    break;
                case ActionCameraState.STATE_IDLE_VIDEO:
                    validate = this.mAvailableShootModes
                            .contains("movie");
                    break;
                case ActionCameraState.STATE_PREVIEW:
                    if (!mEnablePreview) {
                        validate = false;
                    }
                    break;
            }
        }
        return validate;
    }

    @Override
    public void requestTakePicture() {

        // This method and the request* methods below only forward a state's touch action to the
        // camera manager; none of them changes the screen itself.
        mCameraManager.takeAndFetchPicture();
    }

    @Override
    public void requestStartRecord() {
        mCameraManager.startMovieRec();
    }

    @Override
    public void requestStopRecord() {

        mCameraManager.stopMovieRec();

    }

    @Override
    public void requestPreviewDelete() {

        new MediaHelper().deleteLastPicture(null);
    }

    @Override
    public void requestStartConnect() {
        mCameraManager.openConnection();

    }

    /**
     * Draw bitmap on control.
     * @param bitmap the bitmap to show.
     */
    @Override
    protected void showBitmap(Bitmap bitmap) {
        // Drawing after the control manager has died is skipped rather than sent to the host.
        if (mControlManager.isAlive()) {
            super.showBitmap(bitmap);
        }
    }

    @Override
    public void onLastPictureHandled() {
        // Leaves the preview for the photo idle screen only when a preview is both enabled and
        // showing; otherwise the current screen stays.
        if (mEnablePreview && this.mCurrentState instanceof ActionCameraStatePreview) {
            requestNextState(ActionCameraState.STATE_IDLE_PHOTO);
        }
    }

    @Override
    public void onApiListModified(final List<String> availableApiList) {
        // Not used
    }

    @Override
    public void onCameraStatusChanged(final String status) {
        // On IDLE, return to the last idle screen unless a preview is showing. mLastIdleMode
        // starts at 0, which is STATE_IDLE_PHOTO, until a shoot mode change arrives.
        if ("MovieRecording".equals(status))
        {
            // Statuses other than the three checked here are ignored and keep the current screen.
            this.requestNextState(ActionCameraState.STATE_RECORD);
        } else if ("IDLE".equals(status) && !(mCurrentState instanceof ActionCameraStatePreview)) {
            this.requestNextState(mLastIdleMode);
        } else if ("Error".equals(status)) {
            this.requestNextState(ActionCameraState.STATE_ERROR);
        }
    }

    @Override
    public void onLiveviewStatusChanged(final boolean status) {
        // Not in use.
    }

    @Override
    public void onShootModeChanged(final String shootMode) {

        // mLastIdleMode is stored even if validateStateChange then refuses the switch, so later
        // IDLE and back events still aim at this mode.
        if ("movie".equals(shootMode)) {
            mLastIdleMode = ActionCameraState.STATE_IDLE_VIDEO;
            this.requestNextState(ActionCameraState.STATE_IDLE_VIDEO);
        } else if ("still".equals(shootMode)) {
            mLastIdleMode = ActionCameraState.STATE_IDLE_PHOTO;
            this.requestNextState(ActionCameraState.STATE_IDLE_PHOTO);
        }
    }

    @Override
    public void onZoomPositionChanged(final int currentPosition) {
        // Not in use.
    }

    @Override
    public void onDownloadingPicture() {
        // Not in use.
    }

    @Override
    public void onSelfTimerChanged(int selfTimer) {
        // Not in use.
    }

    @Override
    public void onPostViewImageSizeChanged(String postViewImageSize) {
        // Not in use.
    }

    @Override
    public void onStartFetching() {
        // Not in use.
    }

    @Override
    public void onStopFetching() {
        // Not in use.
    }

    @Override
    public void onTimeoutExceded() {
        // Not in use.
    }

    @Override
    public void onFetch(SimpleLiveviewSlicer.Payload payload) {
        // Capture new payload when available.
        this.mPayload = payload;
    }

    @Override
    public void onProgressIndicator(final boolean show) {
        // Not in use.
    }

    @Override
    public void onPicturePreview(final String path) {

        // A null path is ignored; otherwise the path travels to requestNextState as params[0].
        if (path != null) {
            this.requestNextState(ActionCameraState.STATE_PREVIEW, path);
        }
    }

    @Override
    public void onSetupComplete() {

        // Waits 2000 ms before reading the mode and status. An error takes priority over any mode,
        // and movie mode goes to the record screen only while the status is "MovieRecording". The
        // shoot mode list is cached after these requests, so they are checked against the earlier
        // list, which is null on the first setup.
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if error.
                if ("Error".equals(mCameraManager
                        .getCurrentCameraStatus())) {
                    requestNextState(ActionCameraState.STATE_ERROR);
                } else if ("still".equals(mCameraManager
                        .getCurrentShootMode())) { // Main screen
                    requestNextState(ActionCameraState.STATE_IDLE_PHOTO);
                } else if ("movie".equals(mCameraManager
                        .getCurrentShootMode())) {
                    if (TextUtils.equals(
                            mCameraManager.getCameraStatus(),
                            "MovieRecording")) {
                        requestNextState(ActionCameraState.STATE_RECORD);
                    } else {
                        requestNextState(ActionCameraState.STATE_IDLE_VIDEO);
                    }
                }
                mAvailableShootModes = mCameraManager
                        .getAvailableShootModes();
            }
        }, 2000);
    }

    /**
     * Called when onBackButton is pressed.
     */
    public void onBackPressed() {
        // Nothing happens when there is no camera manager.
        if (mCameraManager != null) {
            if (this.mCurrentState instanceof ActionCameraStatePreview) {
                // The screen changes before listeners are told the picture is handled; if the
                // change is accepted, mCurrentState is no longer a preview, so this class's own
                // onLastPictureHandled does not switch again.
                this.requestNextState(mLastIdleMode);
                new Notifier(mCameraManager
                        .getCameraManagerListener()) {

                    @Override
                    public void onNotify(final Object listener) {

                        if (listener != null) {
                            ((ICameraManagerListener) listener)
                                    .onLastPictureHandled();
                        }
                    }
                };
            } else {
                // Back on any screen other than a preview closes the application.
                ActionCameraApp.closeApplication();
            }
        }
    }


    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // Both keys are looked up from resources on each change; keys other than these two are
        // ignored.
        final String enablePreviewKey = ActionCameraApp.getAppContext().getResources()
                .getString(R.string.ACE_ENABLE_PREVIEW_KEY);
        final String viewFinderKey = ActionCameraApp.getAppContext().getResources()
                .getString(R.string.ACE_VIEW_FINDER_KEY);

        if (enablePreviewKey.equals(key)) {
            mEnablePreview = sharedPreferences.getBoolean(key, true);
        } else if (viewFinderKey.equals(key)) {
            // Only states built after this point see the new value.
            mEnableViewFinder = mPreferences.getBoolean(ActionCameraApp.getAppContext()
                    .getResources()
                    .getString(R.string.ACE_VIEW_FINDER_KEY), true);
        }

    }

    @Override
    public void onCloseConnection() {

        // A closed connection always returns to the connect screen, whatever was showing.
        this.requestNextState(ActionCameraState.STATE_CONNECT);
    }

    @Override
    public void onCameraWifiDisconnected() {
        this.requestNextState(ActionCameraState.STATE_CONNECT);

        Intent intent = new Intent(ActionCameraApp.getAppContext(), MainActivity.class);
        // The flags are distinct bits, so adding them equals OR-ing them. MainActivity starts in a
        // new task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP
                + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActionCameraApp.getAppContext().startActivity(intent);

    }

    @Override
    public void requestStateChange(final int state) {
        // Only the two idle states map to a shoot mode; any other value skips setShootMode but
        // still calls setupShootMode(true).
        switch(state) {
            case ActionCameraState.STATE_IDLE_PHOTO:
                mCameraManager.setShootMode("still", true);
                break;
            case ActionCameraState.STATE_IDLE_VIDEO:
                mCameraManager.setShootMode("movie", true);
                break;
        }
        mCameraManager.setupShootMode(true);
    }

    /**
     * Request a camera frame.
     */
    @Override
    public void requestCameraFrame() {
        // Update raw image.
        if (mPayload != null
                && mPayload.jpegData != null) {

            // The first pass fills in only the JPEG's bounds, so BitmapUtils can choose
            // inSampleSize for the 220 by 176 target before any pixels are decoded.
            mFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mPayload.jpegData, 0,
                    mPayload.jpegData.length, mFactoryOptions);
            mFactoryOptions.inSampleSize = BitmapUtils
                    .calculateInSampleSize(mFactoryOptions, DISPLAY_WIDTH,
                            DISPLAY_HEIGHT);
            // This must be reset before the second pass, or decodeByteArray would again return
            // only bounds and no bitmap.
            mFactoryOptions.inJustDecodeBounds = false;

            // The decoded frame replaces the shared static background used by every state's next
            // updateLayout.
            ActionCameraState.setFrame(BitmapFactory.decodeByteArray(
                    mPayload.jpegData, 0, mPayload.jpegData.length,
                    mFactoryOptions));
            // onFrameReady lets the current state react to the new frame; the base version does
            // nothing.
            this.mCurrentState.onFrameReady();
        }
    }
}
