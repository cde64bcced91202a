package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import android.content.ContentValues;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.registration.TapInfo;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.activity.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the app settings to get app registered into SW extension system.
 */
public class RegInformation extends RegistrationInformation {

    /**
     * List of tap actions supported.
     */
    private static final List<Integer> SUPPORTED_TAPS = new ArrayList<Integer>();

    static {
        // Any of the tap actions 0, 1 or 2 makes a device supported in isControlDeviceSupported.
        // ExtService separately requires action 0 to choose its tap control. contains() compares
        // boxed Integers by equals, so int actions match.
        SUPPORTED_TAPS.add(0);
        SUPPORTED_TAPS.add(1);
        SUPPORTED_TAPS.add(2);
    }

    /**
     * Instantiates a new reg information.
     *
     */
    public RegInformation() {
        // Fails at construction if the app context is missing, since every method below reads it.
        if (ActionCameraApp.getAppContext() == null) {
            throw new IllegalArgumentException("context == null");
        }
    }

    /**
     * Control intercepts back button
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation
     * #controlInterceptsBackButton()
     */
    @Override
    public boolean controlInterceptsBackButton() {
        return true;
    }

    /**
     * Extension registration configuration: icons, name, key, configuration activity and
     * package name.
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#getExtensionRegistrationConfiguration()
     */
    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        // Both URIs come from the same drawable. iconHostapp also fills the 48 px icon key.
        String iconHostapp = ExtensionUtils.getUriString(ActionCameraApp.getAppContext(),
                R.drawable.launcher_costanza);
        String iconExtension = ExtensionUtils.getUriString(ActionCameraApp.getAppContext(),
                R.drawable.launcher_costanza);

        ContentValues values = new ContentValues();
        // Must equal the key ExtService passes to its base class. Both read the same constant.
        values.put("extension_key", ExtService.EXTENSION_KEY);
        values.put("iconLargeUri", iconHostapp);
        values.put("extensionIconUri", iconExtension);
        values.put("extension48PxIconUri", iconHostapp);
        values.put("name",
                ActionCameraApp.getAppContext().getString(R.string.ACE_APP_NAME));
        // Stored as the fully qualified class name, so renaming or moving the activity changes the
        // registered value.
        values.put("configurationActivity",
                PreferencesActivity.class.getName());
        values.put("packageName",
                ActionCameraApp.getAppContext().getPackageName());
        return values;
    }

    /**
     * Extension widget API requirement not used in this extension
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#getRequiredWidgetApiVersion()
     */
    @Override
    public int getRequiredWidgetApiVersion() {
        return API_NOT_REQUIRED;
    }

    /**
     * Specify required control api version
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#getRequiredControlApiVersion()
     */
    @Override
    public int getRequiredControlApiVersion() {
        // The required version must stay no higher than the target version returned below (2
        // against 3).
        return 2;
    }

    /**
     * Extension control API requirement
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration
     * .RegistrationInformation#getTargetControlApiVersion()
     */
    @Override
    public int getTargetControlApiVersion() {
        return 3;
    }


    /**
     * Extension Sensor API requirement not used in this extension
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#getRequiredSensorApiVersion()
     */
    @Override
    public int getRequiredSensorApiVersion() {
        return API_NOT_REQUIRED;
    }

    /**
     * Host application Notification API requirement not used in this extension
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#getRequiredNotificationApiVersion()
     */
    @Override
    public int getRequiredNotificationApiVersion() {
        return API_NOT_REQUIRED;
    }


    /**
     * Request display size supported
     *
     * @return true if supported false otherwise
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration.
     * RegistrationInformation#isDisplaySizeSupported(int, int)
     */
    @Override
    public boolean isDisplaySizeSupported(int width, int height) {
        // Converted with this phone's display metrics; px values pass through unchanged. The
        // resources must resolve to the watch's exact pixel size.
        int costanzaWidth = ActionCameraApp.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.costanza_display_size_width);
        int costanzaHeight = ActionCameraApp.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.costanza_display_size_height);

        int newmanWidth = ActionCameraApp.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.newman_display_size_width);
        int newmanHeight = ActionCameraApp.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.newman_display_size_height);
        boolean result = false;
        // Width and height must both come from the same pair. A costanza width with a newman
        // height is rejected.
        if (width == costanzaWidth && height == costanzaHeight) {
            result = true;
        } else if (width == newmanWidth && height == newmanHeight) {
            result = true;
        }
        return result;
    }

    /**
     * Request support for a device
     *
     * @return true if supported false otherwise
     *
     * @see com.sonyericsson.extras.liveware.extension.util.registration
     * .RegistrationInformation#isControlDeviceSupported(DeviceInfo)
     */
    @Override
    public boolean isControlDeviceSupported(DeviceInfo deviceInfo) {
        // A device qualifies through any tap in SUPPORTED_TAPS, or else through any display of a
        // supported size. A device with no taps and no displays gives false.
        boolean result = false;
        List<TapInfo> taps = deviceInfo.getTaps();
        for (TapInfo tapInfo : taps) {
            if (SUPPORTED_TAPS.contains(tapInfo.getTapAction())) {
                result = true;
                break;
            }
        }
        if (!result) {
            List<DisplayInfo> displays = deviceInfo.getDisplays();
            for (DisplayInfo display : displays) {
                if (isDisplaySizeSupported(display.getWidth(), display.getHeight())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
