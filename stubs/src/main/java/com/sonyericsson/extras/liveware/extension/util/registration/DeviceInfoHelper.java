/* Stand-in for the accessory host's extension SDK (not served by any registry): questions about a
 * host's accessories, answered from the in-memory host registry. */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

/** Questions about the accessories of a host application. */
public final class DeviceInfoHelper {

    /** The display of the watch that runs the control API in its second version, in pixels. */
    public static final int WATCH_DISPLAY_WIDTH = 220;
    public static final int WATCH_DISPLAY_HEIGHT = 176;

    private DeviceInfoHelper() {
    }

    /** True if an accessory of the host has a display of the watch's size (220x176 px). */
    public static boolean isSmartWatch2ApiAndScreenDetected(Context context,
            String hostAppPackageName) {
        HostApplicationInfo host = RegistrationAdapter.getHostApplication(context,
                hostAppPackageName);
        if (host != null) {
            for (DeviceInfo device : host.getDevices()) {
                for (DisplayInfo display : device.getDisplays()) {
                    if (display.getWidth() == WATCH_DISPLAY_WIDTH
                            && display.getHeight() == WATCH_DISPLAY_HEIGHT) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
