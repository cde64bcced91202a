package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.registration.TapInfo;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza.ControlManagerSmartWatch2;
import com.velnenor.extras.liveware.extension.actioncamera.liveware.ellis.ControlExtensionEllis;

/**
 * A simple extension service that registers the extension and creates the control extension
 * for the connected host application.
 *
 * @see ExtensionService
 */
public class ExtService extends ExtensionService {

    /**
     * The Constant EXTENSION_KEY. Used to identify the extension and should
     * be unique.
     */
    public static final String EXTENSION_KEY =
            "com.velnenor.extras.liveware.extension.actioncamera.liveware";


    /**
     * Instantiates a new ext service.
     */
    public ExtService() {
        // Must match the extension_key written during registration. RegInformation uses the same
        // constant.
        super(EXTENSION_KEY);
    }

    /**
     * @return {@code RegistrationInformation} of this extension
     */
    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new RegInformation();
    }

    /**
     * Should never be connected in background
     */
    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }

    /**
     * @param hostAppPackageName respective host application package name
     * @return corresponding {@link ControlExtension} based on host application, including all
     * methods needed from it
     */
    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {
        ControlExtension ctrExt;
        // This check runs first. A host that passes it gets the getInstance control even if it
        // also reports a tap with action 0.
        boolean bIsSmartWatch2Detected = DeviceInfoHelper.isSmartWatch2ApiAndScreenDetected(
                ActionCameraApp.getAppContext(), hostAppPackageName);
        // Bound to the main looper, so posted work runs on the UI thread whichever thread calls
        // this.
        Handler handler = new Handler(Looper.getMainLooper());
        if (bIsSmartWatch2Detected){
            ctrExt = ControlManagerSmartWatch2.getInstance(
                    ActionCameraApp.getAppContext(), hostAppPackageName, handler);
        } else {
            if (isTapSupported(hostAppPackageName)) {
                ctrExt = new ControlExtensionEllis(ActionCameraApp.getAppContext(), hostAppPackageName);
            } else {
                // A host matching neither branch gets an exception, never a null extension.
                throw new IllegalArgumentException("No control for: " + hostAppPackageName);
            }
        }

        return ctrExt;
    }

    /**
     * Checks whether there is support for tapping
     *
     * @param hostPckName the host pckg name
     * @return true, if any device of the host has a tap with action 0
     */
    private boolean isTapSupported(String hostPckName) {
        // Stops at the first tap with action 0. The outer break ends the device loop as well. With
        // no devices or no taps, the result is false.
        boolean result = false;
        for (DeviceInfo device : RegistrationAdapter.getHostApplication(
                ActionCameraApp.getAppContext(), hostPckName).getDevices()) {

            for (TapInfo tInfo : device.getTaps()) {
                if (tInfo.getTapAction() == ControlExtension.TAP_ACTION_SHORT) {
                    result = true;
                    break;
                }
            }
            if(result) {
                break;
            }
        }
        return result;
    }

    /**
     * Overridden to launch activity to connect with camera
     *
     * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#handleIntent(android.content.Intent)
     */
    @Override
    protected void handleIntent(Intent intent) {
        // getAction() is dereferenced, so an intent without an action throws here. The connect
        // activity opens before the base class handles the same intent.
        if (intent.getAction().equals("com.sonyericsson.extras.aef.control.START")) {
            ActionCameraApp.openConnectActivity();
        }
        super.handleIntent(intent);
    }
}
