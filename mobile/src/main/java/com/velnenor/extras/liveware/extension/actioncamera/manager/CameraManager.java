package com.velnenor.extras.liveware.extension.actioncamera.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.CameraConstants;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.SimpleCameraEventObserver;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ICameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.MessageReceiver;
import com.velnenor.extras.liveware.extension.actioncamera.utils.BitmapUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.MediaHelper;
import com.velnenor.extras.liveware.extension.actioncamera.utils.Notifier;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleRemoteApi;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SingleTaskExecutor;
import com.velnenor.extras.liveware.extension.actioncamera.wear.MessagingLayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the communication between the connected camera and the application.
 * A single instance is obtained through {@link #getInstance()} and is bound to a
 * camera with {@link #setSimpleRemoteApi(ServerDevice)}.
 */
public final class CameraManager implements ChangeListener, MessageReceiver.MessageReceivedListener {

    private static final String LOG_TAG = CameraManager.class.getSimpleName();

    private static CameraManager sInstance;

    /**
     * A 33 ms budget per liveview pass gives about 30 frames per second.
     */
    private static final long FETCHING_THREAD_SLEEP_TIME = 33; // milliseconds

    private static final String FETCHING_THREAD_NAME = "fetching_thread";

    private static final int WEAR_FRAME_SIZE = 280;

    private static final int WEAR_FRAME_QUALITY = 80;

    private static final String SEND_FRAME_TO_WEAR_THREAD = "send_frame_to_wear_thread";

    private static final String LOCK_NAME = "action_camera_wifi_lock";

    private static final int MIN_SUPPORTED_VERSION = 2;

    /**
     * Limit to count number of fetching thread loops with null payload
     */
    private static final int NULL_PAYLOAD_LIMIT = 500;

    /**
     * Marker that extension tries to reconnect to camera after receiving this amount
     * of json timeout messages consequently.
     */
    private static final int MAX_TIMEOUT_TOLERANCE = 3;

    /**
     * Time in MILLISECONDS before automatically disconnect after timeout exceeded.
     */
    private static final int TIME_BEFORE_AUTO_DISCONNECT = 1500;

    private boolean mShouldFetch;

    private SimpleRemoteApi mRemoteApi;

    private SimpleCameraEventObserver mEventObserver;

    private Thread mFetchingThread;

    private String mCurrentShootMode;

    private String mCurrentResolution;

    private String mCameraStatus;

    private WifiManager.WifiLock mWifiLock;

    private boolean mIsSetupComplete;

    private boolean mIsZoomAvailable;

    private boolean mModeSwitchingAvailable;

    private boolean mIsImageSizeAvailable;

    private boolean mIsSelfTimeAvailable;

    private ArrayList<String> mAvailableShootModes;

    /**
     * -1 means no timer value has been received from the camera.
     */
    private int mCurrentSelfTimer = CameraConstants.TIMER_INVALID;

    private SimpleLiveviewSlicer.Payload mPayload;

    private volatile int mCurrentZoom = 0;

    private WifiInfo mConnectionInfo;

    private String mCameraSsid;

    private int mTimeoutCounter = 0;

    private final ArrayList<ICameraManagerListener> mICameraManagerListeners = new ArrayList<ICameraManagerListener>();

    private final ArrayList<ChangeListener> mEventChangeListeners = new ArrayList<ChangeListener>();

    private final Set<String> mAvailableApiSet = new HashSet<String>();

    private final ArrayList<Integer> mAvailableTimers = new ArrayList<Integer>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final SingleTaskExecutor mSingleTaskExecutor = SingleTaskExecutor.getInstance();

    private final ConnectivityManager mConnManager = (ConnectivityManager) ActionCameraApp
            .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    private final NetworkInfo mNetworkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    private final WifiManager mWifiManager = (WifiManager) ActionCameraApp
            .getAppContext().getSystemService(Context.WIFI_SERVICE);

    private ReentrantLock mLock = new ReentrantLock(true);

    private MessagingLayer mWearMessageLayer;

    private MediaHelper mMediaHelper = new MediaHelper();

    public static synchronized CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    private CameraManager() {
        MessageReceiver messageReceiver = new MessageReceiver();
        messageReceiver.registerReceiver(this);

        IntentFilter screenOnOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mWearMessageLayer = MessagingLayer.getInstance();
        mWearMessageLayer.startGoogleApiClient();
    }

    /**
     * Check if JSONObject is an error reply.
     *
     * @param replyJson
     * @return
     */
    private static boolean isErrorReply(JSONObject replyJson) {
        return (replyJson != null && replyJson.has("error"));
    }

    /**
     * Return the list of listeners which handle events connected with the camera.
     *
     * @return
     */
    public ArrayList<ICameraManagerListener> getCameraManagerListener() {
        return mICameraManagerListeners;
    }

    /**
     * Sets the remote api which this fetcher will use to send requests to the
     * camera.
     *
     * @param serverDevice
     */
    public void setSimpleRemoteApi(ServerDevice serverDevice) {
        // A null device is ignored and leaves any previous camera in place.
        if (serverDevice != null) {
            mRemoteApi = new SimpleRemoteApi(serverDevice);
            mEventObserver = SimpleCameraEventObserver.getInstance(mHandler, mRemoteApi);
            mEventObserver.setEventChangeListener(this);
            openConnection();
        }
    }

    /**
     * Returns the current status of the camera.
     *
     * @return
     */
    public String getCameraStatus() {
        mCameraStatus = mEventObserver.getCameraStatus();
        return mCameraStatus;
    }

    /**
     * Return the current camera status fetched previously.
     *
     * @return
     */
    public String getCurrentCameraStatus() {
        return mCameraStatus;
    }

    /**
     * Adds an ICameraManagerListener to this fetcher, if it is not added already.
     *
     * @param iCameraManagerListener
     */
    public void addICameraManagerListener(ICameraManagerListener iCameraManagerListener) {
        // Listeners are added once. In contrast, addChangeListener accepts duplicates.
        if (mICameraManagerListeners != null && !mICameraManagerListeners.contains(iCameraManagerListener)) {
            mICameraManagerListeners.add(iCameraManagerListener);
        }
    }

    /**
     * Stops the specified ICameraManagerListener from receiving events. This is only relevant
     * if the ICameraManagerListener was specifically added using
     * {@link #addICameraManagerListener(ICameraManagerListener)}
     *
     * @param iCameraManagerListener
     */
    public void removeICameraManagerListener(ICameraManagerListener iCameraManagerListener) {
        if (mICameraManagerListeners != null) {
            mICameraManagerListeners.remove(iCameraManagerListener);
        }
    }

    /**
     * Adds a ChangeListener to this fetcher.
     *
     * @param changeListener
     */
    public void addChangeListener(ChangeListener changeListener) {
        mEventChangeListeners.add(changeListener);
    }

    /**
     * Stops the specified ChangeListener from receiving events. This is only relevant
     * if the ChangeListener was specifically added using
     * {@link #addChangeListener(ChangeListener)}
     *
     * @param changeListener
     */
    public void removeChangeListener(ChangeListener changeListener) {
        if (mEventChangeListeners != null) {
            mEventChangeListeners.remove(changeListener);
        }
    }

    /**
     * Switches the camera to movie mode and starts recording a movie.
     */
    public void startMovieRec() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor thread and may block here until the camera reaches
                    // IDLE.
                    switchToMode("movie");

                    LogUtils.d(LOG_TAG, "startMovieRec: exec.");
                    JSONObject replyJson = null;
                    replyJson = mRemoteApi.startMovieRec();
                    JSONArray resultsObj = replyJson.getJSONArray("result");
                    int resultCode = resultsObj.getInt(0);
                    // A result code of 0 means the camera accepted the request.
                    if (resultCode == 0) {
                        mEventObserver.requestQuickUpdate();
                        sendMessageToWear("movie/recording");
                    } else {
                        LogUtils.w(LOG_TAG, "startMovieRec: error: " + resultCode);
                        ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_API_CALLING);
                        sendMessageToWear("camera_error");
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "startMovieRec: IOException: " + e.getMessage());
                    sendMessageToWear("camera_error");
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "startMovieRec: JSON format error.");
                    sendMessageToWear("camera_error");
                } catch (TimeoutException e) {
                    handleTimeout();
                    sendMessageToWear("camera_error");
                }
            }
        });
    }

        /**
        * Stops an ongoing recording. If successful the last liveview frame is sent
        * to the wear device.
        */
    public void stopMovieRec() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject replyJson;
                    JSONArray resultsObj;

                    LogUtils.d(LOG_TAG, "stopMovieRec: exec.");
                    replyJson = mRemoteApi.stopMovieRec();
                    resultsObj = replyJson.getJSONArray("result");
                    String thumbnailUrl = resultsObj.getString(0);
                    // Only a reply whose first result item is a string counts as a stopped
                    // recording. The last liveview frame is sent before "movie/stopped".
                    if (thumbnailUrl != null) {
                        if (mPayload != null) {
                            sendMessageToWear(BitmapUtils.encodeBitmap(mPayload.jpegData));
                        }
                        ActionCameraApp.shortToast(R.string.ACE_MSG_REC_STOP);
                        sendMessageToWear("movie/stopped");
                    } else {
                        LogUtils.w(LOG_TAG, "stopMovieRec: error");
                        ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_API_CALLING);
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "stopMovieRec: IOException: " + e.getMessage());
                    sendMessageToWear("camera_error");
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "stopMovieRec: JSON format error.");
                    sendMessageToWear("camera_error");
                } catch (TimeoutException e) {
                    handleTimeout();
                    sendMessageToWear("camera_error");
                }
            }
        });
    }

    /**
     * Send a message to the wear device.
     *
     * @param message
     */
    private void sendMessageToWear(String message) {
        // Everything sent through here is dropped until setup is complete and again after
        // closeConnection.
        if (isSetupComplete()) {
            mWearMessageLayer.sendDataLayerMessage(message);
        }
    }

    /**
     * Zooms in or out until the given zoom position is reached.
     *
     * @param zoomTo
     *            desired zoom level
     */
    public void startZoom(final int zoomTo) {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Zooming out only when the target is strictly below the current position, so
                    // an equal target counts as "in".
                    final String direction = (mCurrentZoom > zoomTo) ? "out" : "in";
                    boolean isZoomIn = direction.equals("in");
                    // The API is captured before starting so that stop goes to the same camera
                    // that received start, even if setSimpleRemoteApi replaces mRemoteApi
                    // meanwhile.
                    SimpleRemoteApi simpleApi = mRemoteApi;
                    mRemoteApi.actZoom(direction, "start");
                    // Busy-waits until onZoomPositionChanged moves mCurrentZoom past the target.
                    // The position is only updated after setup is complete, so a closed connection
                    // ends the wait. When zoomTo equals the current zoom, the direction is "in" and
                    // the loop does not run, so start is followed at once by stop.
                    while ((isZoomIn ? (mCurrentZoom < zoomTo) : (mCurrentZoom > zoomTo))
                            && isSetupComplete()) {
                        mEventObserver.requestQuickUpdate();
                        Thread.yield();
                    }
                    simpleApi.actZoom(direction, "stop");
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "actZoom: IOException: " + e.getMessage());
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        });
    }

    /**
     * Stops zooming in the specified direction.
     *
     * @param direction
     *            name of the zooming direction, "in" or "out".
     */
    private void stopZoom(final String direction) {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mRemoteApi.actZoom(direction, "stop");
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "stopZoom: IOException: " + e.getMessage());
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        });
    }

        /**
        * This will try to set the shoot mode executing on the Camera, unless it is
        * already the current shoot mode.
        *
        * @param modeName
        *            The name of the mode that should be set.
        * @param async
        *            Set the shoot mode on the task executor instead of the calling thread.
        */
    public void setShootMode(final String modeName, boolean async) {
        // Compares with the cached mode. If the cache already holds modeName, no request is made,
        // even if the camera differs.
        if (!TextUtils.equals(mCurrentShootMode, modeName)) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject replyJson = mRemoteApi.setShootMode(modeName);
                        // An empty or null reply is ignored without an error toast.
                        if (replyJson == null || replyJson.length() == 0) {
                            return;
                        }
                        int resultCode = replyJson.getJSONArray("result").getInt(0);
                        if (resultCode != 0) {
                            LogUtils.d(LOG_TAG, "setShootMode: error: " + resultCode);
                            ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_API_CALLING);
                        }
                    } catch (IOException e) {
                        LogUtils.w(LOG_TAG, "setShootMode", e);
                    } catch (JSONException e) {
                        LogUtils.w(LOG_TAG, "setShootMode", e);
                    } catch (TimeoutException e) {
                        handleTimeout();
                    }
                }
            };
            if (async) {
                mSingleTaskExecutor.execute(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Stops this fetcher and interrupts the fetching thread.
     */
    public synchronized void stopFetching() {
        mShouldFetch = false;

        if (mFetchingThread != null) {
            mFetchingThread.interrupt();
        }
    }

    /**
     * Starts fetching liveview while setting the shouldFetch variable to true.
     *
     * @return always true
     */
    public synchronized boolean startFetching() {
        mShouldFetch = true;

        // Fetching needs a remote API set through setSimpleRemoteApi first.
        if (mRemoteApi == null) {
            throw new IllegalStateException("mRemoteApi == null");
        }

        new Notifier(mICameraManagerListeners) {
            @Override
            public void onNotify(Object cameraManagerListener) {
                if (cameraManagerListener != null) {
                    ((ICameraManagerListener) cameraManagerListener).onStartFetching();
                }
            }
        };

        mFetchingThread = new Thread(FETCHING_THREAD_NAME) {
            @Override
            public void run() {
                String liveviewUrl = null;
                SimpleLiveviewSlicer slicer = null;
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    int liveviewSize;
                    replyJson = mRemoteApi.startLiveview();
                    if (!isErrorReply(replyJson)) {
                        resultsObj = replyJson.getJSONArray("result");
                        liveviewSize = resultsObj.length();

                        // Check liveview size.
                        if (liveviewSize >= 1) {
                            liveviewUrl = resultsObj.getString(0);
                        }
                        if (liveviewUrl != null) {
                            slicer = new SimpleLiveviewSlicer();
                            slicer.open(liveviewUrl);
                        }
                    } else {
                        sendMessageToWear("camera_error");
                    }

                    // Reached when the start reply is an error or its result array is empty. The
                    // connection is then closed instead of starting the loop.
                    if (slicer == null) {
                        closeConnection();
                    } else {
                        // The slicer is only reopened after NULL_PAYLOAD_LIMIT empty payloads in a row.
                        int nullPayloadCount = 0;
                        // The loop only watches the interrupt flag, not mShouldFetch. stopFetching
                        // interrupts the thread, and an interrupt during Thread.sleep ends the
                        // thread through the InterruptedException handler.
                        OUTER_LOOP: while (!Thread.currentThread().isInterrupted()) {
                            long loopStartTime = SystemClock.elapsedRealtime();
                            final SimpleLiveviewSlicer.Payload payload = slicer.nextPayload();
                            if (payload == null) {
                                // A null payload while the phone is no longer on the camera's SSID
                                // is treated as a lost connection. getCurrentWifiSsid returns null
                                // when Wi-Fi is down, which also differs from a stored SSID.
                                if (!TextUtils.equals(mCameraSsid, getCurrentWifiSsid())) {
                                    closeConnection();
                                    break OUTER_LOOP;
                                }
                                // nullPayloadCount is never reset when a frame arrives. The slicer
                                // is therefore reopened on the 501st null payload since it was
                                // last opened. Each pass lasts at least about 33 ms, so this takes
                                // at least roughly 16.5 s.
                                if (++nullPayloadCount > NULL_PAYLOAD_LIMIT) {
                                    nullPayloadCount = 0;
                                    slicer.close();
                                    slicer = new SimpleLiveviewSlicer();
                                    slicer.open(liveviewUrl);
                                }
                            } else {
                                mPayload = payload;
                                new Notifier(mICameraManagerListeners) {
                                    @Override
                                    public void onNotify(Object cameraManagerListener) {
                                        if (cameraManagerListener != null && payload != null) {
                                            ((ICameraManagerListener) cameraManagerListener).onFetch(payload);
                                        }
                                    }
                                };
                            }

                            long spendTime = SystemClock.elapsedRealtime() - loopStartTime;
                            // Paces the loop to about 30 passes per second. For example, a pass
                            // that took 10 ms sleeps 33 - 10 = 23 ms, while a pass of 40 ms gives
                            // -7 and only yields.
                            long wait = FETCHING_THREAD_SLEEP_TIME - spendTime;

                            if (wait <= 0) {
                                Thread.yield();
                            } else {
                                Thread.sleep(wait);
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "FetchingThread: ", e);
                    closeConnection();
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "FetchingThread: ", e);
                    closeConnection();
                } catch (TimeoutException e) {
                    handleTimeout();
                } catch (InterruptedException e) {
                    LogUtils.w(LOG_TAG, "FetchingThread: ", e);
                } finally {
                    // However the loop ends, the live-view stream is closed.
                    if (slicer != null) {
                        slicer.close();
                    }
                }
            }
        };
        // The liveview thread runs at maximum priority to keep frame delivery steady.
        mFetchingThread.setPriority(Thread.MAX_PRIORITY);
        mFetchingThread.start();
        return true;
    }

    /**
     * Take picture and fetch image to the phone via URL received.
     */
    public void takeAndFetchPicture() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    switchToMode("still");

                    new Notifier(mICameraManagerListeners) {
                        @Override
                        public void onNotify(Object cameraManagerListener) {
                            if (cameraManagerListener != null) {
                                ((ICameraManagerListener) cameraManagerListener).onProgressIndicator(true);
                            }
                        }
                    };

                    sendMessageToWear("still/taking_picture");

                    // Take picture
                    String postImageUrl = mRemoteApi.actTakePicture();

                    if (postImageUrl != null) {
                        // Leaving IDLE locally makes onTakePicture and onStartRecording ignore
                        // requests until the observer reports a new status.
                        mCameraStatus = "StillSaving";

                        new Notifier(mICameraManagerListeners) {
                            @Override
                            public void onNotify(Object cameraManagerListener) {
                                if (cameraManagerListener != null) {
                                    ((ICameraManagerListener) cameraManagerListener).onDownloadingPicture();
                                }
                            }
                        };
                        mMediaHelper.savePictureOnPhone(postImageUrl, new MediaHelper.MediaEventListener<String>() {
                            @Override
                            public void onEventComplete(final String imgPath, MediaHelper.MediaEventListener.ERROR error) {
                                if (imgPath != null) {
                                    // The wear copy is sampled toward 280 by 280 and re-encoded at
                                    // quality 80. In contrast, sendFrameToWear sends the liveview
                                    // frame at its full size.
                                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(imgPath, WEAR_FRAME_SIZE, WEAR_FRAME_SIZE);
                                    if (bitmap != null) {
                                        sendMessageToWear(BitmapUtils.encodeBitmap(bitmap, WEAR_FRAME_QUALITY));
                                        bitmap.recycle();
                                    }
                                }

                                new Notifier(mICameraManagerListeners) {
                                    @Override
                                    public void onNotify(Object cameraManagerListener) {
                                        if (cameraManagerListener != null) {
                                            ((ICameraManagerListener) cameraManagerListener).onPicturePreview(imgPath);
                                        }
                                    }
                                };

                            }
                        });
                    } else {
                        sendMessageToWear("camera_error");
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "IOException while starting or closing slicer ", e);
                    sendMessageToWear("camera_error");
                } catch (TimeoutException e) {
                    handleTimeout();
                    sendMessageToWear("camera_error");
                } finally {
                    new Notifier(mICameraManagerListeners) {
                        @Override
                        public void onNotify(Object cameraManagerListener) {
                            if (cameraManagerListener != null) {
                                ((ICameraManagerListener) cameraManagerListener).onProgressIndicator(false);
                            }
                        }
                    };
                }
            }
        });
    }

    /**
     * Call MediaHelper to delete last picture from Phone.
     *
     */
    public void deleteLastTakenPicture() {
        mMediaHelper.deleteLastPicture(new MediaHelper.MediaEventListener<Boolean>() {
            @Override
            public void onEventComplete(Boolean wasRemoved, MediaHelper.MediaEventListener.ERROR error) {
                if(wasRemoved) {
                    new Notifier(getCameraManagerListener()) {
                        @Override
                        public void onNotify(Object cameraManagerListener) {
                            if (cameraManagerListener != null) {
                                ((ICameraManagerListener) cameraManagerListener).onLastPictureHandled();
                            }
                        }
                    };
                }
            }
        });
    }

    /**
     * Closes the connection with the camera, disconnects the WiFi and resets
     * the stored camera state.
     */
    public synchronized void closeConnection() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fair lock serialises this teardown against the setup in openConnection.
                    // It is taken inside try, so the finally unlocks even if lock() is not
                    // reached. The synchronized modifier only covers queuing the task.
                    mLock.lock();
                    LogUtils.d(LOG_TAG, "closeConnection(): exec.");

                    // Release WiFi lock.
                    if (mWifiLock != null && mWifiLock.isHeld()) {
                        mWifiLock.release();
                        mWifiLock = null;
                    }

                    // Stop fetching.
                    stopFetching();

                    // Close event observer.
                    if (mEventObserver != null) {
                        // Stop movie recording if necessary.
                        if ("MovieRecording".equals(mCameraStatus)) {
                            try {
                                mRemoteApi.stopMovieRec();
                            } catch (Exception e) {
                                // Ignore an error.
                            }
                        }
                        LogUtils.d(LOG_TAG, "closeConnection(): EventObserver.stop()");
                        mEventObserver.stop();

                        // Stop rec mode.
                        if (isApiAvailable("stopRecMode")) {
                            LogUtils.d(LOG_TAG, "closeConnection(): stopRecMode()");
                            try {
                                mRemoteApi.stopRecMode();
                            } catch (Exception e) {
                                // Ignore an error.
                            }
                        }
                    }

                    // Close network connection (disconnect WiFi).
                    WifiCameraManager.getInstance().disconnect();

                    // This must go out before mIsSetupComplete is cleared below. After that,
                    // sendMessageToWear drops every message.
                    sendMessageToWear("conn/closed");

                    // Clear target device.
                    ActionCameraApp.getApplication().setTargetServerDevice(null);

                    // Reset variables.
                    mHandler.removeCallbacksAndMessages(null);
                    mShouldFetch = false;
                    mIsSetupComplete = false;
                    mCurrentSelfTimer = CameraConstants.TIMER_INVALID;
                    mCameraStatus = null;
                    mCurrentResolution = null;
                    mCurrentShootMode = null;

                    if (mAvailableShootModes != null) {
                        mAvailableShootModes.clear();
                    }

                    if (mAvailableApiSet != null) {
                        mAvailableApiSet.clear();
                    }

                    if (mAvailableTimers != null) {
                        mAvailableTimers.clear();
                    }

                    new Notifier(mICameraManagerListeners) {
                        @Override
                        public void onNotify(Object cameraManagerListener) {
                            if (cameraManagerListener != null) {
                                ((ICameraManagerListener) cameraManagerListener).onCloseConnection();
                            }
                        }
                    };
                } finally {
                    mLock.unlock();
                }
            }
        });
    }

    /**
     * Load available API list.
     *
     * @param replyJson
     *            JSONObject which contains API list.
     */
    public void loadAvailableApiList(JSONObject replyJson) {
        synchronized (mAvailableApiSet) {
            JSONArray resultsObj;
            JSONArray apiListObj;
            String apiName;
            try {
                // Get the array of the API list.
                resultsObj = replyJson.getJSONArray("result");
                apiListObj = resultsObj.getJSONArray(0);
                // Looping and adding each API name into a List.
                for (int i = 0, numberOfApi = apiListObj.length(); i < numberOfApi; i++) {
                    apiName = apiListObj.getString(i);
                    // Names are only added. The set is emptied only in closeConnection, so a
                    // second load after startRecMode yields the union of both lists.
                    mAvailableApiSet.add(apiName);
                }
            } catch (JSONException e) {
                // Unlikely camera error or corrupted data.
                LogUtils.w(LOG_TAG, "loadAvailableApiList: JSON format error.");
            }
        }
    }

    /**
     * Return if the specified API is available or not.
     *
     * @param apiName
     *            API name
     * @return true if it is available, otherwise returns false.
     */
    public boolean isApiAvailable(String apiName) {
        synchronized (mAvailableApiSet) {
            return mAvailableApiSet.contains(apiName);
        }
    }

    /**
     * Return if its server version is supported or not.
     *
     * @param replyJson
     *            JSONObject which contains version info.
     * @return true if the version is supported, otherwise returns false.
     */
    public boolean isSupportedServerVersion(JSONObject replyJson) {
        boolean result = false;
        String version;
        int majorVer;
        try {
            // Get the array of the version.
            version = replyJson.getJSONArray("result").getString(1);
            String[] separated = version.split("\\.");
            majorVer = Integer.parseInt(separated[0]);
            if (majorVer >= MIN_SUPPORTED_VERSION) {
                result = true;
            }
        } catch (JSONException e) {
            // Unlikely camera error or corrupted data.
            LogUtils.w(LOG_TAG, "isSupportedServerVersion: JSON format error.");
        } catch (NumberFormatException e) {
            // Unpredicted version format.
            LogUtils.w(LOG_TAG, "isSupportedServerVersion: Number format error.");
        }
        return result;
    }

    /**
     * Prepare shooting mode options according to supported shooting modes info.
     *
     * @param async
     *            Run on the task executor instead of the calling thread.
     */
    public void setupShootMode(boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtils.d(LOG_TAG, "prepareShootModeRadioButtons(): exec.");
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    JSONArray availableShootModeArrayObj;

                    // Store the current shoot mode.
                    replyJson = mRemoteApi.getAvailableShootMode();
                    resultsObj = replyJson.getJSONArray("result");
                    mCurrentShootMode = resultsObj.getString(0);

                    // Get the array of string for available shoot mode.
                    availableShootModeArrayObj = resultsObj.getJSONArray(1);

                    // Make list of available shoot mode.
                    String availableMode;
                    mAvailableShootModes = new ArrayList<String>();
                    for (int i = 0; i < availableShootModeArrayObj.length(); i++) {
                        availableMode = availableShootModeArrayObj.getString(i);
                        if ("still".equals(availableMode) || "movie".equals(availableMode)) {
                            mAvailableShootModes.add(availableMode);
                        }
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG,
                            "prepareShootModeRadioButtons: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    // Unlikely camera error or corrupted data.
                    LogUtils.w(LOG_TAG, "prepareShootModeRadioButtons: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        };

        if (async) {
            SingleTaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * This will try to set the postview image size on the Camera and tell the
     * wear device about the new size.
     *
     * @param imageSize
     *            The image size that should be set.
     */
    public void setPostviewImageSize(final String imageSize) {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    switchToMode("still");
                    int resultCode;
                    JSONObject replyJson = mRemoteApi.setPostviewImageSize(imageSize);
                    JSONArray resultsObj = replyJson.getJSONArray("result");
                    resultCode = resultsObj.getInt(0);
                    if (resultCode != 0) {
                        LogUtils.w(LOG_TAG, "setPostviewImageSize: error: " + resultCode);
                        ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_API_CALLING);
                    }

                    // The wear device is told the requested size whether or not the camera
                    // accepted it. Only "Original" and "2M" have wear messages.
                    if (TextUtils.equals(imageSize, "Original")) {
                        sendMessageToWear("resolution/set/default");
                    } else if (TextUtils.equals(imageSize, "2M")) {
                        sendMessageToWear("resolution/set/2m");
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "setPostviewImageSize: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "setPostviewImageSize: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        });
    }

    /**
     * Return current supported selftimers.
     */
    public ArrayList<Integer> getSupportedSelfTimer() {
        return mAvailableTimers;
    }

        /**
        * Gets the supported selftimers. The timer options then gets added into the
        * list mAvailableTimers.
        *
        * @param async
        *            Run on the task executor instead of the calling thread.
        */
    public void getSupportedSelfTimer(boolean async) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    JSONArray timerObjArray;
                    replyJson = mRemoteApi.getSupportedSelfTimer();
                    resultsObj = replyJson.getJSONArray("result");
                    timerObjArray = resultsObj.getJSONArray(0);
                    if (timerObjArray.length() > 0) {
                        for (int i = 0; i < timerObjArray.length(); i++) {
                            // Values are appended, and the list is cleared only in
                            // closeConnection. A second call without a close would therefore
                            // repeat entries.
                            mAvailableTimers.add(timerObjArray.getInt(i));
                        }
                    }

                    new Notifier(mEventChangeListeners) {
                        @Override
                        public void onNotify(Object changeListener) {
                            if (changeListener != null) {
                                ((ChangeListener) changeListener)
                                        .onSelfTimerChanged(mCurrentSelfTimer);
                            }
                        }
                    };
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG,
                            "getSupportedSelfTimer: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG,
                            "getSupportedSelfTimer: JSON format error.");
                } catch (TimeoutException e) {
                    LogUtils.w(LOG_TAG,
                            "getSupportedSelfTimer: timeout error.");
                    handleTimeout();
                }
            }
        };

        if (async) {
            SingleTaskExecutor.getInstance().execute(runnable);
        } else {
            runnable.run();
        }
    }

        /**
        * Tries to get the current self timer set in the camera.
        *
        * @return the value of the current self timer.
        */
    public int getSelfTimer() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    replyJson = mRemoteApi.getSelfTimer();
                    resultsObj = replyJson.getJSONArray("result");
                    mCurrentSelfTimer = (Integer) resultsObj.get(0);

                    // Notify listeners about change.
                    onSelfTimerChanged(mCurrentSelfTimer);

                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "getSelfTimer: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "getSelfTimer: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        });
        // Returns before the queued request completes, so the result is the value held before this
        // request.
        return mCurrentSelfTimer;
    }

    /**
     * Tries to set a selftimer on the camera. It dont change the value of the
     * local mCurrentSelfTimer, this is only done after live set timer.
     */
    public void setSelfTimer(final int timeInSeconds) {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    switchToMode("still");
                    int resultCode;
                    JSONObject replyJson = mRemoteApi.setSelfTimer(timeInSeconds);
                    JSONArray resultsObj = replyJson.getJSONArray("result");
                    resultCode = resultsObj.getInt(0);
                    // On success only the wear device is updated. mCurrentSelfTimer changes only
                    // when the camera reports the timer back.
                    if (resultCode != 0) {
                        LogUtils.w(LOG_TAG, "setSelfTimer: error: " + resultCode);
                        ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_API_CALLING);
                    } else {
                        sendTimerValueToWear(timeInSeconds);
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "setSelfTimer: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "setSelfTimer: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        });
    }

    /**
     * Switch to specified shoot mode only if in {@code Arrays.asList("still", "movie")},
     * then wait until the camera is IDLE.
     *
     * @param shootMode
     *            you want to set
     */
    private void switchToMode(final String shootMode) {
        // Switch into the specific mode before we take a picture;
        if (Arrays.asList(new String[] {"still", "movie"}).contains(shootMode)) {
            int counter = 0;
            String mode = mCurrentShootMode;
            while (!TextUtils.equals(mode, shootMode)) {
                // Runs synchronously on the calling thread. It does not update mCurrentShootMode
                // itself; the new mode only appears once an event reaches onShootModeChanged.
                setShootMode(shootMode, false);
                mode = mCurrentShootMode;
                // Limits the loop to four setShootMode calls. The counter reaches 4 after the
                // fourth call and 4 > MAX_TIMEOUT_TOLERANCE (3), so the loop can end with the mode
                // still unchanged.
                if (++counter > MAX_TIMEOUT_TOLERANCE) {
                    break;
                }
            }
            // Wait till IDLE
            SimpleCameraEventObserver observer = this.mEventObserver;
            // Busy-waits, yielding, until the observer reports IDLE. The wait ends early if setup
            // is not complete, so the switches made inside openConnection never wait here. The
            // wait also ends once closeConnection clears the flag.
            while (!"IDLE".equalsIgnoreCase(mCameraStatus) && observer != null && mIsSetupComplete) {
                observer.requestQuickUpdate();
                Thread.yield();
            }
        }
    }

    /**
     * Returns the current self timer stored in the camera.
     *
     * @return self timer magnitude
     */
    public int getCurrentSelfTimer() {
        return mCurrentSelfTimer;
    }

        /**
        * Requests the current resolution from the camera. This will notify all listeners when
        * the current resolution is received.
        *
        * @param async If true, fetch on the task executor; otherwise fetch synchronously
        *              (we need it e.g. while opening connection).
        * @return the current image resolution.
        */
    public String getPostviewImageSize(boolean async) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    replyJson = mRemoteApi.getPostviewImageSize();
                    resultsObj = replyJson.getJSONArray("result");
                    mCurrentResolution = (String) resultsObj.get(0);

                    // Notify listeners
                    onPostViewImageSizeChanged(mCurrentResolution);

                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "getPostviewImageSize: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "getPostviewImageSize: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        };

        if (async) {
            mSingleTaskExecutor.execute(runnable);
        } else {
            runnable.run();
        }

        // In async mode this is the value held before the request. In sync mode it is the fresh
        // value, or the old one if the request failed.
        return mCurrentResolution;
    }

    /**
     * Returns the last reported preview size received from the camera.
     *
     * @return resolution name as appeared in camera
     */
    public String getCurrentPostviewImageSize() {
        mCurrentResolution = mEventObserver.getPostviewImageSize();
        return mCurrentResolution;
    }

        /**
        * Requests the current shoot mode from the camera.
        *
        * @param async If true, fetch on the task executor; otherwise fetch synchronously.
        * @return the current shoot mode.
        */
    public String getShootMode(boolean async) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson;
                    JSONArray resultsObj;
                    replyJson = mRemoteApi.getShootMode();
                    resultsObj = replyJson.getJSONArray("result");
                    mCurrentShootMode = (String) resultsObj.get(0);
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "getShootMode: IOException: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtils.w(LOG_TAG, "getShootMode: JSON format error.");
                } catch (TimeoutException e) {
                    handleTimeout();
                }
            }
        };

        if (async) {
            mSingleTaskExecutor.execute(runnable);
        } else {
            runnable.run();
        }

        // Same rule as getPostviewImageSize: async returns the previous mode, and sync returns the
        // fetched one.
        return mCurrentShootMode;
    }

    /**
     * Try to open the connection with the Camera.
     */
    public synchronized void openConnection() {
        mSingleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(LOG_TAG, "openConnection(): exec. (" + Thread.currentThread().getName() + ")");
                try {
                    mLock.lock();
                    JSONObject replyJson;

                    // Fetch available API list.
                    replyJson = mRemoteApi.getAvailableApiList();
                    loadAvailableApiList(replyJson);

                    boolean isSupportedVersion = false;

                    // Check available API list
                    if (isApiAvailable("getApplicationInfo")) {
                        LogUtils.d(LOG_TAG, "openConnection(): getApplicationInfo()");
                        replyJson = mRemoteApi.getApplicationInfo();
                        isSupportedVersion = isSupportedServerVersion(replyJson);
                    }
                    // When getApplicationInfo is unavailable or the major version is below 2,
                    // nothing more is done. No close happens and no Wi-Fi lock is taken.
                    if (isSupportedVersion) {
                        if (isApiAvailable("startRecMode")) {
                            LogUtils.d(LOG_TAG, "openConnection(): startRecMode()");
                            mRemoteApi.startRecMode();
                            // Call again.
                            replyJson = mRemoteApi.getAvailableApiList();
                            loadAvailableApiList(replyJson);
                        }

                        //Change camera time.
                        LogUtils.d(LOG_TAG, "openConnection(): setCurrentTime()");
                        mRemoteApi.setCurrentTime(Calendar.getInstance());

                        // Check zoom support.
                        if (isApiAvailable("actZoom")) {
                            LogUtils.d(LOG_TAG, "openConnection(): prepareActZoomButtons()");
                            mIsZoomAvailable = true;
                        } else {
                            mIsZoomAvailable = false;
                        }

                        // Prepare each shoot mode
                        if (isApiAvailable("getAvailableShootMode")) {
                            LogUtils.d(LOG_TAG, "openConnection(): prepareShootModeRadioButtons()");
                            // Must run synchronously because this code already runs on the
                            // executor. An async call would queue behind this task, and
                            // mAvailableShootModes would still be unset on the next line.
                            setupShootMode(false);
                            // Switching needs both "still" and "movie". setupShootMode keeps only
                            // those two names, so this needs a list size of 2.
                            mModeSwitchingAvailable = (mAvailableShootModes != null && mAvailableShootModes.size() > 1);
                        }

                        if (isApiAvailable("getEvent")) {
                            LogUtils.d(LOG_TAG, "openConnection(): EventObserver.start()");
                            mEventObserver.start();
                        }

                        // If it will be necessarily to know the exact states of the
                        // camera.
                        mCameraStatus = mEventObserver.getCameraStatus();

                        // If it will be necessarily to know exactly the current mode from
                        // the camera.
                        if (isApiAvailable("getShootMode")) {
                            mCurrentShootMode = getShootMode(false);
                        }
                        // Setup passes through still mode before reading timers and image size.
                        if (mModeSwitchingAvailable) {
                            switchToMode("still");
                        }

                        // If it will be necessarily to know the itemlist from the
                        // camera
                        getSupportedSelfTimer(false);
                        // If it will be necessarily to know the exact timer set from
                        // the camera.
                        if (isApiAvailable("getSelfTimer")) {
                            mIsSelfTimeAvailable = true;
                            // getSelfTimer always runs asynchronously. It returns the value held
                            // before its request, and the camera's value arrives later through
                            // onSelfTimerChanged.
                            mCurrentSelfTimer = getSelfTimer();
                        } else {
                            mIsSelfTimeAvailable = false;
                        }

                        // If it will be necessarily to know the exact image sizes
                        // options from the camera.
                        if (isApiAvailable("getPostviewImageSize")) {
                            mIsImageSizeAvailable = true;
                            mCurrentResolution = getPostviewImageSize(false);
                        } else {
                            mIsImageSizeAvailable = false;
                        }

                        // Check the current mode and set it to differ from what it
                        // currently is in case that the mode-syncronize fails
                        if (mModeSwitchingAvailable) {
                            // Setup then ends in movie mode.
                            switchToMode("movie");
                        }

                        // Start liveview
                        if (isApiAvailable("startLiveview")) {
                            LogUtils.d(LOG_TAG, "openConnection(): LiveviewSurface.start()");
                            startFetching();
                        }
                        // Setup must be marked complete before syncState and syncStateWithWear.
                        // The on*Changed handlers and sendMessageToWear drop everything while
                        // mIsSetupComplete is false, so any earlier state would reach neither the
                        // listeners nor the wear device.
                        mIsSetupComplete = true;
                        syncState();
                        syncStateWithWear();
                        new Notifier(mICameraManagerListeners) {
                            @Override
                            public void onNotify(Object cameraManagerListener) {
                                if (cameraManagerListener != null) {
                                    ((ICameraManagerListener)
                                            cameraManagerListener).onSetupComplete();
                                }
                            }
                        };

                        // Keep the WiFi connection to the camera awake.
                        mWifiLock = mWifiManager.createWifiLock(
                                WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_NAME);
                        // Held only while connected. closeConnection releases it and drops the
                        // reference.
                        mWifiLock.acquire();
                        mTimeoutCounter = 0;
                    }
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "openConnection: IOException: " + e.getMessage());
                    ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_CONNECTION);
                    // The close is queued on the same executor, so it runs only after this task
                    // has released mLock.
                    closeConnection();
                } catch (TimeoutException e) {
                    handleTimeout();
                } finally {
                    mLock.unlock();
                }
            }
        });
    }

    /**
     * Comit the current state. Let listeners listen to the new updated states.
     */
    private void syncState() {
        onPostViewImageSizeChanged(mCurrentResolution);
        onSelfTimerChanged(mCurrentSelfTimer);
        onShootModeChanged(mCurrentShootMode);
        onCameraStatusChanged(mCameraStatus);
    }

    /**
     * Sync state with wear device.
     */
    private void syncStateWithWear() {
        // Resolution
        sendResolutionValueToWear(mCurrentResolution);

        // Timer
        sendTimerValueToWear(mCurrentSelfTimer);

        // Current mode
        if (TextUtils.equals(mCurrentShootMode, "still")) {
            sendMessageToWear("still");
        } else if (TextUtils.equals(mCurrentShootMode, "movie")) {
            sendMessageToWear("movie");
        }

        // Camera status
        if (TextUtils.equals(mCameraStatus, "IDLE")) {
            sendMessageToWear("status/idle");
        } else if (TextUtils.equals(mCameraStatus, "MovieRecording")) {
            sendMessageToWear("status/recording");
        }

        // Mode switching
        if (mAvailableShootModes != null) {
            for (String shootMode : mAvailableShootModes) {
                if (shootMode.equals("movie")) {
                    sendMessageToWear("mode/video");
                } else if (shootMode.equals("still")) {
                    sendMessageToWear("mode/photo");
                }
            }
        }
    }

    /**
     * Send the timer value to wear. Function available timers & current timer
     *
     * @param selfTimer
     */
    public void sendTimerValueToWear(int selfTimer) {
        // Only 0, 2 and 10 seconds have wear messages. Other values send just the list, for
        // example "timer/list/[0, 2, 10]".
        switch (selfTimer) {
            case CameraConstants.TIMER_NONE:
                sendMessageToWear("timer/set/0");
                break;
            case CameraConstants.TIMER_2_SECONDS:
                sendMessageToWear("timer/set/2");
                break;
            case CameraConstants.TIMER_10_SECONDS:
                sendMessageToWear("timer/set/10");
                break;
            default:
                break;
        }

        if (mAvailableTimers != null) {
            String timers = Arrays.toString(mAvailableTimers
                    .toArray(new Integer[mAvailableTimers.size()]));
            sendMessageToWear("timer/list/" + timers);
        }
    }

    /**
     * Send the resolution value to wear.
     * @param resolution
     */
    public void sendResolutionValueToWear(String resolution) {
        // Camera resolution
        if (TextUtils.equals(resolution, "Original")) {
            sendMessageToWear("resolution/set/default");
        } else if (TextUtils.equals(resolution, "2M")) {
            sendMessageToWear("resolution/set/2m");
        }
    }

    /**
     * Returns if this fetcher is fetching liveview or not.
     *
     * @return true if fetching is in progress, else false
     */
    public boolean isFetching() {
        return mShouldFetch;
    }

    /**
     * Returns if connection with camera has been set or not.
     *
     * @return true if setup has been performed, else false
     */
    public boolean isSetupComplete() {
        return mIsSetupComplete;
    }

    /**
     * Returns if the currently set camera supports zoom.
     *
     * @return true if zoom is supported, else false
     */
    public boolean isZoomAvailable() {
        return mIsZoomAvailable;
    }

    /**
     * True if this camera supports shoot mode switching.
     *
     * @return
     */
    public boolean isModeSwitchingAvailable() {
        return mModeSwitchingAvailable;
    }

    /**
     * True if this camera supports image size switching.
     *
     * @return
     */
    public boolean isImageSizeAvailable() {
        return mIsImageSizeAvailable;
    }

    /**
     * True if this camera supports self timer switching.
     *
     * @return
     */
    public boolean isSelftTimeAvailable() {
        return mIsSelfTimeAvailable;
    }

    // Getters and setters
    public String getCurrentShootMode() {
        return mCurrentShootMode;
    }

    public void setCurrentShootMode(String shootMode) {
        mCurrentShootMode = shootMode;
    }

    /**
     * Returns null unless Wi-Fi is connected. WifiInfo may report the SSID in quotes, and this
     * value is compared verbatim with the one stored through setCameraSsid, so both must use
     * the same form.
     */
    public String getCurrentWifiSsid() {
        String ssid = null;
        mConnectionInfo = mWifiManager.getConnectionInfo();
        if (mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            if (mConnectionInfo != null && mConnectionInfo.getSSID() != null) {
                ssid = mConnectionInfo.getSSID();
            }
        }
        return ssid;
    }

    public void setCameraSsid(String ssid) {
        mCameraSsid = ssid;
    }

    public ArrayList<String> getAvailableShootModes() {
        return mAvailableShootModes;
    }

    /**
     * Called when the list of available APIs has been altered. The new APIs are
     * added to the available API set.
     *
     * @param apis a List of strings containing all available APIs.
     */
    @Override
    public void onApiListModified(final List<String> apis) {
        synchronized (mAvailableApiSet) {
            // The set is updated at any time, but listeners hear of the change only after setup.
            mAvailableApiSet.addAll(apis);

            if (isSetupComplete()) {
                new Notifier(mEventChangeListeners) {
                    @Override
                    public void onNotify(Object changeListener) {
                        if (changeListener != null) {
                            ((ChangeListener) changeListener).onApiListModified(apis);
                        }
                    }
                };
            }
        }
    }

    /*
     * Fired when the camera status changes. An "Error" status is reported to
     * the wear device and then stored as IDLE.
     */
    @Override
    public void onCameraStatusChanged(final String status) {
        // The status is stored even before setup. Listeners still receive the original status,
        // including "Error", while the stored value becomes IDLE.
        mCameraStatus = status;
        if (isSetupComplete()) {
            if (TextUtils.equals(status, "IDLE")) {
                sendMessageToWear("status/idle");
            } else if (TextUtils.equals(status, "MovieRecording")) {
                sendMessageToWear("status/recording");
            } else if (TextUtils.equals(status, "Error")) {
                sendMessageToWear("status/error");
                mCameraStatus = "IDLE";
            }

            // Send new status to all listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener)
                                .onCameraStatusChanged(status);
                    }
                }
            };
        }
    }

    /**
     * Fired when the liveview status changes.
     */
    @Override
    public void onLiveviewStatusChanged(final boolean status) {
        if (isSetupComplete()) {
            // Proppagate the status to listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener)
                                .onLiveviewStatusChanged(status);
                    }
                }
            };
        }
    }

    /**
     * Fired when the shoot mode changes.
     */
    @Override
    public void onShootModeChanged(final String shootMode) {
        mCurrentShootMode = shootMode;
        if (isSetupComplete()) {
            if (TextUtils.equals(shootMode, "still")) {
                sendMessageToWear("still");
            } else if (TextUtils.equals(shootMode, "movie")) {
                sendMessageToWear("movie");
            }
            // Proppagate the status to listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener).onShootModeChanged(shootMode);
                    }
                }
            };
        }
    }

    /**
     * Fired when the zoom position changes. The position is stored only once
     * setup is complete.
     */
    @Override
    public void onZoomPositionChanged(final int zoomPosition) {
        if (isSetupComplete()) {
            // Before setup completes, positions are ignored and mCurrentZoom keeps its previous
            // value, which startZoom compares against.
            mCurrentZoom = zoomPosition;
            // Proppagate the status to listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener).onZoomPositionChanged(
                                zoomPosition);
                    }
                }
            };
        }
    }

    /**
     * Fired when the selftimer changes.
     */
    @Override
    public void onSelfTimerChanged(final int selfTimer) {
        mCurrentSelfTimer = selfTimer;
        if (isSetupComplete()) {
            sendTimerValueToWear(selfTimer);
            // Propagate the status to listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener).onSelfTimerChanged(selfTimer);
                    }
                }
            };
        }
    }

    /**
     * Fired when the postview image size changes.
     */
    @Override
    public void onPostViewImageSizeChanged(final String imageSize) {
        mCurrentResolution = imageSize;
        if (isSetupComplete()) {
            sendResolutionValueToWear(imageSize);
            // Propagate the status to listeners
            new Notifier(mEventChangeListeners) {
                @Override
                public void onNotify(Object changeListener) {
                    if (changeListener != null) {
                        ((ChangeListener) changeListener).onPostViewImageSizeChanged(imageSize);
                    }
                }
            };
        }
    }

    @Override
    public void onTimeoutExceded() {
        // Called by the event observer; closes immediately, without the delay used by
        // handleTimeout.
        closeConnection();
    }

    private void handleTimeout() {
        // Timeouts are counted across all requests. Only a successful openConnection or the
        // delayed disconnect below resets the count to zero.
        mTimeoutCounter++;

        // At the third timeout, recording is stopped. The disconnect is then posted to run
        // TIME_BEFORE_AUTO_DISCONNECT (1500 ms) later on the main looper.
        if (mTimeoutCounter >= MAX_TIMEOUT_TOLERANCE) {
            // getCameraStatus asks the event observer and also refreshes mCameraStatus, rather
            // than reading the cached value.
            if ("MovieRecording".equals(CameraManager.this.getCameraStatus())) {
                stopMovieRec();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeConnection();
                    // The counter is reset only after closeConnection has been queued. Until then,
                    // each further timeout posts another delayed disconnect.
                    mTimeoutCounter = 0;
                }
            }, TIME_BEFORE_AUTO_DISCONNECT);
        }
    }

    private void sendFrameToWear() {
        if (mPayload != null) {
            new Thread(SEND_FRAME_TO_WEAR_THREAD) {
                @Override
                public void run() {
                    // Compress
                    Bitmap bitmap = BitmapFactory.decodeByteArray(mPayload.jpegData, 0, mPayload.jpegData.length);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, WEAR_FRAME_QUALITY, baos);
                    byte[] image = baos.toByteArray();

                    // Encode image to base64 string
                    String imageEncoded = Base64.encodeToString(image, Base64.DEFAULT);
                    sendMessageToWear("frame/ready/" + imageEncoded);
                    bitmap.recycle();
                }
            }.start();
        }
    }

    public void sendStabilizingConnectionWear() {
        // Unlike sendMessageToWear, this does not wait for setup to complete, so it can be sent
        // while connecting.
        mWearMessageLayer.sendDataLayerMessage("conn/stabilizing");
    }

    // Messages from watch (via MessageLayer)

    @Override
    public void onSetResolution(String resolution) {
        setPostviewImageSize(resolution);
    }

    @Override
    public void onSetTimer(int timer) {
        setSelfTimer(timer);
    }

    @Override
    public void onPreviewDismiss() {
        new Notifier(mICameraManagerListeners) {
            @Override
            public void onNotify(Object cameraManagerListener) {
                if (cameraManagerListener != null) {
                    ((ICameraManagerListener) cameraManagerListener).onLastPictureHandled();
                }
            }
        };
    }

    @Override
    public void onQueryStatus() {
        if (isSetupComplete()) {
            syncStateWithWear();
        }
    }

    @Override
    public void onRequestFrame() {
        sendFrameToWear();
    }

    @Override
    public void onFinishApplication() {
        // The stop is only queued on the executor, while the application is closed right away.
        if ("MovieRecording".equals(mCameraStatus)) {
            stopMovieRec();
        }
        ActionCameraApp.closeApplication();
    }

    @Override
    public void onTakePicture() {
        // Requests from the watch run only in the matching camera state, so repeated taps while
        // busy are ignored.
        if ("IDLE".equals(mCameraStatus)) {
            takeAndFetchPicture();
        }
    }

    @Override
    public void onStartRecording() {
        if ("IDLE".equals(mCameraStatus)) {
            startMovieRec();
        }
    }

    @Override
    public void onStopRecording() {
        if ("MovieRecording".equals(mCameraStatus)) {
            stopMovieRec();
        }
    }
}
