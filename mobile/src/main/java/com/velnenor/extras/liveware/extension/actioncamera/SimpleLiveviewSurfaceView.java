package com.velnenor.extras.liveware.extension.actioncamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * This is SurfaceView for put LiveView frame with BitmapFactory.
 */
public class SimpleLiveviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** Debug tag */
    private static final String TAG = SimpleLiveviewSurfaceView.class.getSimpleName();

    /** LiveView drawer thread */
    private static final String DRAWER_THREAD_NAME = "drawer_thread";

    /** Minimum interval in milliseconds between accepted payloads. */
    private static final int LIVEVIEW_FRAME_RATE = 16;
    /** JPEG queue */
    private final BlockingQueue<byte[]> mJpegQueue = new ArrayBlockingQueue<byte[]>(2);

    /** Whether BitmapFactory can reuse a mutable bitmap for decoding */
    private final boolean mInMutableAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** The width of liveview frame on the hardware */
    private int mPreviousWidth = 0;

    /** The height of liveview frame on the hardware */
    private int mPreviousHeight = 0;

    /** JPEG data temporary */
    private byte[] mJpegData = null;

    /** Accept JPEG data from liveview */
    private boolean mWhileFetching;

    /** Drawer thread, use for draw liveview frame in received byte array. */
    private volatile Thread mDrawerThread;

    /** Timestamp of the last accepted frame */
    private long mLastFrameTime = 0;

    /**
     * Reused for every frame so drawing allocates no new Rect per frame.
     */
    private Rect mSrcRect = new Rect();

    private Rect mDestRect = new Rect();

    /**
     * Set and cleared by the surface callbacks; drawFrame and drawBlackFrame lock no canvas while
     * it is false.
     */
    private boolean mSurfaceCreated = false;

    /**
     * Fills the cleared frames with window_default_background; FILTER_BITMAP_FLAG smooths bitmaps
     * scaled up or down in drawFrame.
     */
    private Paint mFramePaint;

    /**
     * Constructor.
     * 
     * @param context The context of view.
     */
    public SimpleLiveviewSurfaceView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Constructor.
     * 
     * @param context The context of view.
     * @param attrs The attrs of view.
     */
    public SimpleLiveviewSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Constructor.
     * @param context The context of view.
     * @param attrs The attrs of view.
     * @param defStyle The style of the view.
     */
    public SimpleLiveviewSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Drawing starts from surfaceCreated, so this registration is what launches the drawer
        // thread.
        getHolder().addCallback(this);
        mFramePaint = new Paint();
        mFramePaint.setColor(getResources().getColor(R.color.window_default_background));
        mFramePaint.setStyle(Paint.Style.FILL);
        mFramePaint.setDither(true);
        mFramePaint.setFlags(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * An interface called when a surface change.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
            final int width, final int height) {
        // Do nothing
    }

    /**
     * An interface called when a surface is created.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Set before start() so the first decoded frame is allowed to lock the canvas.
        mSurfaceCreated = true;
        start();
    }

    /**
     * An interface called when a surface is destroyed.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Cleared first so the drawer stops locking canvases of a surface that is going away.
        mSurfaceCreated = false;
        // Stop the drawer, waking it if it is blocked in take().
        mWhileFetching = false;
        clearJpegQueue();
        if (mDrawerThread != null) {
            mDrawerThread.interrupt();
        }
    }

    /**
     * Clear JPEG queue.
     */
    private void clearJpegQueue() {
        mJpegData = null;
        mJpegQueue.clear();
    }

    public boolean start() {
        // Only one drawer thread runs at a time; a second call while fetching creates nothing and
        // still returns true.
        if (!mWhileFetching) {
            mWhileFetching = true;
            mDrawerThread = new Thread(DRAWER_THREAD_NAME) {
                @Override
                public void run() {
                    LogUtils.d(TAG, "Starting drawing liveview frame.");
                    Bitmap frameBitmap = null;
                    BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                    // 1 means full resolution, one decoded pixel per source pixel.
                    factoryOptions.inSampleSize = 1;
                    if (mInMutableAvailable) {
                        initInBitmap(factoryOptions);
                    }
                    while (mWhileFetching) {
                        // Pick from pool
                        try {
                            // Blocks until addPayload supplies data; the interrupt from stop()
                            // ends this wait.
                            // Kept in a local too, since stop() may clear the field meanwhile.
                            final byte[] jpegData = mJpegData = mJpegQueue.take();
                            /**
                             * Get data of JPEG format and try to draw it.
                             */
                            frameBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length,
                                    factoryOptions);
                        } catch (IllegalArgumentException ex) {
                            // Drop the reusable bitmap so the next decode allocates a new one.
                            if (mInMutableAvailable) {
                                clearInBitmap(factoryOptions);
                            }
                            continue;
                        } catch (InterruptedException e) {
                            LogUtils.d(TAG, "Drawer thread is Interrupted.");
                            break;
                        }
                        if (mInMutableAvailable) {
                            // The decoded bitmap becomes the decode target of the next frame; a
                            // null result resets reuse so the next decode allocates.
                            setInBitmap(factoryOptions, frameBitmap);
                        }
                        if (null != frameBitmap) {
                            drawFrame(frameBitmap);
                        } else {
                            // decodeByteArray returns null for data it cannot decode, so such a
                            // frame shows an empty background.
                            drawBlackFrame();
                        }
                    }
                    // Recycle the bitmap.
                    if (null != frameBitmap) {
                        // This bitmap is also options.inBitmap, so it is recycled only after the
                        // loop has stopped decoding into it.
                        frameBitmap.recycle();
                    }
                    // Cleared here as well so start() can create a new thread after the loop ends
                    // on an interrupt, unless start() has already made a newer drawer.
                    if (mDrawerThread == this) {
                        mWhileFetching = false;
                    }
                }
            };
            mDrawerThread.start();
        }
        return true;
    }

    /**
     * Stop fetching and drawing thread.
     *
     */
    public void stop() {
        mWhileFetching = false;
        clearJpegQueue();
        if (mDrawerThread != null) {
            // Interrupting wakes the thread if it is blocked in take().
            mDrawerThread.interrupt();
        }
    }

    public boolean isStarted() {
        return mWhileFetching;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initInBitmap(BitmapFactory.Options options) {
        options.inBitmap = null;
        options.inMutable = true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void clearInBitmap(BitmapFactory.Options options) {
        if (options.inBitmap != null) {
            options.inBitmap.recycle();
            options.inBitmap = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setInBitmap(BitmapFactory.Options options, Bitmap bitmap) {
        options.inBitmap = bitmap;
    }

    /**
     * Draw the bitmap scaled and centered in the surface.
     *
     * @param bitmap Bitmap which should be drawn on surface.
     */
    private void drawFrame(Bitmap bitmap) {
        // Both stored sizes start at 0, so the first non-empty frame always takes this branch.
        if (bitmap.getWidth() != mPreviousWidth || bitmap.getHeight() != mPreviousHeight) {
            onDetectedFrameSizeChanged(bitmap.getWidth(), bitmap.getHeight());
        }

        // Fit bitmap to source rect and destination rect
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        mSrcRect.set(0, 0, w, h);
        mDestRect.set(0, 0, getWidth(), getHeight());

        // Areas are compared, not sides, to choose which way the ratios are taken.
        boolean checkSrcSizeBigger = mSrcRect.width() * mSrcRect.height() > mDestRect.width()
                * mDestRect.height();

        float xRatio = checkSrcSizeBigger ? (float) mSrcRect.width() / mDestRect.width() :
                (float) mDestRect.width() / mSrcRect.width();
        float yRatio = checkSrcSizeBigger ? (float) mSrcRect.height() / mDestRect.height() :
                (float) mDestRect.height() / mSrcRect.height();
        // When the source is not larger, e.g. 640x480 in a 1280x720 view: xRatio 2.0, yRatio 1.5,
        // ratio 2.0. A larger source has source-over-view ratios, so it scales by the inverse of
        // the smaller one, e.g. 1280x960 in a 640x360 view: 1 / 2.0, giving 640x480.
        float ratio = checkSrcSizeBigger ? 1 / Math.min(xRatio, yRatio) : Math.max(xRatio, yRatio);

        // With the example above the target is 1280x960, so it covers the view and overflows
        // vertically.
        mDestRect.set(0, 0, (int) (w * ratio), (int) (h * ratio));
        // Centering gives a negative offset on the overflowing side: (720 - 960) / 2 = -120,
        // cropping 120 pixels top and bottom.
        mDestRect.offsetTo((getWidth() - mDestRect.width()) / 2, (getHeight() - mDestRect.height())
                / 2);

        if (mSurfaceCreated) {
            try {
                // lockCanvas may return null when the surface cannot be locked; the frame is then
                // skipped.
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    // A null source rect draws the whole bitmap into mDestRect.
                    canvas.drawBitmap(bitmap, null, mDestRect, mFramePaint);
                    getHolder().unlockCanvasAndPost(canvas);
                }
            } catch (IllegalStateException e) {
                LogUtils.w(TAG, "IllegalStateException: " + e.getMessage());
            }
        }
    }

    /**
     * Stores new LiveView frame size, and make three frames in order to clear out surface view's
     * old frame.
     *
     * @param newWidth New frame width
     * @param newHeight New frame height
     */
    private void onDetectedFrameSizeChanged(int newWidth, int newHeight) {
        // We need to update surface's frame number in order to clear out old frame. Do it here
        mPreviousWidth = newWidth;
        mPreviousHeight = newHeight;

        // Three frames, so every buffer the surface may cycle through gets cleared.
        for (int i = 0; i < 3; i++) {
            drawBlackFrame();
        }
    }

    /**
     * Draw black frame.
     */
    private void drawBlackFrame() {
        if (mSurfaceCreated) {
            try {
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    // Covers the whole view with mFramePaint, including areas the previous frame
                    // size left behind.
                    canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mFramePaint);
                    getHolder().unlockCanvasAndPost(canvas);
                }
            } catch (IllegalStateException e) {
                LogUtils.w(TAG, "IllegalStateException: " + e.getMessage());
            }
        }
    }

    /**
     * Queues the JPEG data of a liveview payload for the drawer thread.
     *
     * @param payload Liveview payload
     */
    public void addPayload(SimpleLiveviewSlicer.Payload payload) {
        // Frames arriving within LIVEVIEW_FRAME_RATE milliseconds of the last accepted one
        // are dropped; when the queue is full the oldest frame is discarded.
        if (SystemClock.elapsedRealtime() - mLastFrameTime > LIVEVIEW_FRAME_RATE) {
            // Time of the last accepted frame
            mLastFrameTime = SystemClock.elapsedRealtime();
            if (mJpegQueue != null) {
                // Capacity is 2; dropping the oldest first keeps the two newest frames instead of
                // the older ones.
                if (mJpegQueue.size() >= 2) {
                    // Pop out
                    mJpegQueue.remove();
                }
                mJpegQueue.add(payload.jpegData);
            }
        }
    }
}
