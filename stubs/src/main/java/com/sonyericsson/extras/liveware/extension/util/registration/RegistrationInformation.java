/* Stand-in for the accessory host's extension SDK (not served by any registry): what an extension
 * tells the host when it registers. */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

/**
 * What an extension registers with the hosts: its configuration (key, name, icons, configuration
 * activity), the API versions it needs and which accessories it can drive.
 */
public abstract class RegistrationInformation {

    /** An API version meaning the extension does not use that API. */
    public static final int API_NOT_REQUIRED = 0;

    /** The registration values; "extension_key" must equal the service's key. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    public abstract int getRequiredControlApiVersion();

    /** The control API version the extension is written for; not below the required one. */
    public abstract int getTargetControlApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    /** True if the host hands the back key to the control instead of closing it. */
    public abstract boolean controlInterceptsBackButton();

    public abstract boolean isDisplaySizeSupported(int width, int height);

    /** True if the extension can run a control on the accessory. */
    public abstract boolean isControlDeviceSupported(DeviceInfo deviceInfo);
}
