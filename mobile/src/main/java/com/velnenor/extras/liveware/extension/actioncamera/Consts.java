/*
 * Holds one public string constant, FINISH_REC, and nothing else.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

public class Consts {

    public static final String FINISH_REC = "FINISH_RECORDING_ACTIVITY";
}
