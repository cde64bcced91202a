package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

/**
 * The control the SmartWatch 2 host talks to. It owns the {@link ActionCameraControlExtension}
 * that draws the camera screens and forwards the host's calls to it. It is alive from its
 * creation until the host destroys it; a destroyed manager's control draws nothing more.
 */
public final class ControlManagerSmartWatch2 extends ControlExtension {

    private static final String LOG_TAG = ControlManagerSmartWatch2.class.getSimpleName();

    private static ControlManagerSmartWatch2 sInstance;

    private final Handler mHandler;

    private final CameraManager mCameraManager;

    private boolean mIsAlive;

    private final ActionCameraControlExtension mControl;

    /**
     * Returns the control for the host, creating it unless a live one exists.
     *
     * @param context The context.
     * @param hostAppPackageName Package name of host application.
     * @param handler Handler the control posts its UI work to.
     * @return the control manager.
     */
    public static synchronized ControlManagerSmartWatch2 getInstance(final Context context,
            final String hostAppPackageName, final Handler handler) {
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new ControlManagerSmartWatch2(context, hostAppPackageName, handler);
        }
        return sInstance;
    }

    private ControlManagerSmartWatch2(final Context context, final String hostAppPackageName,
            final Handler handler) {
        super(context, hostAppPackageName);
        mHandler = handler;
        mCameraManager = CameraManager.getInstance();
        // Alive before the control is built: its constructor already changes state and draws.
        mIsAlive = true;
        mControl = new ActionCameraControlExtension(context, hostAppPackageName, this,
                new Intent(context, ActionCameraControlExtension.class));
    }

    /**
     * @return the handler the control posts its UI work to.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * @return the camera manager the control drives.
     */
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * @return true from creation until the host destroys the control.
     */
    public boolean isAlive() {
        return mIsAlive;
    }

    @Override
    public void onStart() {
        super.onStart();
        mControl.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mControl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mControl.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mControl.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.d(LOG_TAG, "onDestroy");
        mIsAlive = false;
        // The camera manager would otherwise keep calling the destroyed control.
        mCameraManager.removeChangeListener(mControl);
        mCameraManager.removeICameraManagerListener(mControl);
        mControl.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onTouch(final ControlTouchEvent event) {
        mControl.onTouch(event);
    }

    @Override
    public void onKey(final int action, final int keyCode, final long timeStamp) {
        mControl.onKey(action, keyCode, timeStamp);
    }
}
