/*
 * Drives a camera from a smart-accessory tap control that has no screen output of its own. onStart
 * resets a local idle or recording state and registers a broadcast receiver on the application
 * context, and onStop unregisters it. Broadcasts switch that state between IDLE and
 * RECORDING_MOVIE, or ask the host to stop the extension. Taps turn into CameraManager calls: a
 * short tap takes a picture only while the state is IDLE, and a long tap toggles movie recording
 * based on the camera's reported status.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.ellis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ICameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.Notifier;

public class ControlExtensionEllis extends ControlExtension {

    private static final String TAG = ControlExtensionEllis.class.getSimpleName();

    /**
     * Changed only by onStart and by the receiver's broadcasts; a short tap reads it to decide
     * whether a picture may be taken.
     */
    private EllisState mCurrentEllisState;

    /**
     * Null means no receiver is registered, so registerReceiver skips the work if it is called
     * again.
     */
    private CtrlExtensionReceiver mCtrlExtensionReceiver = null;

    private final CameraManager mCameraManager = CameraManager.getInstance();

    public ControlExtensionEllis(final Context context, final String hostAppPackageName) {
        super(context, hostAppPackageName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start begins in IDLE, so short taps take pictures until a recording broadcast
        // arrives.
        setEllisState(EllisState.IDLE);
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    public void onTap(final int action, final long timeStamp) {
        // Without the running activity, a tap opens the connect activity instead; once it runs,
        // taps are ignored until camera setup is complete.
        if (ActionCameraApp.isActivityRunning()) {
            if (mCameraManager.isSetupComplete()) {
                switch (action) {
                    // short tap: take a picture
                    case TAP_ACTION_SHORT:
                        // A short tap while the state is RECORDING_MOVIE does nothing.
                        if (EllisState.IDLE.equals(mCurrentEllisState)) {
                            mCameraManager.takeAndFetchPicture();

                            // Constructing the anonymous Notifier is the whole step and no
                            // reference to it is kept; onNotify casts the listener to
                            // ICameraManagerListener before reporting the handled picture.
                            new Notifier(mCameraManager.getCameraManagerListener()) {

                                @Override
                                public void onNotify(final Object listener) {
                                    if (listener != null) {
                                        ((ICameraManagerListener)listener).onLastPictureHandled();
                                    }
                                }
                            };
                        }
                        break;

                    // long tap: start or stop movie recording
                    case TAP_ACTION_LONG:
                        // The long tap relies on the camera's own status string, not on
                        // mCurrentEllisState. Any status other than "MovieRecording" or "IDLE",
                        // including null, leaves the tap without effect.
                        String cameraStatus = mCameraManager.getCurrentCameraStatus();

                        if ("MovieRecording".equals(cameraStatus)) {
                            mCameraManager.stopMovieRec();
                        } else if ("IDLE".equals(cameraStatus)) {
                            mCameraManager.startMovieRec();
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            ActionCameraApp.openConnectActivity();
        }
    }

    /**
     * Register receiver for update UI BC and Close extension BC.
     */
    private void registerReceiver() {
        if (mCtrlExtensionReceiver == null) {
            mCtrlExtensionReceiver = new CtrlExtensionReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_UPDATE_UI_RECORDING_MOVIE");
            intentFilter.addAction("ACTION_UPDATE_UI_STANDBY");
            intentFilter.addAction("ACTION_CLOSE_EXTENSION");

            // Registered on the application context rather than the extension's context, so
            // unregisterReceiver must use that same context.
            ActionCameraApp.getAppContext().registerReceiver(mCtrlExtensionReceiver, intentFilter);
        }
    }

    /**
     * Unregister receiver for update UI BC and Close extension BC.
     */
    private void unregisterReceiver() {
        if (mCtrlExtensionReceiver != null) {
            try {
                ActionCameraApp.getAppContext().unregisterReceiver(mCtrlExtensionReceiver);
                // Cleared only after a successful unregister; if the exception is caught, the
                // field keeps its value.
                mCtrlExtensionReceiver = null;
            } catch (IllegalArgumentException e) {
                LogUtils.d(TAG, "unregisterReceiver() - Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Close extension.
     */
    private void closeExtension() {
        // Stopping the extension.
        final Intent intent = new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST");
        // Sent through the base class to the host app, which is asked to stop this extension.
        sendToHostApp(intent);
    }

    private enum EllisState {
        IDLE, RECORDING_MOVIE
    }

    private void setEllisState(final EllisState newState) {
        LogUtils.d(TAG, "Ellis state changed: " + mCurrentEllisState + " to " + newState);
        mCurrentEllisState = newState;
    }

    private class CtrlExtensionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // The three branches match exactly the actions added to the filter in
            // registerReceiver.
            if (action.equals("ACTION_UPDATE_UI_RECORDING_MOVIE")) {
                setEllisState(EllisState.RECORDING_MOVIE);
            } else if (action.equals("ACTION_UPDATE_UI_STANDBY")) {
                setEllisState(EllisState.IDLE);
            } else if (action.equals("ACTION_CLOSE_EXTENSION")) {
                closeExtension();
            }
        }
    }
}
