package com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.IStateListener;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

import java.io.ByteArrayOutputStream;

/**
 * Base of every watch screen. Constructing a state replaces all touch buttons. Each draw produces
 * one 220x176 bitmap: the shared background frame first, then the state's own layout, which is
 * handed to the listener.
 */
public abstract class ActionCameraState {

    /**
     * RGB_565 has no alpha and uses 2 bytes per pixel: 220 * 176 * 2 = 77,440 bytes per screen.
     */
    protected static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    protected static final int DISPLAY_WIDTH = 220;
    protected static final int DISPLAY_HEIGHT = 176;
    protected IStateListener mIStateListener;
    /**
     * The extension switches on these ids, and its mLastIdleMode defaults to 0, which is
     * STATE_IDLE_PHOTO.
     */
    public static final int STATE_IDLE_PHOTO = 0;
    public static final int STATE_IDLE_VIDEO = 1;
    public static final int STATE_RECORD = 2;
    public static final int STATE_PREVIEW = 3;
    public static final int STATE_CONNECT = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_PENDING_PERMISSION = 6;
    private static final String LOG_TAG = ActionCameraState.class
            .getSimpleName();
    /**
     * Static, so one frame is shared by all states and survives state changes. It holds either the
     * latest live view frame or a preview picture.
     */
    private static Bitmap sBackgroundFrame;
    private final int mState;

    /**
     * Constructor
     * @param state the state.
     * @param listener the IStateListener.
     */
    public ActionCameraState(final int state, final IStateListener listener) {

        if (ActionCameraApp.getAppContext() == null) {
            throw new IllegalArgumentException("Context == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("IStateListener == null");
        }
        mState = state;
        mIStateListener = listener;
        // Runs from the base constructor, so a subclass's setupClickables executes before the
        // subclass's own fields and constructor body are initialised.
        init();
    }

    /**
     * Replaces the shared frame. It appears at the next updateLayout of whichever state is
     * current.
     */
    public static synchronized void setFrame(Bitmap bitmap) {
        sBackgroundFrame = bitmap;
    }

    private void init() {
        LogUtils.d(LOG_TAG, "Initiating new state");
        // Reset before setup so that only the new state's buttons receive touches.
        TouchButton.reset();
        setupClickables();
    }

    /**
     * Update layout. Will create canvas and call callbacks when needed.
     */
    protected synchronized void updateLayout() {
        if (mIStateListener != null) {
            LogUtils.d(LOG_TAG, String.format("updating layout (%d) " + this.getState(), mState));
            final RelativeLayout root = new RelativeLayout(
                    ActionCameraApp.getAppContext());

            // Need to set size of root manually since it's not connected to
            // anything.
            root.setLayoutParams(new RelativeLayout.LayoutParams(DISPLAY_WIDTH,
                    DISPLAY_HEIGHT));

            // Create image.
            final Bitmap displayImage = Bitmap.createBitmap(DISPLAY_WIDTH,
                    DISPLAY_HEIGHT, BITMAP_CONFIG);

            displayImage.compress(Bitmap.CompressFormat.JPEG, 50,
                    new ByteArrayOutputStream(256));
            // DENSITY_DEFAULT is 160 dpi, so the bitmap is treated as unscaled.
            displayImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            final Canvas canvas = new Canvas(displayImage);

            // Background first, so the state layout is drawn on top of it.
            drawBackgroundOnCanvas(root, canvas);
            drawLayoutOnCanvas(root, canvas);

            mIStateListener
                    .requestUpdateLayout(displayImage);
        }
    }

    /**
     * Draw background.
     * @param root the layout.
     * @param canvas the canvas.
     */
    private void drawBackgroundOnCanvas(final RelativeLayout root,
            final Canvas canvas) {
        // Because a root is passed, inflate attaches the views and returns root itself. The cast
        // holds whatever the layout file's top element is, and later inflates add to the same
        // root.
        final RelativeLayout layout = (RelativeLayout) RelativeLayout.inflate(
                ActionCameraApp.getAppContext(),
                R.layout.smartwatch_frame_background,
                root);

        // Measure and layout contents.
        layout.measure(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        layout.layout(0, 0,
                layout.getMeasuredWidth(),
                layout.getMeasuredHeight());
        // With no frame, the image view keeps whatever the layout file gives it.
        if (sBackgroundFrame != null) {
            final ImageView backgroundImage = (ImageView) layout
                    .findViewById(R.id.frameBackgroundImage);

            backgroundImage.setImageBitmap(sBackgroundFrame);
        }

        // Draw background contents.
        layout.draw(canvas);
    }

    /**
     * Draw the current layout
     *
     * @param root the layout.
     * @param canvas the canvas.
     */
    private void drawLayoutOnCanvas(final RelativeLayout root,
            final Canvas canvas) {
        final int layoutId = getLayout();
        final RelativeLayout layout = (RelativeLayout) RelativeLayout.inflate(
                ActionCameraApp.getAppContext(), layoutId, root);
        // Measure and layout contents.
        layout.measure(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        layout.layout(0, 0, layout.getMeasuredWidth(),
                layout.getMeasuredHeight());

        // Hook between layout and draw, so subclasses can change views and have the changes drawn.
        onDrawing(layout, layoutId);

        // Draw layout contents.
        layout.draw(canvas);
     }

    /**
     * Get layout of current state.
     * @return the layout id.
     */
    abstract protected int getLayout();

    /**
     * Setup clickable items.
     */
    abstract protected void setupClickables();

    /**
     * Called on drawing
     * @param root RelativeLayout.
     * @param layoutId int.
     */
    abstract protected void onDrawing(RelativeLayout root, int layoutId);

    /**
     * Called when frame from camera is ready to draw to control.
     */
    protected void onFrameReady() {
        // default not implemented.
    }

    /**
     * Called when state is about to be changed.
     */
    protected void finish() {
        // default not implemented.
    }

    /**
     * Called when the extension is paused.
     */
    protected void pause() {
        // default not implemented.
    }

    /**
     * Called when the state is shown or the extension is resumed.
     */
    protected void resume() {
        LogUtils.d(LOG_TAG, "resume called");
        // Every resume redraws the whole screen.
        this.updateLayout();
    }

    protected int getState() {
        return mState;
    }
}
