/*
 * Keeps one shared observer for the current camera API and runs a background loop that keeps
 * asking the camera for its state, compares each reply with the last known values and posts every
 * change to the listener on the handler's thread. getInstance sets the handler and camera and
 * should come before start. start launches a PollingThread and blocks until its first call ends.
 * The identity of mPollingThread is the shared stop signal: a thread keeps looping and reporting
 * only while the field still points at it, so stop or a newer thread silences an older one at its
 * next check.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.extras.liveware.extension.actioncamera.listener.ChangeListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleRemoteApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Watches the camera's state through getEvent on its own thread (long polling: the camera holds
 * each call until something changes) and tells the {@link ChangeListener}, through the handler,
 * of each value that changed. After {@link #MAX_TIMEOUTS} time-outs in a row it reports
 * {@link ChangeListener#onTimeoutExceded()} and stops.
 */
public final class SimpleCameraEventObserver {

    private static final String LOG_TAG = SimpleCameraEventObserver.class.getSimpleName();

    /**
     * Error replies and IOExceptions never add to this count, and any reply resets it.
     */
    private static final int MAX_TIMEOUTS = 3;

    /** Time in milliseconds between two quick (not long-polling) calls. */
    private static final long QUICK_UPDATE_INTERVAL = 30;

    /** Time in milliseconds to wait after a failed call before the next. */
    private static final long RETRY_INTERVAL = 1000;

    /** Time in milliseconds start() waits for the camera's first state. */
    private static final long FIRST_EVENT_WAIT = 6000;

    /**
     * Guarded by the class lock taken in getInstance, so concurrent callers get the same object.
     */
    private static SimpleCameraEventObserver sInstance;

    private Handler mHandler;

    /**
     * Written by getInstance on the caller's thread and read by the polling thread, hence
     * volatile.
     */
    private volatile SimpleRemoteApi mRemoteApi;

    private volatile ChangeListener mListener;

    private volatile Thread mPollingThread;

    /**
     * Set from any thread and read and cleared once per loop pass.
     */
    private volatile boolean mQuickUpdate;

    /**
     * This and the last-known values below are compared in readEvent; forgetValues resets them to
     * null or the invalid sentinels so the next reply reports every value.
     */
    private List<String> mAvailableApiList;

    private volatile String mCameraStatus;

    private int mZoomPosition = CameraConstants.ZOOM_INVALID;

    /**
     * Null means not known yet, so the first liveview value is always reported.
     */
    private Boolean mLiveviewStatus;

    private volatile String mPostviewImageSize;

    private int mSelfTimer = CameraConstants.TIMER_INVALID;

    private String mShootMode;

    private SimpleCameraEventObserver() {
    }

    /**
     * Returns the observer, set to the given handler and camera. A camera other than the one it
     * watched replaces it, and its last known values are forgotten.
     */
    public static synchronized SimpleCameraEventObserver getInstance(Handler handler,
            SimpleRemoteApi remoteApi) {
        if (sInstance == null) {
            sInstance = new SimpleCameraEventObserver();
        }
        sInstance.mHandler = handler;
        // Compared by reference: passing the same API object again keeps the cached values.
        if (sInstance.mRemoteApi != remoteApi) {
            sInstance.mRemoteApi = remoteApi;
            sInstance.forgetValues();
        }
        return sInstance;
    }

    public void setEventChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    /**
     * Starts watching, unless it already does, and waits (a few seconds at most) for the camera's
     * first state so that the getters hold it.
     */
    public void start() {
        // Made before the lock; if a thread is already running the method returns at once without
        // waiting.
        CountDownLatch firstEvent = new CountDownLatch(1);
        synchronized (this) {
            if (mPollingThread != null) {
                return;
            }
            // Cleared so the new thread's first reply reports every value to the listener.
            forgetValues();
            mPollingThread = new PollingThread(firstEvent);
            mPollingThread.start();
        }
        try {
            // The result of await is ignored: after the wait runs out the getters may still hold
            // nulls or invalid values.
            firstEvent.await(FIRST_EVENT_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops watching. A call that is under way ends on its own; nothing more is reported.
     */
    public synchronized void stop() {
        if (mPollingThread != null) {
            // The interrupt ends a retry sleep; clearing the field makes the loop test false and
            // stops notifyListener, even if the interrupt does not reach a call under way.
            mPollingThread.interrupt();
            mPollingThread = null;
        }
    }

    /**
     * Asks for the camera's state now instead of waiting for the camera to report a change.
     * Does not block.
     */
    public void requestQuickUpdate() {
        // Taken up at the next loop pass; if a long poll is under way, the quick call follows once
        // it returns.
        mQuickUpdate = true;
    }

    public String getCameraStatus() {
        return mCameraStatus;
    }

    public String getPostviewImageSize() {
        return mPostviewImageSize;
    }

    private void forgetValues() {
        mAvailableApiList = null;
        mCameraStatus = null;
        mZoomPosition = CameraConstants.ZOOM_INVALID;
        mLiveviewStatus = null;
        mPostviewImageSize = null;
        mSelfTimer = CameraConstants.TIMER_INVALID;
        mShootMode = null;
    }

    private final class PollingThread extends Thread {
        private final CountDownLatch mFirstEvent;

        PollingThread(CountDownLatch firstEvent) {
            super("camera_event_observer");
            mFirstEvent = firstEvent;
        }

        @Override
        public void run() {
            // longPolling false makes the next call quick. That holds for the first call and after
            // each error reply, time-out or IOException.
            int timeouts = 0;
            boolean longPolling = false;
            try {
                while (mPollingThread == this) {
                    // For example, the first pass calls getEvent(false), which returns the current
                    // state at once. Later passes call getEvent(true), which waits for a change,
                    // unless a quick update was requested.
                    boolean quick = !longPolling || mQuickUpdate;
                    // Cleared before the call, so a request made during the call causes another
                    // quick call afterwards.
                    mQuickUpdate = false;
                    try {
                        JSONObject replyJson = mRemoteApi.getEvent(!quick);
                        timeouts = 0;
                        JSONArray resultsObj = replyJson.optJSONArray(CameraConstants.RESULT);
                        if (resultsObj == null) {
                            LogUtils.w(LOG_TAG, "getEvent: error reply: " + replyJson);
                            longPolling = false;
                            // An interrupt during this sleep throws InterruptedException, which
                            // leaves the loop through the outer catch.
                            sleep(RETRY_INTERVAL);
                            continue;
                        }
                        // Checked again because stop may have run during the call; a stopped
                        // thread caches and reports nothing.
                        if (mPollingThread == this) {
                            readEvent(resultsObj);
                        }
                        longPolling = true;
                        // After a quick call, a short pause before the next call, which long-polls
                        // unless another quick update was asked for.
                        if (quick) {
                            sleep(QUICK_UPDATE_INTERVAL);
                        }
                    } catch (TimeoutException e) {
                        LogUtils.w(LOG_TAG, "getEvent: " + e.getMessage());
                        longPolling = false;
                        // Time-outs retry at once, with no sleep. For example, three time-outs in
                        // a row make the third post onTimeoutExceded and end the loop.
                        if (++timeouts >= MAX_TIMEOUTS) {
                            notifyListener(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onTimeoutExceded();
                                }
                            });
                            // Leaves the loop for the cleanup below, so a later start can create a
                            // new thread.
                            break;
                        }
                    } catch (IOException e) {
                        LogUtils.w(LOG_TAG, "getEvent: " + e.getMessage());
                        longPolling = false;
                        sleep(RETRY_INTERVAL);
                    } finally {
                        // Runs on every pass, including the continue path; only the first
                        // countDown releases start, and later ones do nothing.
                        mFirstEvent.countDown();
                    }
                }
            } catch (InterruptedException e) {
                // Stopped.
            }
            // Clears the field only if no newer thread has replaced this one, for example after
            // stop followed by start.
            synchronized (SimpleCameraEventObserver.this) {
                if (mPollingThread == this) {
                    mPollingThread = null;
                }
            }
        }

        /** Compares the camera's values with the last known ones and reports each change. */
        private void readEvent(JSONArray resultsObj) {
            // The CameraConstants indices pick entries of the result array. A missing entry or
            // field is treated as no change, and the cached value is kept.
            JSONObject entry = resultsObj.optJSONObject(CameraConstants.API_INDEX_AVAILABLE_API_LIST);
            JSONArray names = entry == null ? null : entry.optJSONArray(CameraConstants.NAMES);
            if (names != null) {
                // A fresh list is built for each reply and handed to the listener, so the cached
                // list is never changed in place.
                final List<String> apis = new ArrayList<String>();
                for (int i = 0; i < names.length(); i++) {
                    apis.add(names.optString(i));
                }
                // List equality compares the names in order; while the cache is null, any list
                // counts as a change.
                if (!apis.equals(mAvailableApiList)) {
                    mAvailableApiList = apis;
                    notifyListener(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onApiListModified(apis);
                        }
                    });
                }
            }

            final String status = string(resultsObj, CameraConstants.API_INDEX_CAMERA_STATUS,
                    CameraConstants.CAMERA_STATUS);
            // A missing or JSON-null status is skipped, so the last known status stays.
            if (status != null && !TextUtils.equals(status, mCameraStatus)) {
                mCameraStatus = status;
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCameraStatusChanged(status);
                    }
                });
            }

            entry = resultsObj.optJSONObject(CameraConstants.API_INDEX_ZOOM_INFORMATION);
            // optInt falls back to ZOOM_INVALID when the field is missing or not a number, and
            // that value is never reported.
            final int zoom = entry == null ? CameraConstants.ZOOM_INVALID
                    : entry.optInt(CameraConstants.ZOOM_POSITION, CameraConstants.ZOOM_INVALID);
            if (zoom != CameraConstants.ZOOM_INVALID && zoom != mZoomPosition) {
                mZoomPosition = zoom;
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onZoomPositionChanged(zoom);
                    }
                });
            }

            entry = resultsObj.optJSONObject(CameraConstants.API_INDEX_LIVEVIEW_STATUS);
            // Checked with has because optBoolean gives false for a missing field, which would
            // look like a real value.
            if (entry != null && entry.has(CameraConstants.API_LIVEVIEW_STATUS)) {
                final boolean liveview = entry.optBoolean(CameraConstants.API_LIVEVIEW_STATUS);
                // Unboxes the cached Boolean, which is safe here because the null case is tested
                // first.
                if (mLiveviewStatus == null || mLiveviewStatus != liveview) {
                    mLiveviewStatus = liveview;
                    notifyListener(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onLiveviewStatusChanged(liveview);
                        }
                    });
                }
            }

            final String size = string(resultsObj, CameraConstants.API_INDEX_POST_VIEW_IMAGE,
                    CameraConstants.CURRENT_POST_VIEW_IMAGE_SIZE);
            if (size != null && !TextUtils.equals(size, mPostviewImageSize)) {
                mPostviewImageSize = size;
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPostViewImageSizeChanged(size);
                    }
                });
            }

            entry = resultsObj.optJSONObject(CameraConstants.API_INDEX_SELF_TIMER);
            final int timer = entry == null ? CameraConstants.TIMER_INVALID
                    : entry.optInt(CameraConstants.CURRENT_SELF_TIMER, CameraConstants.TIMER_INVALID);
            if (timer != CameraConstants.TIMER_INVALID && timer != mSelfTimer) {
                mSelfTimer = timer;
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSelfTimerChanged(timer);
                    }
                });
            }

            final String shootMode = string(resultsObj, CameraConstants.API_INDEX_SHOOT_MODE,
                    CameraConstants.SHOOT_MODE);
            if (shootMode != null && !TextUtils.equals(shootMode, mShootMode)) {
                mShootMode = shootMode;
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onShootModeChanged(shootMode);
                    }
                });
            }
        }

        private String string(JSONArray resultsObj, int index, String key) {
            JSONObject entry = resultsObj.optJSONObject(index);
            // isNull is true both for a missing key and for JSON null, so both come back as null
            // and callers skip them.
            return entry == null || entry.isNull(key) ? null : entry.optString(key);
        }

        /** Calls the listener on the handler's thread, unless the observer stopped meanwhile. */
        private void notifyListener(final Runnable call) {
            // Checked on the polling thread; the posted runnable tests mListener again on the
            // handler's thread because the listener may be cleared before it runs.
            if (mPollingThread == this && mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            call.run();
                        }
                    }
                });
            }
        }
    }
}
