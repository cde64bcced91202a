/* Stand-in for the wristband host's SDK (not served by any registry): the service through which
 * the host creates and drives an extension's controls. The host program is not rebuilt:
 * ControlHost does its part. */
package com.velnenor.smartwear.swr30;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's service for the wristband host. The host starts it with an intent per event:
 * ACTION_START creates the control for the instance id and the host's messenger
 * ({@link #createControl}) and starts it; ACTION_TAP and ACTION_STOP reach the started control;
 * ACTION_GET_PREVIEW_IMAGE and ACTION_GET_START_IMAGE answer with the control's image.
 */
public abstract class ControlService extends Service {

    public static final String ACTION_START = "com.velnenor.smartwear.swr30.action.START";
    public static final String ACTION_TAP = "com.velnenor.smartwear.swr30.action.TAP";
    public static final String ACTION_STOP = "com.velnenor.smartwear.swr30.action.STOP";
    public static final String ACTION_GET_PREVIEW_IMAGE =
            "com.velnenor.smartwear.swr30.action.GET_PREVIEW_IMAGE";
    public static final String ACTION_GET_START_IMAGE =
            "com.velnenor.smartwear.swr30.action.GET_START_IMAGE";

    /** The host's id of the control instance (every action). */
    public static final String EXTRA_INSTANCE_ID = "instance_id";
    /** The host's Messenger (ACTION_START and the image requests). */
    public static final String EXTRA_MESSENGER = "messenger";
    /** The time of a tap. */
    public static final String EXTRA_TIMESTAMP = "timestamp";

    private static final String TAG = ControlService.class.getSimpleName();

    /** The started controls by instance id. */
    private final Map<String, Control> mControls = new HashMap<>();

    /** Creates the extension's control for a control instance of the host. */
    protected abstract Control createControl(String instanceId, Messenger messenger);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        if (mControls.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (Control control : mControls.values()) {
            control.onStop();
        }
        mControls.clear();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String instanceId = intent.getStringExtra(EXTRA_INSTANCE_ID);
        Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
        Control control = mControls.get(instanceId);
        if (ACTION_START.equals(action)) {
            if (control == null) {
                control = createControl(instanceId, messenger);
                mControls.put(instanceId, control);
                control.onStart();
            }
        } else if (ACTION_GET_PREVIEW_IMAGE.equals(action)
                || ACTION_GET_START_IMAGE.equals(action)) {
            // Asked before a start too: a control made for the question answers it.
            Control answering = control != null ? control : createControl(instanceId, messenger);
            boolean preview = ACTION_GET_PREVIEW_IMAGE.equals(action);
            Bitmap image = preview ? answering.getPreviewImage() : answering.getStartImage();
            Control.send(messenger, instanceId,
                    preview ? Control.MSG_PREVIEW_IMAGE : Control.MSG_START_IMAGE, 0, image);
        } else if (control == null) {
            Log.w(TAG, "No control started for " + instanceId + ": " + action + " ignored");
        } else if (ACTION_TAP.equals(action)) {
            control.onTap(intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        } else if (ACTION_STOP.equals(action)) {
            mControls.remove(instanceId);
            control.onStop();
        }
    }
}
