/*
 * Shows a rounded panel with an elapsed recording timer and a thumbnail of the frame passed in
 * when recording starts. startRecording records the start time and decodes the thumbnail on the
 * SingleTaskExecutor, then posts the result back to the ImageView. It also posts run(), which
 * rewrites the label every second and reposts itself until stopRecording removes it and recycles
 * the thumbnail bitmap. Saved state carries the start time, the recording flag and the thumbnail
 * through a Parcel, so a restored view resumes the timer from the original start.
 */
package com.velnenor.extras.liveware.extension.actioncamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.utils.BitmapUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SingleTaskExecutor;

import java.text.MessageFormat;
import java.text.NumberFormat;

public class RecordingView extends LinearLayout implements Runnable {

    /**
     * Thumbnail edge in dip, converted to pixels in initialize; at density 2 this is 80 px,
     * requested as both width and height from the decoder.
     */
    private static final int THUMBNAIL_DIP_SIZE = 40;

    private static final int BORDER_RADIUS_DIP = 5;

    /**
     * Delay in milliseconds between timer refreshes in run().
     */
    private static final int RECORDING_UPDATE_RATE = 1000;

    private String mRecLabel;

    private TextView mRecordingTime;

    private ImageView mCameraFrame;

    private boolean mRecording = false;

    private NumberFormat mNumberFormatter;

    /**
     * SystemClock.elapsedRealtime() at start; this clock keeps counting through sleep and is not
     * affected by wall-clock changes.
     */
    private long mStartTime = 0;

    private Path mPath;

    private Paint mPaint;

    private int mBorderRadius;

    private RectF mBoundariesRect;

    private int mThumbnailSize;

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        inflate(getContext(), R.layout.recording_view, this);
        // A LinearLayout skips onDraw by default, so without this the rounded background would
        // never be drawn.
        setWillNotDraw(false);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cast truncates, so density 1.5 gives 60 px for the thumbnail and 7 px for the corner
        // radius.
        mThumbnailSize = (int) (THUMBNAIL_DIP_SIZE * metrics.density);
        mBorderRadius = (int) (BORDER_RADIUS_DIP * metrics.density);
        mBoundariesRect = new RectF();
        mRecordingTime = (TextView) findViewById(R.id.tv_recording_time);
        mCameraFrame = (ImageView) findViewById(R.id.iv_thumbnail);
        mNumberFormatter = NumberFormat.getIntegerInstance();
        // Pads values to two digits, so 5 is formatted as "05".
        mNumberFormatter.setMinimumIntegerDigits(2);
        // Used as a MessageFormat pattern in which argument 0 is the minutes and argument 1 is the
        // seconds.
        mRecLabel = getContext().getString(R.string.ACE_RECORDING_TIME);
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.getResources().getColor(R.color.rec_view_bgcolor));
        mPaint.setAntiAlias(true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState s = new SavedState(super.onSaveInstanceState());
        s.mStartTime = mStartTime;
        s.mRecording = mRecording;
        Drawable d = mCameraFrame.getDrawable();
        // Only a bitmap-backed drawable is saved; the black ColorDrawable placeholder leaves the
        // saved frame null.
        if (d != null && d instanceof BitmapDrawable) {
            s.mStartFrame = ((BitmapDrawable) mCameraFrame.getDrawable()).getBitmap();
        }
        return s;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState s = (SavedState) state;
        mStartTime = s.mStartTime;
        mRecording = s.mRecording;

        // mStartTime is restored as-is and elapsedRealtime counts from boot, so the restarted
        // ticks continue from the original start.
        if (mRecording) {
            if (s.mStartFrame != null) {
                mCameraFrame.setImageBitmap(s.mStartFrame);
            }
            post(this);
        } else if (s.mStartFrame != null) {
            mCameraFrame.setImageDrawable(new ColorDrawable(Color.BLACK));
            s.mStartFrame.recycle();
        }
        // Drops the state's reference to the bitmap after it has been either handed to the
        // ImageView or recycled.
        s.mStartFrame = null;

        super.onRestoreInstanceState(s.getSuperState());
    }

    /**
     * Calls made while already recording are ignored, so the start time and thumbnail stay those
     * of the first call.
     */
    public void startRecording(final byte[] frame) {
        if (!mRecording) {
            mRecording = true;
            mStartTime = SystemClock.elapsedRealtime();
            if (frame != null) {
                makeAndSetThumbnail(frame);
            } else {
                mCameraFrame.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
            // Posting runs the first tick on the UI thread as soon as possible, instead of waiting
            // one full interval.
            post(this);
        }
    }

    public void stopRecording() {
        mRecording = false;
        Drawable d = mCameraFrame.getDrawable();
        // The drawable is detached before its bitmap is recycled, so the ImageView never draws a
        // recycled bitmap.
        mCameraFrame.setImageDrawable(null);
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            bmp.recycle();
        }
        // Ends the loop that run() keeps alive by reposting itself.
        removeCallbacks(this);
    }

    /**
     * <p>Updates the recording time label and reschedules itself every second
     */
    @Override
    public void run() {
        // Example: 3725000 ms gives 3725 s, so sec = 5 and min = 62 % 60 = 2, shown as "02" and
        // "05"; hours do not appear in the label.
        long timeDiff = SystemClock.elapsedRealtime() - mStartTime;
        final int sec = (int) (timeDiff / 1000 % 60);
        final int min = (int) (timeDiff / 1000 / 60 % 60);
        mRecordingTime
                .setText(MessageFormat.format(mRecLabel, mNumberFormatter.format(min),
                        mNumberFormatter.format(sec)));
        // Reschedules itself; the chain stops only when stopRecording calls removeCallbacks.
        postDelayed(this, RECORDING_UPDATE_RATE);
    }

    private void makeAndSetThumbnail(final byte[] frame) {
        // Decoding runs off the UI thread, and the bitmap is applied through mCameraFrame.post
        // because views must be touched on the UI thread.
        SingleTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    final Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromArray(frame,
                            mThumbnailSize,
                            mThumbnailSize);
                    mCameraFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            // A recording stopped meanwhile drops the late thumbnail.
                            if (mRecording) {
                                mCameraFrame.setImageBitmap(bitmap);
                            } else if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * <p>Measure and calculate boundaries
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The clip path is rebuilt on every measure so that it always matches the current size.
        mBoundariesRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mPath.reset();
        mPath.addRoundRect(mBoundariesRect, mBorderRadius, mBorderRadius, Path.Direction.CW);
    }

    /**
     * <p>Draw Parent View as Round Rect and set clip path to layout/children
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(mBoundariesRect, mBorderRadius, mBorderRadius, mPaint);
        canvas.clipPath(mPath);
    }

    /**
     * Parcel layout: a long start time, an int flag (1 while recording), then, only while
     * recording, an int byte count followed by the encoded frame bytes, where a count of 0 means
     * no frame.
     */
    static class SavedState extends View.BaseSavedState {

        private long mStartTime;

        private boolean mRecording;

        private Bitmap mStartFrame;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mStartTime = in.readLong();
            mRecording = in.readInt() == 1;
            if (mRecording) {
                int size = in.readInt();
                byte[] bytes = new byte[size];
                // A count of 0 skips readByteArray, matching a writer that wrote only the 0.
                if (bytes.length != 0) {
                    in.readByteArray(bytes);
                    // create new bitmap from byte array
                    mStartFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(mStartTime);
            out.writeInt(mRecording ? 1 : 0);
            // A recycled bitmap cannot be encoded, so it is written the same way as a missing
            // frame. The reader takes a frame only while recording, so none is written otherwise.
            if (mRecording && mStartFrame != null && !mStartFrame.isRecycled()) {
                // Create and fill byte array from bitmap
                byte[] bytes = BitmapUtils.bitmapToByteArray(mStartFrame);
                out.writeInt(bytes.length);
                out.writeByteArray(bytes);
            } else if (mRecording) {
                // The reader always expects a size while recording
                out.writeInt(0);
            }

        }

        /**
         * The framework uses this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
