package com.velnenor.extras.liveware.extension.actioncamera;

import android.app.Application;
import android.content.Context;

import com.velnenor.extras.liveware.extension.actioncamera.model.Configuration;

/**
 * Class containing functionality related to the Application lifecycle
 */
public class ActionCameraApp extends Application {

    /**
     * Default tag for this extension.
     */
    public static final String LOG_TAG = "ACTION_CAMERA";

    /**
     * Application context. Be aware that Application context is not the same as a
     * Activity context.
     */
    private static Context sAppContext;

    /**
     * The extension configuration.
     */
    private static Configuration sConfiguration;
    /**
     * Activity running.
     */
    private static boolean mActivityRunning = false;
    /**
     * Defines if the device is a round device.
     */
    private static boolean mIsWearRound = false;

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
     * Gets the {@link Configuration} used by the extension
     *
     * @return the configuration.
     */
    public static synchronized Configuration getConfiguration() {
        // Lazily created. Synchronized so that concurrent first calls share one instance, which
        // every caller then keeps for the rest of the process.
        if (sConfiguration == null) {
            sConfiguration = new Configuration();
        }
        return sConfiguration;
    }

    /**
     * Get status about the MainActivity.
     *
     * @return true if MainActivity is running.
     */
    public static boolean isActivityRunning(){
        return mActivityRunning;
    }

    /**
     * Set status about the MainActivity.
     */
    public static void setActivityRunning(boolean mIsRunning){
        mActivityRunning = mIsRunning;
    }

    public static void setIsRound(boolean isRound) {
        // Defaults to false, so getLayoutId returns rectangular layouts until this is called.
        mIsWearRound = isRound;
    }

    public static boolean isRound() {
        return mIsWearRound;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that later code can use getAppContext.
        storeAppContext(this);
    }

    /**
     * Each entry pairs a rectangular and a round layout id. The choice is made on every
     * getLayoutId call from the current round flag.
     */
    public enum LayoutResource {
        MAIN(R.layout.rect_activity_main,R.layout.round_activity_main),
        STABILIZING(R.layout.rect_activity_stabilizing,R.layout.round_activity_stabilizing),
        WAITING(R.layout.rect_activity_waiting,R.layout.round_activity_waiting),
        MOVIE(R.layout.rect_fragment_movie,R.layout.round_fragment_movie),
        RECORDING(R.layout.rect_fragment_recording,R.layout.round_fragment_recording),
        PHOTO(R.layout.rect_fragment_photo,R.layout.round_fragment_photo),
        PREVIEW(R.layout.rect_fragment_preview,R.layout.round_fragment_preview),
        CONFIRMATION_PREVIEW(R.layout.rect_activity_confirmation_preview,R.layout.round_activity_confirmation_preview),
        PENDING_PERMISSION(R.layout.rect_fragment_pending_permission,R.layout.round_fragment_pending_permission);


        LayoutResource(int rectangular, int round) {
            mRectangularLayout = rectangular;
            mRoundLayout = round;
        }

        private int mRectangularLayout, mRoundLayout;

        /**
         * Reads the static flag at call time. A layout inflated before setIsRound runs gets the
         * rectangular variant and is not swapped later.
         */
        public int getLayoutId() {
            if (isRound()){
                return mRoundLayout;
            } else {
                return mRectangularLayout;
            }
        }

    }
}
