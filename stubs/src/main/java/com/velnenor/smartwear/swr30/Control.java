/* Stand-in for the wristband host's SDK (not served by any registry): a control an extension runs
 * on the wristband. The host program is not rebuilt: ControlHost does its part. */
package com.velnenor.smartwear.swr30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * One control on the wristband, created by a {@link ControlService} for a control instance of the
 * host. The host calls {@link #onStart}, {@link #onTap} and {@link #onStop}; the control hands
 * its images and requests to the host through the host's messenger.
 */
public abstract class Control {

    /** The wristband's display, in pixels. */
    public static final int DISPLAY_WIDTH = 296;
    public static final int DISPLAY_HEIGHT = 128;

    /** To the host: show the image in KEY_IMAGE. */
    public static final int MSG_SHOW_IMAGE = 1;
    /** To the host: the auto stop mode is arg1. */
    public static final int MSG_SET_AUTO_STOP_MODE = 2;
    /** To the host: the control asks to be stopped. */
    public static final int MSG_REQUEST_STOP = 3;
    /** To the host: the preview image asked for, in KEY_IMAGE. */
    public static final int MSG_PREVIEW_IMAGE = 4;
    /** To the host: the start image asked for, in KEY_IMAGE. */
    public static final int MSG_START_IMAGE = 5;

    /** Data key of every message to the host: the control instance id. */
    public static final String KEY_INSTANCE_ID = "instance_id";
    /** Data key of an image sent to the host. */
    public static final String KEY_IMAGE = "image";

    private static final String TAG = Control.class.getSimpleName();

    private final Context mContext;
    private final String mInstanceId;
    private final Messenger mHost;
    private Bitmap mImage;

    /**
     * @param context the extension's context
     * @param controlInstanceId the host's id of this control instance
     * @param messenger the host's messenger
     */
    public Control(Context context, String controlInstanceId, Messenger messenger) {
        mContext = context;
        mInstanceId = controlInstanceId;
        mHost = messenger;
    }

    public Context getContext() {
        return mContext;
    }

    /** The control was started on the wristband. */
    public void onStart() {
    }

    /** The control was stopped. */
    public void onStop() {
    }

    /** The wristband was tapped. */
    public void onTap(long timeStamp) {
    }

    /** The image the host shows for the control before it runs: the image shown last. */
    public Bitmap getPreviewImage() {
        return mImage;
    }

    /** The image the host shows while the control starts: the image shown last. */
    public Bitmap getStartImage() {
        return mImage;
    }

    /** Shows a drawable resource, fitted into the display and centred. */
    public void showImage(int resourceId) {
        Bitmap bitmap = Bitmap.createBitmap(DISPLAY_WIDTH, DISPLAY_HEIGHT,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Drawable drawable = mContext.getDrawable(resourceId);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            drawable.setBounds(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        } else {
            float scale = Math.min((float) DISPLAY_WIDTH / width, (float) DISPLAY_HEIGHT / height);
            int scaledWidth = Math.round(width * scale);
            int scaledHeight = Math.round(height * scale);
            int left = (DISPLAY_WIDTH - scaledWidth) / 2;
            int top = (DISPLAY_HEIGHT - scaledHeight) / 2;
            drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        }
        drawable.draw(canvas);
        showImage(bitmap);
    }

    /** Shows the bitmap on the wristband's display. */
    public void showImage(Bitmap bitmap) {
        mImage = bitmap;
        send(mHost, mInstanceId, MSG_SHOW_IMAGE, 0, bitmap);
    }

    /** Tells the host when it may stop the control by itself (a mode of the host's choosing). */
    public void setAutoStopMode(int mode) {
        send(mHost, mInstanceId, MSG_SET_AUTO_STOP_MODE, mode, null);
    }

    /** Asks the host to stop the control. */
    public void requestStop() {
        send(mHost, mInstanceId, MSG_REQUEST_STOP, 0, null);
    }

    /**
     * Draws a view into a bitmap on white.
     *
     * @param layout true to measure and lay the view out at the display's size first (a view that
     *        was never attached has no size); false to draw it at the size it has
     */
    public Bitmap renderView(View view, boolean layout) {
        if (layout) {
            view.measure(View.MeasureSpec.makeMeasureSpec(DISPLAY_WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(DISPLAY_HEIGHT, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /** Sends a message about a control instance to the host. */
    static void send(Messenger host, String instanceId, int what, int arg1, Bitmap image) {
        Message message = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();
        data.putString(KEY_INSTANCE_ID, instanceId);
        if (image != null) {
            data.putParcelable(KEY_IMAGE, image);
        }
        message.setData(data);
        try {
            host.send(message);
        } catch (RemoteException e) {
            Log.w(TAG, "The host is gone: message " + what + " lost", e);
        }
    }
}
