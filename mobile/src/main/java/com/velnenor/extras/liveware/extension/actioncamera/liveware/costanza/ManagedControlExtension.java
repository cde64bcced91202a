/*
 * Abstract base for watch control extensions managed by ControlManagerSmartWatch2. The constructor
 * copies the manager's handler and camera manager into protected fields for subclasses. It also
 * takes a fixed control name from the intent that started the control. A previous control name can
 * be set and read back by callers.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;

public abstract class ManagedControlExtension extends ControlExtension {
    public static final String EXTENSION_NO_HISTORY = "EXTENSION_NO_HISTORY";

    protected ControlManagerSmartWatch2 mControlManager;

    protected Handler mHandler;

    protected CameraManager mCameraManager;

    private final String mControlName;

    private String mPreviousControlName;

    private final Intent mIntent;

    public ManagedControlExtension(final Context context, final String hostAppPackageName,
            final ControlManagerSmartWatch2 controlManager, final Intent intent) {
        super(context, hostAppPackageName);
        mIntent = intent;
        mControlManager = controlManager;
        // The intent must name an explicit component, because a null getComponent() makes this
        // line throw a NullPointerException and construction fails.
        mControlName = intent.getComponent().getClassName();
        mHandler = controlManager.getHandler();
        mCameraManager = controlManager.getCameraManager();
    }

    public String getControlName() {
        return mControlName;
    }

    public String getPreviousControlName() {
        return mPreviousControlName;
    }

    public void setPreviousControlName(final String previousControlName) {
        mPreviousControlName = previousControlName;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
