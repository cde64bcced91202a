/* Stand-in for the accessory host's extension SDK (not served by any registry): an accessory of a
 * host application, as the in-memory host registry holds it. */
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An accessory of a host application, with its displays and taps. The host fills it. */
public class DeviceInfo {

    private final List<DisplayInfo> mDisplays = new ArrayList<>();
    private final List<TapInfo> mTaps = new ArrayList<>();

    public DeviceInfo addDisplay(DisplayInfo display) {
        mDisplays.add(display);
        return this;
    }

    public DeviceInfo addTap(TapInfo tap) {
        mTaps.add(tap);
        return this;
    }

    public List<DisplayInfo> getDisplays() {
        return Collections.unmodifiableList(mDisplays);
    }

    public List<TapInfo> getTaps() {
        return Collections.unmodifiableList(mTaps);
    }
}
