/*
 * Extends the wearable grid pager with a switch that turns its touch handling off. While the flag
 * is false, both the intercept and the touch callbacks return false before the pager sees the
 * event, so swipes do not change pages. The constants give the single row and the video, photo and
 * preview column indexes.
 */
package com.velnenor.extras.liveware.extension.actioncamera.adapter;

import android.content.Context;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomGridViewPager extends GridViewPager {

    public static final int DEFAULT_ROW = 0;

    public static final int DEFAULT_VIDEO_COLUMN = 0;

    public static final int DEFAULT_PHOTO_COLUMN = 1;

    public static final int DEFAULT_PREVIEW_COLUMN = 2;

    private boolean mIsTouch = true;

    public CustomGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from the intercept leaves the gesture with the child views.
        if (!mIsTouch) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsTouch) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public boolean isIsTouch() {
        return mIsTouch;
    }

    public void setIsTouch(boolean isTouch) {
        this.mIsTouch = isTouch;
    }
}
