package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

public final class UIUtils {

    public static final int DEFAULT_BACKGROUND_ANIM_TIME = 100;

    private UIUtils() {
    }

    /**
     * Returns the corresponding number of pixels to the given size
     * in dips for the current display.
     *
     * @param dipSize the size in dips
     * @return the size in pixels
     */
    public static int dipToPixels(float dipSize) {
        Resources resources = ActionCameraApp.getAppContext().getResources();
        // The cast truncates toward zero. For example, 3 dip at density 1.5 gives 4.5, which
        // becomes 4 px.
        return (int)(dipSize * resources.getDisplayMetrics().density);
    }

    /**
     * Recycles the bitmaps of the given views and removes the drawable reference.
     *
     * @param views the ImageViews whose bitmap references that are to be recycled
     */
    public static void recycleBitmaps(ImageView... views) {
        for (ImageView view : views) {
            if (view != null) {
                // This cast throws ClassCastException if the view holds any drawable that is not a
                // BitmapDrawable.
                BitmapDrawable drawable = (BitmapDrawable)view.getDrawable();
                if (drawable != null) {
                    Bitmap bmp = drawable.getBitmap();
                    // The drawable is detached before recycling, so the view never draws a
                    // recycled bitmap.
                    view.setImageDrawable(null);
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
        }
    }

    /**
     * Sets the visibility of the given views to VISIBLE
     *
     * @param views the Views that are to be made visible
     */
    public static void setVisible(View... views) {
        // A null element throws NullPointerException, as in setGone and setInvisible.
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the visibility of the given views to GONE
     *
     * @param views the Views that are to be made gone
     */
    public static void setGone(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the visibility of the given views to INVISIBLE
     *
     * @param views the Views that are to be made invisible
     */
    public static void setInvisible(View... views) {
        for (View view : views) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fade in the given views or fade them out
     *
     * @param fadeIn if true fade in, otherwise fade them out
     * @param views the views that are to be faded
     */
    public static void fadeViews(boolean fadeIn, View... views) {
        for (final View currView : views) {
            if (fadeIn) {
                currView.animate()
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                // The view is made visible when the fade starts. Alpha is not
                                // reset to 0 first, so a view already at alpha 1 shows at once.
                                currView.setVisibility(View.VISIBLE);
                            }
                        }).alpha(1.0f);
            } else {
                currView.animate()
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The view is hidden only when the fade ends normally. A cancelled
                                // animation leaves it VISIBLE at partial alpha.
                                currView.setVisibility(View.GONE);
                            }
                        }).alpha(0.0f);
            }
        }
    }

    /**
     * Fades the background of the given view and creates an animation for it.
     *
     * @param view the view that is to be faded
     * @param fadeIn if true the background fades in, otherwise it fades out
     * @param animTime the time it takes for the animation to finish
     */
    public static void fadeViewBackground(View view, boolean fadeIn, long animTime) {
        if (view != null) {
            Drawable background =
                    view.getResources().getDrawable(R.drawable.menu_selected);
            view.setBackground(background);

            ObjectAnimator animator;
            if (fadeIn) {
                // 0 to 255 is the full Drawable alpha range.
                animator = ObjectAnimator.ofPropertyValuesHolder(background,
                        PropertyValuesHolder.ofInt("alpha", 0, 255));
                animator.setTarget(background);
            } else {
                animator = ObjectAnimator.ofPropertyValuesHolder(background,
                        PropertyValuesHolder.ofInt("alpha", 255, 0));
                animator.setTarget(background);
            }

            // animTime is in milliseconds. DEFAULT_BACKGROUND_ANIM_TIME gives a 100 ms fade.
            animator.setDuration(animTime);
            animator.start();
        }
    }

}
