/*
 * Asks for the permissions a subclass lists and starts the application once all are granted. On
 * API 23 and above, onStart either starts the app or posts a message whose code is the current
 * RequestState to a PermissionHandler. The handler then asks the system for the permissions or,
 * after a denial, shows a continue dialog that offers the app's settings screen or cancels and
 * closes the app. mRequest is kept across recreation, so a request already in progress is not sent
 * twice.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.wear.MessagingLayer;
import com.velnenor.permissiondialog.dialog.CompatPermissionDialog;
import com.velnenor.permissiondialog.dialog.PermissionDialog;
import com.velnenor.permissiondialog.dialog.SimpleInteractionListener;
import com.velnenor.permissiondialog.factory.PermissionFactory;
import com.velnenor.permissiondialog.manager.PermissionHelper;
import com.velnenor.permissiondialog.model.Permission;
import com.velnenor.permissiondialog.util.QueuableHandler;

import java.lang.ref.WeakReference;

/**
 * Activity for requesting and checking permissions to use the application.
 * 
 * 
 */
public abstract class PermissionSupportActivity extends FragmentActivity {

    
    /**
     * Broadcast by startApp just before the subclass's startApplication runs.
     */
    public static final String ACTION_ALL_PERMISSIONS_GRANTED = "all_permissions_granted";
    /**
     * Broadcast from onStart each time permissions are still missing on API 23 and above.
     */
    public static final String ACTION_MISSING_PERMISSIONS_DETECTED = "missing_permissions_detected";
    
    /**
     * Each constant's ordinal is used as a Message.what for PermissionHandler, and REQUEST's
     * ordinal is also the permission request code. PermissionHandler acts only on REQUEST and
     * DENIED, so a REQUESTED message does nothing.
     */
    private static enum RequestState {
        REQUEST,
        REQUESTED,
        DENIED
    }

    /**
     * Tag used to find a dialog that the FragmentManager restored after recreation, rather than
     * adding a second one.
     */
    private static final String PERMISSION_DIALOG_TAG = PermissionActivity.class.getName();

    private static final String EXTRA_REQUEST_STATE = "request_state";

    private PermissionHandler mHandler;
    private PermissionHelper mHelper;
    private CompatPermissionDialog mDialog;
    private RequestState mRequest;
    
    /**
     * Attached to every dialog this activity shows or finds again, so its callbacks reach the
     * current instance.
     */
    private SimpleInteractionListener mListener = new SimpleInteractionListener() {
        @Override
        public void onContinueToAppInfo(String... permissions) {
            mDialog.dismiss();
            startActivity(mHelper.createSettingAppInfoViewIntent(getPackageName()));
            // Back to REQUEST so that when the user returns from settings, onStart asks the system
            // again for anything still denied.
            mRequest = RequestState.REQUEST;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // Cancelling the dialog closes the whole application, not only this activity.
            ActionCameraApp.closeApplication();
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new PermissionHelper(this);
        mHandler = new PermissionHandler(this);

        if (savedInstanceState != null) {
            // Restoring the saved state keeps a REQUESTED or DENIED state after rotation, so
            // onStart does not send a fresh system request.
            mRequest = RequestState.valueOf(savedInstanceState.getString(EXTRA_REQUEST_STATE));
            mDialog = (CompatPermissionDialog) getSupportFragmentManager().findFragmentByTag(PERMISSION_DIALOG_TAG);
            if (mDialog != null) {
                // The restored dialog is given this instance's listener so its callbacks reach the
                // new activity.
                mDialog.setInteractionListener(mListener);
            }
        } else {
            mRequest = RequestState.REQUEST;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_REQUEST_STATE, mRequest.name());
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        if (PermissionHelper.isApi23OrAbove() && !isAllPermissionGranted()) {
            // The message's what is the ordinal of mRequest, so PermissionHandler requests
            // permissions for REQUEST, shows the dialog for DENIED and ignores REQUESTED.
            Message.obtain(mHandler, mRequest.ordinal()).sendToTarget();
            sendBroadcast(new Intent(ACTION_MISSING_PERMISSIONS_DETECTED));
            MessagingLayer.getInstance().sendDataLayerMessage("conn/pending_permissions");
        } else {
            startApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler's paused state follows the activity's through onResume and onPause.
        mHandler.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.pause();
    }

    /**
     * Check if permissions are granted
     * 
     * @return true if there are no missing permissions
     */
    protected final boolean isAllPermissionGranted() {
        return mHelper.isAllPermissionsGranted(getPermissions());
    }

    /**
     * Get denied permissions
     * 
     * @return denied permissions
     */
    private String[] getDeniedPermissions() {
        return mHelper.getDeniedPermissions(getPermissions());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the system dialog closes; any permission still missing moves the state to
        // DENIED and posts the continue dialog.
        if (isAllPermissionGranted()) {
            startApp();
        } else {
            mRequest = RequestState.DENIED;
            Message.obtain(mHandler, mRequest.ordinal()).sendToTarget();
        }
    }

    private void showContinueDialog() {
        String[] permissions = getDeniedPermissions();
        // If nothing is denied now, for example after the user granted the permissions in
        // settings, start the app instead of showing the dialog.
        if (permissions.length > 0) {
            Permission[] perms = new PermissionFactory(this).makePermissionArray(permissions);
            // Fetching the dialog from FragmentManager. The dialog is otherwise
            // recreated even if it's showing,
            // leading to several dialogs showing up.
            mDialog = (CompatPermissionDialog) getSupportFragmentManager().findFragmentByTag(PERMISSION_DIALOG_TAG);
            if (mDialog == null) {
                mDialog = CompatPermissionDialog.newInstance(PermissionDialog.Type.CONTINUE, mListener, perms);
                mDialog.show(getSupportFragmentManager(), PERMISSION_DIALOG_TAG);
            } else {
                mDialog.setInteractionListener(mListener);
            }
        } else {
            startApp();
        }
    }

    private void requestPermissions() {
        // Only requests while in REQUEST, then moves to REQUESTED, so a repeated message cannot
        // open a second system dialog.
        if (mRequest.equals(RequestState.REQUEST)) {
            mHelper.requestPermissions(this, RequestState.REQUEST.ordinal(), getDeniedPermissions());
            mRequest = RequestState.REQUESTED;
        }
    }

    /**
     * Every path that finds all permissions granted ends here: broadcast, subclass hook, then
     * finish.
     */
    private void startApp() {
        sendBroadcast(new Intent(ACTION_ALL_PERMISSIONS_GRANTED));
        
        startApplication();
        finish();
    }

    public abstract void startApplication();

    /**
     * Get list of permission to show in the action dialog.
     * 
     * @return list of permissions.
     */
    public abstract String[] getPermissions();

    /**
     * QueuableHandler implementation that handles request and showing dialog
     * separately.
     * 
     * 
     */
    public static class PermissionHandler extends QueuableHandler {
        /**
         * Held weakly so a queued message does not keep a destroyed activity alive; if the
         * activity is gone, processMessage drops the message.
         */
        private final WeakReference<PermissionSupportActivity> mActivity;

        public PermissionHandler(PermissionSupportActivity activity) {
            mActivity = new WeakReference<PermissionSupportActivity>(activity);
        }

        @Override
        protected boolean storeMessage(Message message) {
            // Returns true for every message.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            PermissionSupportActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == RequestState.REQUEST.ordinal()) {
                    activity.requestPermissions();
                } else if (msg.what == RequestState.DENIED.ordinal()) {
                    activity.showContinueDialog();
                }
            }
        }
    }
}
