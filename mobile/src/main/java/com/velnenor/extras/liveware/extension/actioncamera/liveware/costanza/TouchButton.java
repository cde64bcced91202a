/*
 * Keeps a process-wide static list of rectangular touch areas, and every constructor appends to
 * it. onTouch walks the list in insertion order and gives the event to the first enabled button
 * that holds the point and has a listener, then stops. So buttons created earlier take priority
 * over overlapping later ones. Ids are optional, must be non-negative and unique when set, and get
 * and remove search by id. reset() empties the list, and the next addButton starts a new one.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.graphics.Rect;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import java.util.ArrayList;

public class TouchButton {

    private static ArrayList<TouchButton> sButtonList = new ArrayList<TouchButton>();

    private OnTouchListener mOnTouchListener;

    /**
     * Buttons made without an id keep -10, which setId and the id constructor reject, so they can
     * never clash with a validated id.
     */
    private int mId = -10; // Arbitrary value

    private int mResouce;

    private Rect mButtonPosition;

    private boolean mIsEnable = true;

    public static final String INVALID_ID_MESSAGE = "ID must be unique and positive (%d)";

    public TouchButton() {
        TouchButton.addButton(this);
    }

    public TouchButton(final int id) {
        validateId(id);
        mId = id;
        TouchButton.addButton(this);
    }

    /**
     * Recreates the list lazily after reset() has set it to null.
     */
    public static synchronized void addButton(final TouchButton button) {
        if (sButtonList == null) {
            sButtonList = new ArrayList<TouchButton>();
        }
        sButtonList.add(button);
    }

    public static synchronized void onTouch(final ControlTouchEvent event) {
        if (sButtonList != null && event != null) {
            // A button that is disabled, has no position, has no listener or misses the point
            // returns false, so the search moves on to the next one.
            for (TouchButton item : sButtonList) {
                if (item != null) {
                    if (item.checkTouchEvent(event)) {
                        break;
                    }
                }
            }
        }
    }

    public static synchronized TouchButton get(final int id) {
        TouchButton button = null;
        if (sButtonList != null) {
            for (TouchButton item : sButtonList) {
                if (item != null && item.mId == id) {
                    button = item;
                    break;
                }
            }
        }
        return button;
    }

    public static synchronized boolean remove(final int id) {
        boolean removed = false;
        if (sButtonList != null) {
            for (TouchButton item : sButtonList) {
                if (item != null && item.mId == id) {
                    // Stops right after removing, since going on with the for-each over the
                    // changed list would throw ConcurrentModificationException.
                    removed = sButtonList.remove(item);
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Nulls the list as well as clearing it, so onTouch, get and remove do nothing until a new
     * button is added.
     */
    public static synchronized void reset() {
        if (sButtonList != null) {
            sButtonList.clear();
            sButtonList = null;
        }

    }

    /**
     * Throws for a negative id or one already held by any listed button, including this button if
     * its own id is set again.
     */
    private void validateId(final int id) {
        if (id < 0) {
            throw new IllegalArgumentException(String.format(INVALID_ID_MESSAGE, id));
        }
        if (sButtonList != null) {
            for (TouchButton item : sButtonList) {
                if (item != null && item.mId == id) {
                    throw new IllegalArgumentException(String.format(INVALID_ID_MESSAGE, id));
                }
            }
        }
    }

    public void setOnTouchListener(final OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public int getResource() {
        return mResouce;
    }

    public void setResource(final int resource) {
        mResouce = resource;
    }

    public int getId() {
        return mId;
    }

    public void setId(final int id) {
        validateId(id);
        mId = id;
    }

    public Rect getPosition() {
        return mButtonPosition;
    }

    public void setPosition(final int initPosX, final int initPosY, final int width, final int height) {
        // Width and height become the right and bottom edges; for example, (180, 68, 40, 40) gives
        // Rect(180, 68, 220, 108).
        mButtonPosition = new Rect(initPosX, initPosY, initPosX + width, initPosY + height);
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(final boolean enable) {
        mIsEnable = enable;
    }

    /**
     * Calls the listener without any position check and reports whether it ran, which needs the
     * button enabled and a listener set.
     */
    public boolean performClick(final ControlTouchEvent event) {
        boolean performed = false;
        if (mIsEnable && mOnTouchListener != null) {
            mOnTouchListener.onTouch(event);
            performed = true;
        }
        return performed;
    }

    private boolean checkTouchEvent(final ControlTouchEvent event) {
        boolean consume = false;
        if (mIsEnable && mButtonPosition != null) {
            // Rect.contains includes the left and top edges and excludes the right and bottom
            // ones.
            if (mButtonPosition.contains(event.getX(), event.getY())) {
                if (mOnTouchListener != null) {
                    mOnTouchListener.onTouch(event);
                    consume = true;
                }
            }
        }
        return consume;
    }

    public interface OnTouchListener {
        void onTouch(ControlTouchEvent event);
    }
}
