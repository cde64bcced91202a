/* Stand-in for the accessory host's extension SDK (not served by any registry): a touch on the
 * accessory's display, as the host reports it. */
package com.sonyericsson.extras.liveware.extension.util.control;

/** A touch at a point of the accessory's display. */
public class ControlTouchEvent {

    /** Touch action: the finger went down. */
    public static final int ACTION_PRESS = 0;
    /** Touch action: the finger was lifted. */
    public static final int ACTION_RELEASE = 2;

    private final int mAction;
    private final int mX;
    private final int mY;

    public ControlTouchEvent(int action, int x, int y) {
        mAction = action;
        mX = x;
        mY = y;
    }

    public int getAction() {
        return mAction;
    }

    /** The x position in pixels of the accessory's display. */
    public int getX() {
        return mX;
    }

    /** The y position in pixels of the accessory's display. */
    public int getY() {
        return mY;
    }
}
