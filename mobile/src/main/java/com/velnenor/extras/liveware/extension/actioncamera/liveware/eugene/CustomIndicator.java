package com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

/**
 * Row of ImageViews, one per item. The selected item uses the selected resource and the accent
 * tint. Each child's view id equals its position.
 */
public class CustomIndicator extends LinearLayout {

    /** Accent color light. */
    private static final String SOMC_THEME_COLOR_LIGHT = "somc_theme_accent_color_light";

    /** Semc accent color. */
    private static final String SEMC_THEME_COLOR = "semc_theme_accent_color";

    /** Color default type. */
    private static final String DEF_TYPE_COLOR = "color";

    /** Package that holds the theme accent colors. */
    private static final String DEF_PACKAGE = "com.sonyericsson.uxp";

    /**
     * Equal weights spread the items evenly across the row.
     */
    private static final float DEFAULT_WEIGHT = 1.0f;

    /** The index of the current selected position. */
    private volatile int mSelectedIndex = 0;

    /** The resource ID of the image that represents the "selected" state. */
    private int mResourceSelected = 0;

    /** The resource ID of the image that represents the "not selected" state. */
    private int mResourceNotSelected = 0;

    /** The number of items to be drawn on the indicator. */
    private int mNumberOfItems = 0;

    /** Notifies when index in the position has changed. */
    private ICustomIndicatorListener mCustomIndicatorListener;

    /** Whether or not this view is touch aware. */
    private boolean mEnableTouch = true;

    /** Whether or not this view should use the accent color from settings. */
    private boolean mUseAccentColor = false;

    /** Listens to any click change on the view. */
    private final OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The view id is the child index set in generateIndicator, so it can serve directly as
            // the new position.
            updateViews(v.getId());
        }

    };

    /**
     * Listener that notifies any changes in the indicators selected index.
     */
    public interface ICustomIndicatorListener {
        /**
         * Triggered when the selected index has changed.
         * @param old the old position index
         * @param current the current position index
         */
        void onIndexChanged(int old, int current);
    }

    /**
     * Constructor for indicator.
     * @param context The context in which it belongs.
     * @param attrs The attributes XML sets for this view.
     */
    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // capture the typed array
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomIndicator, 0, 0);

        try {
            mNumberOfItems = a.getInt(R.styleable.CustomIndicator_indicatorItemCount, mNumberOfItems);
            mResourceSelected =
                    a.getResourceId(R.styleable.CustomIndicator_indicatorImageSelected, mResourceSelected);
            mResourceNotSelected =
                    a.getResourceId(R.styleable.CustomIndicator_indicatorImageUnselected,
                            mResourceNotSelected);
            mEnableTouch = a.getBoolean(R.styleable.CustomIndicator_indicatorTouchEnabled, mEnableTouch);
            // Unlike the field initializer, this defaults to true when the attribute is absent.
            mUseAccentColor = a.getBoolean(R.styleable.CustomIndicator_indicatorUseAccentColor, true);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        // load for the first time
        generateIndicator();
    }

    /**
     * Retrieves the correct color.
     * @return the Sony accent color.
     */
    @SuppressWarnings("deprecation")
    public static int getAccentColor() {
        // holo_blue_light is the result if neither lookup below succeeds.
        int color = ActionCameraApp.getAppContext().getResources()
                .getColor(android.R.color.holo_blue_light);
        Resources resources = null;

        Context context = ActionCameraApp.getAppContext();

                // From Lollipop on, colorAccent is resolved from the DeviceDefault light theme.
                // Older versions look the color up by name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Resources.Theme theme = context.getResources().newTheme();
                    theme.applyStyle(android.R.style.Theme_DeviceDefault_Light, false);

                    TypedValue typedValue = new TypedValue();
                    theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);

                    color = typedValue.data;
                } else {
                    try {
                        resources = context.getResources();
                        // getIdentifier returns 0 for an unknown name, and getColor(0) throws
                        // NotFoundException, which leads to the next name.
                        int colorResId =
                                resources.getIdentifier(SOMC_THEME_COLOR_LIGHT, DEF_TYPE_COLOR,
                                        DEF_PACKAGE);
                        color = resources.getColor(colorResId);
                    } catch (Resources.NotFoundException nfe) {
                        try {
                            resources = context.getResources();
                            int colorResId =
                                    resources.getIdentifier(SEMC_THEME_COLOR, DEF_TYPE_COLOR,
                                            DEF_PACKAGE);
                            color = resources.getColor(colorResId);
                        } catch (Resources.NotFoundException nfesemc) {
                        }
                    }
                }

        return color;
    }

    /**
     * Updates the view with the correct resource at both the old and the new index.
     * @param id the index of the newly selected item
     */
    private void updateViews(final int id) {
        int oldIndex = mSelectedIndex;
        // getChildAt returns null for an index with no child, hence the null checks on both the
        // old and new views.
        ImageView iv = (ImageView) getChildAt(mSelectedIndex);

        if (iv != null) {
            iv.setImageResource(mResourceNotSelected);
            if (mUseAccentColor) {
                // With the accent enabled, unselected items are tinted black.
                iv.setColorFilter(Color.BLACK);
            }
        }

        mSelectedIndex = id;

        iv = (ImageView) getChildAt(mSelectedIndex);
        if (iv != null) {
            iv.setImageResource(mResourceSelected);
            if (mUseAccentColor) {
                iv.setColorFilter(getAccentColor());
            }
        }

        // The listener is called even when the new index equals the old one.
        if (mCustomIndicatorListener != null) {
            mCustomIndicatorListener.onIndexChanged(oldIndex, mSelectedIndex);
        }
    }

    /** Generates the indicator by adding the items to this linear layout. */
    public void generateIndicator() {
        // All children are rebuilt. Changes from setNumberOfItems, setResources or setTouchEnabled
        // take effect only after this runs.
        removeAllViews();

        if (mNumberOfItems > 0) {
            for (int i = 0; i < mNumberOfItems; i++) {

                int resToUse;
                if (mSelectedIndex == i) {
                    resToUse = mResourceSelected;
                } else {
                    resToUse = mResourceNotSelected;
                }

                ImageView iv = new ImageView(getContext());

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT, DEFAULT_WEIGHT);

                iv.setLayoutParams(params);
                iv.setImageResource(resToUse);
                iv.setId(i);

                // The selected item is tinted only with the accent enabled, as in updateViews.
                if (mSelectedIndex == i && mUseAccentColor) {
                    iv.setColorFilter(getAccentColor());
                }
                if (mEnableTouch) {
                    iv.setOnClickListener(mClickListener);
                }

                this.addView(iv);
            }
        }
    }

    /**
     * Retrieves the selected position.
     * @return the selected position
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** @param cil the listener. */
    public void setCustomIndicatorListener(ICustomIndicatorListener cil) {
        mCustomIndicatorListener = cil;
    }

    /**
     * Retrieves the number of items that is drawn on screen.
     * @return the number of items
     */
    public int getNumberOfItems() {
        return mNumberOfItems;
    }

    /**
     * Sets the number of items to be drawn on screen.
     * @param numberOfItems number of items
     */
    public void setNumberOfItems(int numberOfItems) {
        // Zero or negative counts are ignored and the previous count is kept. This does not
        // rebuild the views.
        if (numberOfItems > 0) {
            mNumberOfItems = numberOfItems;
        }
    }

    /**
     * Checks if touch is enabled for this indicator.
     * @return true if touch is enabled either false
     */
    public boolean isTouchEnabled() {
        return mEnableTouch;
    }

    /**
     * Sets the touch enabled flag.
     * @param enableTouch true if enabled either false
     */
    public void setTouchEnabled(boolean enableTouch) {
        this.mEnableTouch = enableTouch;
    }

    /**
     * Sets the usage of the accent color.
     * @param flag the new flag for using the accent color.
     */
    public void setUseAccentColor(boolean flag) {
        mUseAccentColor = flag;
    }

    /**
     * Checks if it is using accent or default colors.
     * @return true if its using accent color.
     */
    public boolean isUsingAccentColor() {
        return mUseAccentColor;
    }

    /**
     * Sets the resource ids for the indicator.
     * @param selectedResId the selected resource id
     * @param notSeletedResId the not selected resource id
     */
    public void setResources(int selectedResId, int notSeletedResId) {
        mResourceSelected = selectedResId;
        mResourceNotSelected = notSeletedResId;
    }

    /**
     * Sets the index of the indicator at runtime.
     * @param index the index to be set
     */
    public void setIndex(final int index) {
        // Valid indices are 0 to count minus 1. With 4 items, for example, 0 to 3 are accepted and
        // anything else is silently ignored.
        if (index >= 0 && index <= mNumberOfItems - 1) {
            updateViews(index);
        }
    }
}
