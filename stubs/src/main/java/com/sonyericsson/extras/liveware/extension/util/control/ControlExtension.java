/* Stand-in for the accessory host's extension SDK (not served by any registry): the control an
 * extension runs on one host's accessory. */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;

/**
 * The extension's side of a control on the accessory of one host application. The
 * {@link com.sonyericsson.extras.liveware.extension.util.ExtensionService} calls the callbacks
 * when the host's intents arrive; {@link #showBitmap} and {@link #sendToHostApp} hand images and
 * intents to the host, which the in-memory host registry ({@link RegistrationAdapter}) records.
 */
public abstract class ControlExtension {

    /** Key action: the key was pressed. */
    public static final int KEY_ACTION_PRESS = 0;
    /** Key action: the key was released. */
    public static final int KEY_ACTION_RELEASE = 1;
    /** Key code of the accessory's back key. */
    public static final int KEY_CODE_BACK = 7;
    /** Tap action: a short tap. */
    public static final int TAP_ACTION_SHORT = 0;
    /** Tap action: a long tap. */
    public static final int TAP_ACTION_LONG = 1;

    /** Extra that names the sending extension's package in the intents sent to the host. */
    public static final String EXTRA_AEA_PACKAGE_NAME = "aea_package_name";

    private static final String TAG = ControlExtension.class.getSimpleName();

    protected Context mContext;

    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    /** The control was started on the accessory. */
    public void onStart() {
    }

    /** The control was stopped. */
    public void onStop() {
    }

    /** The control became visible on the accessory. */
    public void onResume() {
    }

    /** The control is no longer visible on the accessory. */
    public void onPause() {
    }

    /** The host is done with the control; it will not be called again. */
    public void onDestroy() {
    }

    /** A tap on the accessory, with one of the TAP_ACTION_ values. */
    public void onTap(int action, long timeStamp) {
    }

    /** A touch on the accessory's display. */
    public void onTouch(ControlTouchEvent event) {
    }

    /** A key on the accessory, with one of the KEY_ACTION_ values. */
    public void onKey(int action, int keyCode, long timeStamp) {
    }

    /** Shows the bitmap on the accessory's display. */
    protected void showBitmap(Bitmap bitmap) {
        HostApplicationInfo host = getHost();
        if (host != null) {
            host.receiveBitmap(bitmap);
        }
    }

    /** Sends an intent to the host application, addressed to its package. */
    protected void sendToHostApp(Intent intent) {
        HostApplicationInfo host = getHost();
        if (host != null) {
            intent.setPackage(mHostAppPackageName);
            intent.putExtra(EXTRA_AEA_PACKAGE_NAME, mContext.getPackageName());
            host.receiveIntent(intent);
        }
    }

    private HostApplicationInfo getHost() {
        HostApplicationInfo host = RegistrationAdapter.getHostApplication(mContext,
                mHostAppPackageName);
        if (host == null) {
            Log.w(TAG, "No host application " + mHostAppPackageName + ": nothing delivered");
        }
        return host;
    }
}
