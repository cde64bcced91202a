/*
 * Holds the shared string and number constants for an action camera extension: storage folders,
 * command action names, status strings, camera API method names, JSON keys, timer and zoom values,
 * extra and preference keys, and save result codes. The folder paths are built once, when the
 * class is first loaded, from the device's external storage directory, so a later change to that
 * directory does not change them. Some values repeat: STATUS_ERROR and ERROR are both "Error", and
 * STATUS_RECORDING and STATUS_MOVIE_RECORDING are both "MovieRecording", so comparing against
 * either constant in a pair matches the same text.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import android.os.Environment;

/**
 * Declared final and given a private constructor, so it is only a holder for static values and
 * cannot be subclassed or instantiated.
 */
public final class CameraConstants {

    /**
     * Base folder for files.
     */
    public static final String EXTENSION_FOLDER = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/ActionCameraExtension";

    /**
     * The folder used to save the image.
     */
    public static final String IMAGES_FOLDER = EXTENSION_FOLDER + "/images";

    /**
     * The status error.
     */
    public static final String STATUS_ERROR = "Error";

    /**
     * The file extension of saved images.
     */
    public static final String IMAGE_EXTENSION = ".jpg";

    /**
     * The command action to request the wakeup device.
     */
    public static final String ACTION_PHONE_STARTED = "ACTION_PHONE_STARTED";

    /**
     * The command action to update display.
     */
    public static final String ACTION_UPDATE_DISPLAY = "ACTION_UPDATE_DISPLAY";

    /**
     * The command action to record the movie.
     */
    public static final String ACTION_RECORD_MOVIE = "ACTION_RECORD_MOVIE";

    /**
     * The command action to request that the watch will turn.
     */
    public static final String ACTION_WATCH_STARTED = "ACTION_WATCH_STARTED";

    /**
     * The command action to prepare the frame.
     */
    public static final String ACTION_PREPARE_FRAME = "ACTION_PREPARE_FRAME";

    /**
     * The command action to close the extension.
     */
    public static final String ACTION_CLOSE_EXTENSION = "ACTION_CLOSE_EXTENSION";

    /**
     * The command action to take picture.
     */
    public static final String ACTION_TAKE_PICTURE = "ACTION_TAKE_PICTURE";

    /**
     * The command action to update ui -> recording movie
     */
    public static final String ACTION_UPDATE_UI_RECORDING_MOVIE = "ACTION_UPDATE_UI_RECORDING_MOVIE";

    /**
     * The command action to update ui -> return to the standby position.
     */
    public static final String ACTION_UPDATE_UI_STANDBY = "ACTION_UPDATE_UI_STANDBY";

    /**
     * The Still saving.
     */
    public static final String STATUS_STILL_SAVING = "StillSaving";

    /**
     * The Movie saving.
     */
    public static final String STATUS_MOVIE_SAVING = "MovieSaving";

    /**
     * The recording.
     */
    public static final String STATUS_RECORDING = "MovieRecording";

    /**
     * The recording movie.
     */
    public static final String STATUS_MOVIE_RECORDING = "MovieRecording";

    /**
     * The status idle.
     */
    public static final String STATUS_IDLE = "IDLE";

    /**
     * The error.
     */
    public static final String ERROR = "Error";

    /**
     *  Camera API method names.
     */
    public static final String API_START_LIVEVIEW = "startLiveview";
    /**
     * Each API name is sent as literal text, so its case and spelling must match exactly, for
     * example "stopLiveview" with a lower-case v.
     */
    public static final String API_STOP_LIVEVIEW = "stopLiveview";
    public static final String API_START_REC_MODE = "startRecMode";
    public static final String API_STOP_REC_MODE = "stopRecMode";
    public static final String API_START_MOVIE_REC = "startMovieRec";
    public static final String API_STOP_MOVIE_REC = "stopMovieRec";
    public static final String API_AWAIT_TAKE_PICTURE = "awaitTakePicture";
    public static final String API_GET_AVAILABLE_SHOOT_MODE = "getAvailableShootMode";
    public static final String API_GET_SUPPORTED_SHOOT_MODE = "getSupportedShootMode";
    public static final String API_GET_METHOD_TYPES = "getMethodTypes";
    public static final String API_GET_POSTVIEW_IMAGE_SIZE = "getPostviewImageSize";
    public static final String API_GET_AVAILABLE_API_LIST = "getAvailableApiList";
    public static final String API_GET_AVAILABLE_LIVEVIEW_SIZE = "getAvailableLiveviewSize";
    public static final String API_GET_APPLICATION_INFO = "getApplicationInfo";
    public static final String API_GET_EVENT = "getEvent";
    public static final String API_GET_SHOOT_MODE = "getShootMode";
    public static final String API_GET_SELF_TIMER = "getSelfTimer";
    public static final String API_GET_SUPPORTED_SELF_TIMER = "getSupportedSelfTimer";

    /**
     * These are values, not method names: "still" and "movie" are shoot modes, and "2M" and
     * "Original" are postview image sizes.
     */
    public static final String SHOOT_MODE_STILL = "still";
    public static final String SHOOT_MODE_MOVIE = "movie";
    public static final String DEFAULT = "default";
    public static final String POSTVIEW_IMAGE_SIZE_2M = "2M";
    public static final String POSTVIEW_IMAGE_SIZE_DEFAULT = "Original";

    /**
     * Setter and action method names are grouped here, apart from the getters above, but all API
     * names are plain strings used the same way.
     */
    public static final String API_SET_SHOOT_MODE = "setShootMode";
    public static final String API_ACT_TAKE_PICTURE = "actTakePicture";
    public static final String API_SET_CURRENT_TIME = "setCurrentTime";
    public static final String API_LIVEVIEW_STATUS = "liveviewStatus";
    public static final String API_ACT_ZOOM = "actZoom";
    public static final String API_SET_POSTVIEW_IMAGE_SIZE = "setPostviewImageSize";
    public static final String API_SET_SELF_TIMER = "setSelfTimer";


    /**
     * All seven indexes are distinct compile-time int constants (0, 1, 2, 3, 19, 20, 21), so any
     * two of them can appear as case labels in the same switch.
     */
    public static final int API_INDEX_AVAILABLE_API_LIST = 0;
    public static final int API_INDEX_CAMERA_STATUS = 1;
    public static final int API_INDEX_ZOOM_INFORMATION = 2;
    public static final int API_INDEX_LIVEVIEW_STATUS = 3;
    public static final int API_INDEX_POST_VIEW_IMAGE = 19;
    public static final int API_INDEX_SELF_TIMER = 20;
    public static final int API_INDEX_SHOOT_MODE = 21;

    /**
     * Constants for Json tags.
     */
    public static final String RESULT = "result";
    /**
     * JSON keys are matched by exact text, so a change in case, such as "availableAPIList", would
     * no longer match the "availableApiList" key.
     */
    public static final String AVAILABLE_API_LIST = "availableApiList";
    public static final String NAMES = "names";
    public static final String CAMERA_STATUS = "cameraStatus";
    public static final String SHOOT_MODE = "shootMode";
    public static final String TYPE = "type";
    public static final String DATE_TIME = "dateTime";
    public static final String TIME_ZONE_OFFSET_MINUTE = "timeZoneOffsetMinute";
    public static final String DST_OFFSET_MINUTE = "dstOffsetMinute";
    public static final String CURRENT_POST_VIEW_IMAGE_SIZE = "currentPostviewImageSize";

    /**
     * "currentSelfTimer" is a key name; the timer amounts it is paired with are the int constants
     * below.
     */
    public static final String CURRENT_SELF_TIMER = "currentSelfTimer";

    /**
     * "zoomInformation" names a group and "zoomPosition" a single value, so the two keys are used
     * at different levels of a JSON reply.
     */
    public static final String ZOOM_INFORMATION = "zoomInformation";
    public static final String ZOOM_POSITION = "zoomPosition";

    /**
     *  Timer state.
     */
    public static final int TIMER_10_SECONDS = 10;
    /**
     * Each timer amount is an int paired with a display label, for example 10 with "10 seconds"
     * and 0 with "No timer". TIMER_INVALID (-1) has no label and falls outside the 0 to 10 range
     * of real settings.
     */
    public static final String TIMER_TEN_SECONDS = "10 seconds";
    public static final int TIMER_2_SECONDS = 2;
    public static final String TIMER_TWO_SECONDS = "2 seconds";
    public static final int TIMER_NONE = 0;
    public static final String TIMER_NO_TIMER = "No timer";
    public static final int TIMER_INVALID = -1;

    /**
     * Zoom action.
     */
    public static final String ZOOM_OUT = "out";
    /**
     * ZOOM_IN and ZOOM_OUT give the direction, and ZOOM_START, ZOOM_STOP and ZOOM_ONE_SHOT give
     * the movement, so a zoom request pairs one value from each group.
     */
    public static final String ZOOM_IN = "in";
    public static final String ZOOM_START = "start";
    public static final String ZOOM_STOP = "stop";
    public static final String ZOOM_ONE_SHOT = "1shot";

    /** Extra with the camera model */
    public static final String EXTRA_CAMERA_MODEL = "EXTRA_CAMERA_MODEL";

    /** Extra to indicate that viewfinder is active */
    public static final String EXTRA_VIEWFINDER_ACTIVE = "EXTRA_VIEWFINDER_ACTIVE";

    /** Extra with the available modes */
    public static final String EXTRA_AVAILABLE_MODES = "EXTRA_AVAILABLE_MODES";

    /**
     * Both keys use their own names as their values, so each one differs only in its VIDEO or
     * PHOTO suffix.
     */
    public static final String KEY_SHOW_COSTANZA_TIPS_VIDEO = "KEY_SHOW_COSTANZA_TIPS_VIDEO";
    public static final String KEY_SHOW_COSTANZA_TIPS_PHOTO = "KEY_SHOW_COSTANZA_TIPS_PHOTO";

    /**
     * The value "SAVE_ON_SDCARD" is spelled differently from the constant name, so any code that
     * looks the key up must use this constant and not retype the name.
     */
    public static final String SAVE_ON_SD_CARD = "SAVE_ON_SDCARD";

    /**
     * The codes 0, 1 and 2 are distinct. Because SAVE_FAIL is 0, an int result that is never set
     * reads as a failure.
     */
    public static final int SAVE_FAIL = 0;
    public static final int SAVE_OK = 1;
    public static final int SAVE_NO_SPACE = 2;

    /**
     * ZOOM_INVALID is declared as a short, but -1 stays -1 when it is widened to int, so comparing
     * it with an int zoom value works as expected.
     */
    public static final short ZOOM_INVALID = -1;
    public static final int ZOOM_PRESSED_TIME = 500;


    /**
     * Private and empty, so nothing outside this class can create an instance; callers read the
     * static fields directly.
     */
    private CameraConstants() {
    }

}
