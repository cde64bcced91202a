/*
 * Shared string constants for the watch–phone link: a log tag prefix plus slash-separated paths
 * and plain keys. WearConnectionImpl reads WEAR_TAG and PATH_WEAR_MESSAGE. Every path has to match
 * exactly, character for character, whatever the other side compares it with.
 */
package com.velnenor.actioncamerawearbase;

public class WearConstants {

    /**
     * The trailing space separates it from the class name appended after it, which gives log tags
     * such as "WEAR WearConnectionImpl".
     */
    public final static String WEAR_TAG = "WEAR ";

    public static final String START_APPLICATION = "app/start";
    public static final String FINISH_APPLICATION = "app/finish";
    public static final String APPLICATION_FINISHED = "app/finished";

    public static final String CONNECTION_FAILED = "conn/failed";
    public static final String CONNECTION_CLOSED = "conn/closed";
    public final static String QUERY_STATUS = "conn/query/status";
    public static final String WAITING_ACTIONCAMERA = "conn/waitingactioncamera";
    public static final String PENDING_PERMISSIONS = "conn/pending_permissions";
    public static final String PERMISSIONS_GRANTED = "conn/permissions_granted";
    public static final String STABILIZING_CONNECTION = "conn/stabilizing";

    /**
     * Path used by WearConnectionImpl.sendMessage(String) and by disconnect(String) for the
     * farewell message; unlike most paths here it contains no slash.
     */
    public final static String PATH_WEAR_MESSAGE = "MESSAGE_RECEIVED_PATH";

    public final static String MESSAGE = "message";
    public final static String MESSAGE_FORWARDED_FROM_DATA_LAYER = "message-forwarded-from-data-layer";

    /**
     * SHOOT_MODE_MOVIE and SHOOT_MODE_STILL are plain words rather than slash paths.
     */
    public final static String SHOOT_MODE = "SHOOT_MODE";
    public final static String SHOOT_MODE_MOVIE = "movie";
    public final static String SHOOT_MODE_STILL = "still";

    public final static String MODE_PHOTO = "mode/photo";
    public final static String MODE_VIDEO = "mode/video";
    /**
     * FRAME_READY and PREVIEW_DISPLAY end in a slash, unlike REQUEST_FRAME and PREVIEW_DISMISS, so
     * an exact comparison against them fails if anything follows the slash.
     */
    public final static String FRAME_READY = "frame/ready/";
    public final static String PREVIEW_DISPLAY = "preview/display/";
    public final static String PREVIEW_DISMISS = "preview/dismiss";
    public final static String REQUEST_FRAME = "frame/request";

    public final static String TAKE_PICTURE = "picture/takepic";
    public final static String START_MOVIE_RECORDING = "movie/startrec";
    public final static String STOP_MOVIE_RECORDING = "movie/stoprec";

    public final static String SET_AVAILABLE_TIMER_LIST = "timer/list/";
    public final static String SET_AVAILABLE_RESOLUTION_LIST = "resolution/list/";
    public final static String SET_RESOLUTION_DEFAULT = "resolution/set/default";
    public final static String SET_RESOLUTION_2M = "resolution/set/2m";
    /**
     * SET_RESOLUTION is the common prefix of SET_RESOLUTION_DEFAULT and SET_RESOLUTION_2M, so a
     * prefix match on it accepts both.
     */
    public final static String SET_RESOLUTION = "resolution/set/";
    public final static String SET_TIMER_0 = "timer/set/0";
    public final static String SET_TIMER_2 = "timer/set/2";
    public final static String SET_TIMER_10 = "timer/set/10";
    /**
     * SET_TIMER is likewise the common prefix of SET_TIMER_0, SET_TIMER_2 and SET_TIMER_10.
     */
    public final static String SET_TIMER = "timer/set/";

    /**
     * These strings differ from START_MOVIE_RECORDING and STOP_MOVIE_RECORDING, so a receiver that
     * checks one pair will not match the other.
     */
    public final static String START_RECORDING = "action/start_rec";
    public final static String STOP_RECORDING = "action/stop_rec";

    public final static String DELETE_LAST_PICTURE = "picture/deletelast";
    public final static String CAMERA_ERROR = "camera_error";
    public final static String RECORDING_STARTED = "movie/recording";
    public final static String RECORDING_STOPPED = "movie/stopped";
    public final static String TAKING_PICTURE = "still/taking_picture";

    /**
     * STATUS_PREFIX begins each of the three status paths below, so a single startsWith check
     * recognises any of them.
     */
    public final static String STATUS_PREFIX = "status/";
    public final static String STATUS_IDLE = "status/idle";
    public final static String STATUS_RECORDING = "status/recording";
    public final static String STATUS_ERROR = "status/error";

    /**
     * These differ in case from the "default" and "2m" endings of the SET_RESOLUTION paths, so an
     * exact comparison between the two sets fails.
     */
    public final static String POSTVIEW_IMAGE_SIZE_DEFAULT = "Default";
    public final static String POSTVIEW_IMAGE_SIZE_2M = "2M";
}
