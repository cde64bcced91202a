/* Stand-in for the accessory host's extension SDK (not served by any registry): a host
 * application in the in-memory host registry. The host program is not rebuilt: an example or a
 * test fills this entry and reads what the extension handed to it. */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A host application: its accessories, the accessories each registered extension supports on it,
 * and what the extension's controls handed to it (bitmaps shown, intents sent).
 */
public class HostApplicationInfo {

    private final String mPackageName;
    private final List<DeviceInfo> mDevices = new ArrayList<>();
    private final Map<String, List<DeviceInfo>> mSupportedDevices = new HashMap<>();
    private final List<Intent> mIntents = new ArrayList<>();
    private Bitmap mLastBitmap;
    private int mBitmapCount;

    public HostApplicationInfo(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public synchronized HostApplicationInfo addDevice(DeviceInfo device) {
        mDevices.add(device);
        return this;
    }

    public synchronized List<DeviceInfo> getDevices() {
        return new ArrayList<>(mDevices);
    }

    /** The accessories on which the extension registered under the key can run a control. */
    public synchronized List<DeviceInfo> getSupportedDevices(String extensionKey) {
        List<DeviceInfo> devices = mSupportedDevices.get(extensionKey);
        return devices == null ? Collections.<DeviceInfo>emptyList() : new ArrayList<>(devices);
    }

    synchronized void setSupportedDevices(String extensionKey, List<DeviceInfo> devices) {
        mSupportedDevices.put(extensionKey, new ArrayList<>(devices));
    }

    /** The accessory's display now shows the bitmap. */
    public synchronized void receiveBitmap(Bitmap bitmap) {
        mLastBitmap = bitmap;
        mBitmapCount++;
    }

    /** An intent a control sent to this host. */
    public synchronized void receiveIntent(Intent intent) {
        mIntents.add(new Intent(intent));
    }

    /** The bitmap the accessory's display shows now, or null. */
    public synchronized Bitmap getLastBitmap() {
        return mLastBitmap;
    }

    /** How many bitmaps were shown so far. */
    public synchronized int getBitmapCount() {
        return mBitmapCount;
    }

    /** The intents the controls sent to this host, oldest first. */
    public synchronized List<Intent> getSentIntents() {
        return new ArrayList<>(mIntents);
    }

    /**
     * A new intent from this host to an extension service: the action (one of ExtensionService's
     * ACTION_ constants), this host's package and the time. The host adds the event's extras and
     * hands it to the service (startService, or Robolectric's ServiceController).
     */
    public Intent newIntent(String action) {
        return new Intent(action)
                .putExtra(ExtensionService.EXTRA_AHA_PACKAGE_NAME, mPackageName)
                .putExtra(ExtensionService.EXTRA_TIMESTAMP, System.currentTimeMillis());
    }
}
