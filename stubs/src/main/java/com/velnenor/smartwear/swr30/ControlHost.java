/* Stand-in for the wristband host program (a host program, not rebuilt): its part of the SDK's
 * exchange, for examples and tests. */
package com.velnenor.smartwear.swr30;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's side: makes the intents that drive an extension's {@link ControlService} and records,
 * per control instance, what the controls send back through its messenger. Messages arrive on the
 * main looper.
 */
public class ControlHost {

    private final Messenger mMessenger;
    private final Map<String, Bitmap> mImages = new HashMap<>();
    private final Map<String, Integer> mImageCounts = new HashMap<>();
    private final Map<String, Integer> mAutoStopModes = new HashMap<>();
    private final Map<String, Bitmap> mPreviewImages = new HashMap<>();
    private final Map<String, Bitmap> mStartImages = new HashMap<>();
    private final Set<String> mStopRequests = new HashSet<>();

    public ControlHost() {
        mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::receive));
    }

    /** The messenger the controls send to. */
    public Messenger getMessenger() {
        return mMessenger;
    }

    /**
     * An intent to the extension's service: the action (one of ControlService's ACTION_
     * constants), the instance id, this host's messenger and the time. The host sets the service
     * component and starts it (startService, or Robolectric's ServiceController).
     */
    public Intent newIntent(String action, String instanceId) {
        return new Intent(action)
                .putExtra(ControlService.EXTRA_INSTANCE_ID, instanceId)
                .putExtra(ControlService.EXTRA_MESSENGER, mMessenger)
                .putExtra(ControlService.EXTRA_TIMESTAMP, System.currentTimeMillis());
    }

    private synchronized boolean receive(Message message) {
        String id = message.getData().getString(Control.KEY_INSTANCE_ID);
        Bitmap image = message.getData().getParcelable(Control.KEY_IMAGE);
        switch (message.what) {
            case Control.MSG_SHOW_IMAGE:
                mImages.put(id, image);
                mImageCounts.put(id, getImageCount(id) + 1);
                return true;
            case Control.MSG_SET_AUTO_STOP_MODE:
                mAutoStopModes.put(id, message.arg1);
                return true;
            case Control.MSG_REQUEST_STOP:
                mStopRequests.add(id);
                return true;
            case Control.MSG_PREVIEW_IMAGE:
                mPreviewImages.put(id, image);
                return true;
            case Control.MSG_START_IMAGE:
                mStartImages.put(id, image);
                return true;
            default:
                return false;
        }
    }

    /** The image the instance's display shows now, or null. */
    public synchronized Bitmap getImage(String instanceId) {
        return mImages.get(instanceId);
    }

    /** How many images the instance showed so far. */
    public synchronized int getImageCount(String instanceId) {
        Integer count = mImageCounts.get(instanceId);
        return count == null ? 0 : count;
    }

    /** The auto stop mode the instance set, or null. */
    public synchronized Integer getAutoStopMode(String instanceId) {
        return mAutoStopModes.get(instanceId);
    }

    /** True once the instance asked to be stopped. */
    public synchronized boolean isStopRequested(String instanceId) {
        return mStopRequests.contains(instanceId);
    }

    /** The preview image the instance answered with, or null. */
    public synchronized Bitmap getPreviewImage(String instanceId) {
        return mPreviewImages.get(instanceId);
    }

    /** The start image the instance answered with, or null. */
    public synchronized Bitmap getStartImage(String instanceId) {
        return mStartImages.get(instanceId);
    }
}
