/*
 * Provides a zoom slider whose thumb position is set from a zoom value. zoom() clamps the value to
 * 0..100 and scrolls the thumb container in proportion between two positions taken from dimension
 * resources when the layout is inflated. Visibility is controlled through one shared hide
 * runnable: show cancels a pending hide, hideDelayed schedules a hide after DELAY_ZOOMBAR_HIDE ms,
 * and hide cancels any pending hide and hides at once. setRotation adds a 90 degree offset and
 * turns the view around a pivot outside its top edge.
 */
package com.velnenor.extras.liveware.extension.actioncamera.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.extras.liveware.extension.actioncamera.R;

public class Zoombar extends RelativeLayout {

    public static final int MIN_VALUE = 0;

    public static final int MAX_VALUE = 100;

    public static final int DELAY_ZOOMBAR_HIDE = 1000;

    private RelativeLayout mThumbBase;

    /**
     * A single instance, so removeCallbacks in show and hide can cancel a hide queued by
     * hideDelayed.
     */
    private final Runnable mHideEvent = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The position for the lowest zoom; mMaxPosition is the top one, and the difference in y
     * between them is the thumb's travel.
     */
    private Point mMinPosition = new Point();

    private Point mMaxPosition = new Point();

    /**
     * Public constructor with three arguments
     *
     * @param context Context for create this View
     * @param attrs Attributes
     * @param defStyle Default style
     */
    public Zoombar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Public constructor with single argument
     *
     * @param context Context for create this View
     */
    public Zoombar(Context context) {
        this(context, null);
    }

    /**
     * Public constructor with two arguments
     *
     * @param context Context for create this View
     * @param attrs Attributes
     */
    public Zoombar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Makes sure the layout is inflated only once.
        if (mThumbBase == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zoombar, this, true);
            mThumbBase = (RelativeLayout) findViewById(R.id.zoombar_indicator);
            prepareMinMaxPositions();
        }
    }

    /**
     * Returns the clamped value actually applied.
     */
    public int zoom(int currentValue) {
        return onZoomChanged(currentValue, MAX_VALUE);
    }

    private int onZoomChanged(int current, int maxZoom) {
        if (current < MIN_VALUE)
            current = MIN_VALUE;
        if (current > maxZoom)
            current = maxZoom;
        // Example: top padding 10, slider 200 and thumb 20 give a travel of 190 - 10 = 180, so
        // zoom 50 gives an offset of 90; a maxZoom of 0 avoids division by zero.
        int thumbOffset = (maxZoom != 0) ? (mMinPosition.y - mMaxPosition.y) * current / maxZoom : 0;
        mThumbBase.scrollTo(0, thumbOffset);

        return current;
    }

    private void prepareMinMaxPositions() {
        mMaxPosition.x = getResources().getDimensionPixelSize(R.dimen.zoom_padding_left);
        mMinPosition.x = mMaxPosition.x;
        mMaxPosition.y = getResources().getDimensionPixelSize(R.dimen.zoom_padding_top);
        // The lowest position is the top padding plus the slider height minus the thumb height, so
        // the thumb stays inside the slider.
        mMinPosition.y = mMaxPosition.y +
                getResources().getDimensionPixelSize(R.dimen.zoom_slider_height)
                - getResources().getDimensionPixelSize(R.dimen.zoom_thumb_height);

        if (mThumbBase != null) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mThumbBase.getLayoutParams();
            // Places the thumb container at the top position; zoom offsets are applied as
            // scrolling of its content from there.
            params.setMargins(mMaxPosition.x, mMaxPosition.y, 0, 0);
        }
    }

    public void initZoom() {
        // A maxZoom of 0 takes the zero-offset branch, resetting the scroll to 0.
        onZoomChanged(0, 0);
    }

    public void show() {
        // getHandler returns null while the view is detached; the visibility change still happens,
        // but no pending hide can be cancelled.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mHideEvent);
        }
        setVisibility(View.VISIBLE);
    }

    public void hideDelayed() {
        Handler handler = getHandler();
        if (handler != null) {
            // While detached, nothing is scheduled and the bar stays visible.
            handler.postDelayed(mHideEvent, DELAY_ZOOMBAR_HIDE);
        }
    }

    public void hide() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mHideEvent);
        }
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void setRotation(float rotation) {
        int leftMargin = 0;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            leftMargin = ((MarginLayoutParams) lp).leftMargin;
        }
        setPivotX(getPaddingLeft() + leftMargin);
        // The pivot sits above the view by half the zoom icon height.
        setPivotY(-getResources().getDimension(R.dimen.zoom_icon_height) / 2);
        // Adds 90 degrees and wraps, so a rotation of 270 becomes 0 and a rotation of 0 becomes
        // 90.
        super.setRotation((90f + rotation) % 360f);
    }
}
