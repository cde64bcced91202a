/* Stand-in for the watch UI library's delayed confirmation view (not served by any registry). */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A progress ring that fills over the total time after {@link #start()} and then calls
 * {@link DelayedConfirmationListener#onTimerFinished}; a tap on an enabled view calls
 * {@link DelayedConfirmationListener#onTimerSelected}.
 */
public class DelayedConfirmationView extends View {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private static final long FRAME_MS = 50;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;
    private long mStartTime = -1;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mStartTime = -1;
            invalidate();
            if (mListener != null) {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    /**
     * Colour and stroke width are fixed here and the XML attributes are only passed on, unlike the
     * library's view, which styles itself from its attributes.
     */
    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    /** Starts the ring over from empty. */
    public void start() {
        mHandler.removeCallbacks(mFinish);
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mFinish, mTotalTimeMs);
        invalidate();
    }

    /** Stops the ring and empties it. */
    public void reset() {
        mHandler.removeCallbacks(mFinish);
        mStartTime = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
            mListener.onTimerSelected(this);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStartTime < 0) {
            return;
        }
        float elapsed = SystemClock.uptimeMillis() - mStartTime;
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mOval, -90, 360 * Math.min(1f, elapsed / Math.max(1, mTotalTimeMs)),
                false, mPaint);
        postInvalidateDelayed(FRAME_MS);
    }
}
