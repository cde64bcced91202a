package com.velnenor.extras.liveware.extension.actioncamera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velnenor.extras.liveware.extension.actioncamera.activity.PermissionActivity;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.CloseApplicationReceiver;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;

/**
 * Class containing functionality related to the Application lifecycle of the phone app.
 */
public class ActionCameraApp extends Application {

    /**
     * Permissions the application cannot work without: the storage for the downloaded pictures
     * and the location needed to get Wi-Fi scan results.
     */
    private static final String[] MANDATORY_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Application context. Be aware that Application context is not the same as a
     * Activity context.
     */
    private static Context sAppContext;

    /**
     * Activity running.
     */
    private static boolean mActivityRunning = false;

    /**
     * The camera found on the connected Wi-Fi, null while no camera is connected.
     */
    private ServerDevice mTargetServerDevice;

    /**
     * Stores the application context.
     *
     * @param context the application context.
     */
    public static void storeAppContext(Context context) {
        // Set in onCreate; until then getAppContext returns null.
        sAppContext = context;
    }

    /**
     * Returns the application context
     *
     * @return the stored application context.
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Returns the application object.
     *
     * @return the running {@link ActionCameraApp}.
     */
    public static ActionCameraApp getApplication() {
        return (ActionCameraApp) sAppContext;
    }

    /**
     * Get status about the MainActivity.
     *
     * @return true if MainActivity is running.
     */
    public static boolean isActivityRunning() {
        return mActivityRunning;
    }

    /**
     * Set status about the MainActivity.
     */
    public static void setActivityRunning(boolean isRunning) {
        mActivityRunning = isRunning;
    }

    /**
     * Returns the camera the application is connected to.
     *
     * @return the target camera, or null.
     */
    public ServerDevice getTargetServerDevice() {
        return mTargetServerDevice;
    }

    /**
     * Sets the camera the application is connected to.
     *
     * @param device the found camera, or null when the connection is closed.
     */
    public void setTargetServerDevice(ServerDevice device) {
        mTargetServerDevice = device;
    }

    /**
     * Asks every open screen and extension to close: the screens listen through
     * {@link CloseApplicationReceiver}, the tap extension for
     * {@link CameraConstants#ACTION_CLOSE_EXTENSION}. Only broadcasts are sent, so it can be
     * called from any thread and more than once.
     */
    public static void closeApplication() {
        sAppContext.sendBroadcast(new Intent(CloseApplicationReceiver.ACTION_CLOSE_APPLICATION));
        sAppContext.sendBroadcast(new Intent(CameraConstants.ACTION_CLOSE_EXTENSION));
    }

    /**
     * Opens the connect flow: the permission check, which then starts the camera list.
     */
    public static void openConnectActivity() {
        Intent intent = new Intent(sAppContext, PermissionActivity.class);
        // Started from the application context, outside of any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sAppContext.startActivity(intent);
    }

    /**
     * Returns the permissions the application needs granted before it starts.
     *
     * @return the mandatory permissions.
     */
    public static String[] getMandatoryPermissions() {
        return MANDATORY_PERMISSIONS.clone();
    }

    /**
     * Returns the string of the given resource.
     *
     * @param resId the string resource id.
     * @return the string.
     */
    public static String obtainString(int resId) {
        return sAppContext.getString(resId);
    }

    /**
     * Shows a short toast. Callers run on worker threads, so the toast is posted to the main
     * looper.
     *
     * @param resId the string resource id of the text.
     */
    public static void shortToast(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sAppContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that later code can use getAppContext.
        storeAppContext(this);
    }
}
