/* Stand-in for the action camera (a device): its state and what each remote API method does to it. */
package standin.camera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The camera: shoot mode, camera status, self timer, postview image size, zoom, rec mode,
 * recording and live view. The JSON-RPC server calls {@link #call}; a test or the host changes the
 * camera from its own side with the public setters (as if a button on the camera were pressed)
 * and makes it stop answering with {@link #setAnswering(boolean)}.
 */
public final class Camera {
    public static final String IDLE = "IDLE";
    public static final String STILL_CAPTURING = "StillCapturing";
    public static final String STILL_SAVING = "StillSaving";
    public static final String MOVIE_RECORDING = "MovieRecording";
    public static final String MOVIE_SAVING = "MovieSaving";

    static final int ERROR_ILLEGAL_ARGUMENT = 3;
    static final int ERROR_NO_SUCH_METHOD = 12;
    static final int ERROR_NOT_AVAILABLE_NOW = 40;
    static final int ERROR_STILL_CAPTURING_NOT_FINISHED = 41;

    static final List<String> SHOOT_MODES = List.of("still", "movie", "intervalstill");
    static final List<Long> SELF_TIMERS = List.of(0L, 2L, 10L);
    static final List<String> POSTVIEW_SIZES = List.of("2M", "Original");
    static final int LIVEVIEW_WIDTH = 640;
    static final int LIVEVIEW_HEIGHT = 360;

    /** How long a long-polling getEvent or an unfinished capture holds its reply. */
    private static final long HOLD_MILLIS = 2000;
    private static final long SAVING_MILLIS = 500;
    private static final long ZOOM_TICK_MILLIS = 20;
    private static final int ZOOM_ONE_SHOT = 10;
    private static final int EVENT_SIZE = 22;

    private static final List<String> BASE_APIS = List.of("getAvailableApiList",
            "getApplicationInfo", "getEvent", "startRecMode", "stopRecMode");
    private static final List<String> REC_MODE_APIS = List.of("setCurrentTime",
            "getAvailableShootMode", "getShootMode", "setShootMode", "startLiveview",
            "stopLiveview", "actTakePicture", "awaitTakePicture", "startMovieRec", "stopMovieRec",
            "actZoom", "getPostviewImageSize", "setPostviewImageSize", "getSupportedSelfTimer",
            "getSelfTimer", "setSelfTimer");

    /** A JSON-RPC error reply. */
    static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Capture {
        boolean done;
        String url;
    }

    private final String mBaseUrl;
    private final long mStartTime = System.currentTimeMillis();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<String> mCalls = new ArrayList<>();
    private final ScheduledExecutorService mTimer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "camera-timer");
        t.setDaemon(true);
        return t;
    });

    private String mStatus = IDLE;
    private String mShootMode = "still";
    private int mSelfTimer = 0;
    private List<Long> mSelfTimers = SELF_TIMERS;
    private String mPostviewSize = "Original";
    private int mZoom = 0;
    private int mZoomStep = 0;
    private boolean mRecMode;
    private boolean mLiveview;
    private long mRecordingSince;
    private String mDateTime;
    private int mPictureCount;
    private Capture mCapture;
    private int mVersion;
    private int mSentVersion = -1;
    private boolean mAnswering = true;
    private boolean mStopped;

    Camera(String baseUrl) {
        mBaseUrl = baseUrl;
        mTimer.scheduleAtFixedRate(this::zoomTick, ZOOM_TICK_MILLIS, ZOOM_TICK_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    // ---- the camera's own side (a test or the host) ----

    public synchronized String getStatus() {
        return mStatus;
    }

    /** Changes the camera status as the camera itself would (for example a button on it). */
    public synchronized void setStatus(String status) {
        if (MOVIE_RECORDING.equals(status) && !MOVIE_RECORDING.equals(mStatus)) {
            mRecordingSince = System.currentTimeMillis();
        }
        mStatus = status;
        changed();
    }

    public synchronized String getShootMode() {
        return mShootMode;
    }

    /** Changes the shoot mode as the camera's own mode dial would. */
    public synchronized void setShootMode(String shootMode) {
        mShootMode = shootMode;
        changed();
    }

    public synchronized int getSelfTimer() {
        return mSelfTimer;
    }

    /** The self-timers this camera model offers, in seconds (0, 2 and 10 unless set). */
    public synchronized void setSupportedSelfTimers(Long... timers) {
        mSelfTimers = List.of(timers);
    }

    public synchronized String getPostviewImageSize() {
        return mPostviewSize;
    }

    public synchronized int getZoomPosition() {
        return mZoom;
    }

    public synchronized boolean isZooming() {
        return mZoomStep != 0;
    }

    public synchronized boolean isRecording() {
        return MOVIE_RECORDING.equals(mStatus);
    }

    public synchronized boolean isRecMode() {
        return mRecMode;
    }

    public synchronized boolean isLiveviewStarted() {
        return mLiveview;
    }

    /** The {@code dateTime} the phone last set, or null. */
    public synchronized String getDateTime() {
        return mDateTime;
    }

    /** How many pictures the camera has taken. */
    public synchronized int getPictureCount() {
        return mPictureCount;
    }

    /** The names of the remote API methods called so far, in order. */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(mCalls);
    }

    public synchronized boolean isAnswering() {
        return mAnswering;
    }

    /**
     * With false the camera keeps every connection open but answers nothing (no JSON-RPC reply,
     * no live-view frame, no SSDP answer), as a camera that is lost; with true it answers again.
     */
    public synchronized void setAnswering(boolean answering) {
        mAnswering = answering;
        notifyAll();
    }

    // ---- the server's side ----

    /** Waits while the camera does not answer; false once the camera is switched off. */
    synchronized boolean awaitAnswering() {
        while (!mAnswering && !mStopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !mStopped;
    }

    synchronized void stop() {
        mStopped = true;
        mLiveview = false;
        mTimer.shutdownNow();
        notifyAll();
    }

    byte[] file(String name) {
        return mFiles.get(name);
    }

    /** What the live view shows now, as a JPEG, or null when live view is off. */
    byte[] liveviewFrame() {
        long now;
        int zoom;
        String mode;
        String caption;
        synchronized (this) {
            if (!mLiveview) {
                return null;
            }
            now = System.currentTimeMillis();
            zoom = mZoom;
            mode = mShootMode;
            caption = mode + "  " + mStatus + "  zoom " + zoom;
            if (isRecording()) {
                long s = (now - mRecordingSince) / 1000;
                caption += String.format(Locale.US, "  REC %02d:%02d", s / 60, s % 60);
            }
        }
        return Frames.draw(LIVEVIEW_WIDTH, LIVEVIEW_HEIGHT, now - mStartTime, zoom, mode, caption);
    }

    /** Runs one remote API method and returns its result array. */
    synchronized List<Object> call(String method, List<Object> params) throws RpcError {
        mCalls.add(method);
        if (!BASE_APIS.contains(method) && !REC_MODE_APIS.contains(method)) {
            throw new RpcError(ERROR_NO_SUCH_METHOD, "No such method: " + method);
        }
        if (!apiList().contains(method)) {
            throw notNow(method);
        }
        switch (method) {
            case "getAvailableApiList":
                return result(apiList());
            case "getApplicationInfo":
                // Answers the same fixed name and version on every call, whatever the camera's
                // state, rather than the model and firmware of any real camera.
                return result("StandInCamera", "2.4");
            case "getEvent":
                return event(Boolean.TRUE.equals(param(params, 0, Boolean.class)));
            case "startRecMode":
                mRecMode = true;
                changed();
                return result(0L);
            case "stopRecMode":
                mRecMode = false;
                mLiveview = false;
                mZoomStep = 0;
                changed();
                return result(0L);
            case "setCurrentTime":
                @SuppressWarnings("unchecked")
                Map<String, Object> time = param(params, 0, Map.class);
                if (!(time.get("dateTime") instanceof String)
                        || !(time.get("timeZoneOffsetMinute") instanceof Long)
                        || !(time.get("dstOffsetMinute") instanceof Long)) {
                    throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal argument");
                }
                mDateTime = (String) time.get("dateTime");
                return result(0L);
            case "getAvailableShootMode":
                return result(mShootMode, SHOOT_MODES);
            case "getShootMode":
                return result(mShootMode);
            case "setShootMode":
                String mode = param(params, 0, String.class);
                checkOneOf(SHOOT_MODES, mode);
                if (!IDLE.equals(mStatus)) {
                    throw notNow(method);
                }
                setShootMode(mode);
                return result(0L);
            case "startLiveview":
                mLiveview = true;
                changed();
                return result(mBaseUrl + "/liveview/stream");
            case "stopLiveview":
                mLiveview = false;
                changed();
                return result(0L);
            case "actTakePicture":
                if (!"still".equals(mShootMode) || !IDLE.equals(mStatus)) {
                    throw notNow(method);
                }
                Capture capture = new Capture();
                mCapture = capture;
                setStatus(STILL_CAPTURING);
                String size = mPostviewSize;
                mTimer.schedule(() -> capture(capture, size), mSelfTimer, TimeUnit.SECONDS);
                return awaitCapture(capture);
            case "awaitTakePicture":
                if (mCapture == null) {
                    throw notNow(method);
                }
                return awaitCapture(mCapture);
            case "startMovieRec":
                if (!"movie".equals(mShootMode) || !IDLE.equals(mStatus)) {
                    throw notNow(method);
                }
                setStatus(MOVIE_RECORDING);
                return result(0L);
            case "stopMovieRec":
                if (!isRecording()) {
                    throw notNow(method);
                }
                setStatus(MOVIE_SAVING);
                String thumbnail = store("thumb", Frames.draw(160, 90,
                        System.currentTimeMillis() - mStartTime, mZoom, mShootMode, "movie"));
                backToIdleLater(MOVIE_SAVING);
                return result(thumbnail);
            case "actZoom":
                String direction = param(params, 0, String.class);
                String movement = param(params, 1, String.class);
                checkOneOf(List.of("in", "out"), direction);
                checkOneOf(List.of("start", "stop", "1shot"), movement);
                int sign = "in".equals(direction) ? 1 : -1;
                if ("1shot".equals(movement)) {
                    zoomTo(mZoom + sign * ZOOM_ONE_SHOT);
                } else {
                    mZoomStep = "start".equals(movement) ? sign : 0;
                }
                return result(0L);
            case "getPostviewImageSize":
                return result(mPostviewSize);
            case "setPostviewImageSize":
                String imageSize = param(params, 0, String.class);
                checkOneOf(POSTVIEW_SIZES, imageSize);
                mPostviewSize = imageSize;
                changed();
                return result(0L);
            case "getSupportedSelfTimer":
                return result(mSelfTimers);
            case "getSelfTimer":
                return result((long) mSelfTimer);
            case "setSelfTimer":
                Long timer = param(params, 0, Long.class);
                checkOneOf(mSelfTimers, timer);
                mSelfTimer = timer.intValue();
                changed();
                return result(0L);
            default:
                throw new RpcError(ERROR_NO_SUCH_METHOD, "No such method: " + method);
        }
    }

    private List<String> apiList() {
        List<String> apis = new ArrayList<>(BASE_APIS);
        if (mRecMode) {
            apis.addAll(REC_MODE_APIS);
        }
        return apis;
    }

    private void changed() {
        mVersion++;
        notifyAll();
    }

    private static RpcError notNow(String method) {
        return new RpcError(ERROR_NOT_AVAILABLE_NOW, "Not available now: " + method);
    }

    private static List<Object> result(Object... items) {
        return Arrays.asList(items);
    }

    private static <T> T param(List<Object> params, int index, Class<T> type) throws RpcError {
        if (params == null || params.size() <= index || !type.isInstance(params.get(index))) {
            throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal argument");
        }
        return type.cast(params.get(index));
    }

    private static void checkOneOf(List<?> allowed, Object value) throws RpcError {
        if (!allowed.contains(value)) {
            throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal argument: " + value);
        }
    }

    /** The getEvent result: each entry at its fixed index, the others null. */
    private List<Object> event(boolean longPolling) {
        long end = System.currentTimeMillis() + HOLD_MILLIS;
        while (longPolling && mVersion == mSentVersion && !mStopped) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        mSentVersion = mVersion;
        List<Object> event = new ArrayList<>(Collections.nCopies(EVENT_SIZE, null));
        event.set(0, entry("availableApiList", "names", apiList()));
        event.set(1, entry("cameraStatus", "cameraStatus", mStatus));
        event.set(2, entry("zoomInformation", "zoomPosition", (long) mZoom));
        event.set(3, entry("liveviewStatus", "liveviewStatus", mLiveview));
        event.set(19, entry("postviewImageSize", "currentPostviewImageSize", mPostviewSize));
        event.set(20, entry("selfTimer", "currentSelfTimer", (long) mSelfTimer));
        event.set(21, entry("shootMode", "shootMode", mShootMode));
        return event;
    }

    private static Map<String, Object> entry(String type, String key, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", type);
        entry.put(key, value);
        return entry;
    }

    private List<Object> awaitCapture(Capture capture) throws RpcError {
        long end = System.currentTimeMillis() + HOLD_MILLIS;
        while (!capture.done && !mStopped) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new RpcError(ERROR_STILL_CAPTURING_NOT_FINISHED, "Still capturing not finished");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!capture.done) {
            throw notNow("actTakePicture");
        }
        return result(List.of(capture.url));
    }

    /** Takes the picture (after the self timer) at the postview size chosen when it was asked. */
    private void capture(Capture capture, String size) {
        boolean small = "2M".equals(size);
        int zoom;
        synchronized (this) {
            zoom = mZoom;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The picture is a drawn test card at one of two fixed sizes, captioned with this
        // machine's clock rather than the dateTime last set through setCurrentTime, where a real
        // camera records what its lens sees.
        byte[] jpeg = Frames.draw(small ? 1632 : 2304, small ? 1224 : 1728,
                System.currentTimeMillis() - mStartTime, zoom, "still", size + "  " + stamp);
        synchronized (this) {
            capture.url = store("pict", jpeg);
            capture.done = true;
            mPictureCount++;
            setStatus(STILL_SAVING);
            backToIdleLater(STILL_SAVING);
        }
    }

    private String store(String prefix, byte[] jpeg) {
        String name = String.format(Locale.US, "%s%04d.jpg", prefix, mFiles.size() + 1);
        mFiles.put(name, jpeg);
        return mBaseUrl + "/pictures/" + name;
    }

    private void backToIdleLater(String savingStatus) {
        mTimer.schedule(() -> {
            synchronized (this) {
                if (savingStatus.equals(mStatus)) {
                    setStatus(IDLE);
                }
            }
        }, SAVING_MILLIS, TimeUnit.MILLISECONDS);
    }

    private synchronized void zoomTick() {
        if (mZoomStep != 0) {
            zoomTo(mZoom + mZoomStep);
        }
    }

    private void zoomTo(int position) {
        int clamped = Math.max(0, Math.min(100, position));
        if (clamped == 0 || clamped == 100) {
            mZoomStep = 0;
        }
        if (clamped != mZoom) {
            mZoom = clamped;
            changed();
        }
    }
}
