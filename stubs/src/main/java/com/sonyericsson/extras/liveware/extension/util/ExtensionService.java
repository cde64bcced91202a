/* Stand-in for the accessory host's extension SDK (not served by any registry): the service
 * through which a host application reaches an extension. The host program is not rebuilt: an
 * example or a test sends its intents (see HostApplicationInfo.newIntent). */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the host applications' intents into calls: a registration request registers the
 * extension's {@link RegistrationInformation} with the hosts; the control intents create one
 * {@link ControlExtension} per host (on START) and call its callbacks until DESTROY.
 */
public abstract class ExtensionService extends Service {

    /** A host asks the extension to register. */
    public static final String ACTION_REGISTER_REQUEST =
            "com.sonyericsson.extras.aef.registration.EXTENSION_REGISTER_REQUEST";
    public static final String ACTION_CONTROL_START = "com.sonyericsson.extras.aef.control.START";
    public static final String ACTION_CONTROL_STOP = "com.sonyericsson.extras.aef.control.STOP";
    public static final String ACTION_CONTROL_PAUSE = "com.sonyericsson.extras.aef.control.PAUSE";
    public static final String ACTION_CONTROL_RESUME =
            "com.sonyericsson.extras.aef.control.RESUME";
    public static final String ACTION_CONTROL_DESTROY =
            "com.sonyericsson.extras.aef.control.DESTROY";
    /** A touch: extras EXTRA_TOUCH_ACTION, EXTRA_X_POS, EXTRA_Y_POS. */
    public static final String ACTION_CONTROL_TOUCH =
            "com.sonyericsson.extras.aef.control.TOUCH_EVENT";
    /** A key: extras EXTRA_KEY_ACTION, EXTRA_KEY_CODE, EXTRA_TIMESTAMP. */
    public static final String ACTION_CONTROL_KEY = "com.sonyericsson.extras.aef.control.KEY_EVENT";
    /** A tap: extras EXTRA_TAP_ACTION, EXTRA_TIMESTAMP. */
    public static final String ACTION_CONTROL_TAP = "com.sonyericsson.extras.aef.control.TAP_EVENT";

    /** The package of the host application that sends the intent. */
    public static final String EXTRA_AHA_PACKAGE_NAME = "aha_package_name";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    public static final String EXTRA_TOUCH_ACTION = "touch_action";
    public static final String EXTRA_X_POS = "x_pos";
    public static final String EXTRA_Y_POS = "y_pos";
    public static final String EXTRA_KEY_ACTION = "key_action";
    public static final String EXTRA_KEY_CODE = "key_code";
    public static final String EXTRA_TAP_ACTION = "tap_action";

    private static final String TAG = ExtensionService.class.getSimpleName();

    private final String mExtensionKey;

    /** The controls by host package, from START until DESTROY. */
    private final Map<String, ControlExtension> mControls = new HashMap<>();

    /**
     * @param extensionKey the key the extension registers under; its registration's
     *        "extension_key" must be the same
     */
    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    /** What the extension registers with the hosts. */
    protected abstract RegistrationInformation getRegistrationInformation();

    /** False if the service stops itself whenever no control is left. */
    protected abstract boolean keepRunningWhenConnected();

    /** Creates the control for the host application's accessory. */
    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        if (!keepRunningWhenConnected() && mControls.isEmpty()) {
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
        for (ControlExtension control : mControls.values()) {
            control.onDestroy();
        }
        mControls.clear();
        super.onDestroy();
    }

    /** Turns one intent of a host into the matching call. */
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTER_REQUEST.equals(action)) {
            RegistrationAdapter.registerExtension(this, mExtensionKey,
                    getRegistrationInformation());
            return;
        }
        String host = intent.getStringExtra(EXTRA_AHA_PACKAGE_NAME);
        ControlExtension control = mControls.get(host);
        if (ACTION_CONTROL_START.equals(action) && host != null) {
            if (control == null) {
                control = createControlExtension(host);
                mControls.put(host, control);
            }
            control.onStart();
        } else if (control == null) {
            Log.w(TAG, "No control started for host " + host + ": " + action + " ignored");
        } else if (ACTION_CONTROL_RESUME.equals(action)) {
            control.onResume();
        } else if (ACTION_CONTROL_PAUSE.equals(action)) {
            control.onPause();
        } else if (ACTION_CONTROL_STOP.equals(action)) {
            control.onStop();
        } else if (ACTION_CONTROL_DESTROY.equals(action)) {
            mControls.remove(host);
            control.onDestroy();
        } else if (ACTION_CONTROL_TOUCH.equals(action)) {
            control.onTouch(new ControlTouchEvent(intent.getIntExtra(EXTRA_TOUCH_ACTION, -1),
                    intent.getIntExtra(EXTRA_X_POS, -1), intent.getIntExtra(EXTRA_Y_POS, -1)));
        } else if (ACTION_CONTROL_KEY.equals(action)) {
            control.onKey(intent.getIntExtra(EXTRA_KEY_ACTION, -1),
                    intent.getIntExtra(EXTRA_KEY_CODE, -1), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        } else if (ACTION_CONTROL_TAP.equals(action)) {
            control.onTap(intent.getIntExtra(EXTRA_TAP_ACTION, -1),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
    }
}
