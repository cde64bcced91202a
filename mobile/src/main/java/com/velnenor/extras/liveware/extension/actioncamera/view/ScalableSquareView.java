/*
 * Draws a transparent overlay with a centered square outline whose size follows a pinch gesture.
 * All touches go to a ScaleGestureDetector, which calls back into this view: onScaleBegin fades
 * the view in, onScale changes the scale and redraws, and onScaleEnd fades it out. The scale is
 * clamped to 1..3 and reported to the listener as an integer zoom from 0 to 100. setZoom uses the
 * same conversion to set the scale from outside and notifies the listener in the same way.
 */
package com.velnenor.extras.liveware.extension.actioncamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ScalableSquareView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    public static final float MIN_ALPHA = 0.0f;

    public static final float MAX_ALPHA = 1.0f;

    public static final long SCALE_START_FADEIN_TIME = 50;

    public static final long SCALE_END_FADEOUT_TIME = 250;

    private static final short SQUARE_SIZE_DP = 50;

    private static final short STROKE_WIDTH_DP = 2;

    private static final int SQUARE_COLOR = Color.parseColor("#FF29C629");

    private static final float MIN_SCALE = 1.0f;

    private static final float MAX_SCALE = 3.0f;

    /**
     * Kept within MIN_SCALE..MAX_SCALE by fixScale wherever it is assigned.
     */
    private float mScale = MIN_SCALE;

    private Paint mPaint;

    private int mSquareSize;

    private Rect mSquare;

    private ScaleGestureDetector mScaleGestureDetector;

    private OnScaleChangedListener mZoomChangedListener;

    public static interface OnScaleChangedListener {
        public void onScaleChanged(int zoom);

        public void onScaleStarted();

        public void onScaleFinished();
    }

    public ScalableSquareView(Context context) {
        super(context);
        initialize();
    }

    public ScalableSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mPaint = new Paint();
        mPaint.setColor(SQUARE_COLOR);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * metrics.density);
        mSquareSize = (int) (SQUARE_SIZE_DP * metrics.density);
        mSquare = new Rect(0, 0, mSquareSize, mSquareSize);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        // Starts fully transparent; only a pinch gesture fades it in.
        setAlpha(MIN_ALPHA);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        mZoomChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size offered by the parent, whatever the measure mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example at density 2: mSquareSize is 100 px, so a scale of 1.5 draws a 150 px square.
        int squareSize = (int) (mScale * mSquareSize);
        mSquare.set(0, 0, squareSize, squareSize);
        // The rect starts at the origin, so centerX is half its size; offsetting to width/2 minus
        // that centers it.
        mSquare.offsetTo(getWidth() / 2 - mSquare.centerX(), getHeight() / 2 - mSquare.centerY());
        canvas.drawRect(mSquare, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling depends only on the detector's return value, so no other touch logic runs
        // here.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Multiply by 2 to speed up scaling action
        mScale += ((scaleGestureDetector.getScaleFactor() - 1) * 2);
        // Example: a factor of 1.1 adds 0.2, taking the scale from 1.0 to 1.2, which is reported
        // as zoom 10.
        mScale = fixScale(mScale);
        invalidate();
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onScaleChanged(scaleToZoom(mScale));
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        animate().alpha(MAX_ALPHA).setDuration(SCALE_START_FADEIN_TIME).start();
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onScaleStarted();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        animate().alpha(MIN_ALPHA).setDuration(SCALE_END_FADEOUT_TIME).start();
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onScaleFinished();
        }
    }

    private float fixScale(float scale) {
        // Float.compare orders NaN above every value, so a NaN scale is clamped to MAX_SCALE.
        if (Float.compare(scale, MAX_SCALE) > 0) {
            scale = MAX_SCALE;
        } else if (Float.compare(scale, MIN_SCALE) < 0) {
            scale = MIN_SCALE;
        }
        return scale;
    }

    private int scaleToZoom(float scale) {
        // Maps 1..3 onto 0..100 and truncates; a scale of 2.0 gives 1 * 100 / 2 = 50.
        return (int) ((scale - MIN_SCALE) * 100 / (MAX_SCALE - MIN_SCALE));
    }

    private float zoomToScale(int zoom) {
        // Inverse of scaleToZoom; zoom 50 gives 1 + 0.5 * 2 = 2.0.
        return MIN_SCALE + ((float) zoom / 100 * (MAX_SCALE - MIN_SCALE));
    }

    public int getZoom() {
        return scaleToZoom(mScale);
    }

    public void setZoom(int zoom) {
        // Out-of-range zoom is clamped; 150 becomes 4.0, is clamped to 3.0, and is reported as
        // 100.
        mScale = fixScale(zoomToScale(zoom));
        invalidate();
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onScaleChanged(scaleToZoom(mScale));
        }
    }

}
