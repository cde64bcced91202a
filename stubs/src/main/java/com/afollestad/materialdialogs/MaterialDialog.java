/* Stand-in for the material-dialogs library (not served by any registry): a dialog built from a
 * title, a text or a view of the caller's, and up to two buttons. */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A {@link Dialog} made by a {@link Builder}: a title, then a text or the caller's view, then the
 * negative and positive buttons. A button tells the {@link ButtonCallback} and then dismisses the
 * dialog.
 */
public class MaterialDialog extends Dialog {

    /** Told of the button pressed; override the buttons of interest. */
    public abstract static class ButtonCallback {

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }

    private MaterialDialog(Builder builder) {
        // A dark dialog: its callers pick white for the negative button and the input fields.
        super(builder.mContext, android.R.style.Theme_Material_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int padding = dp(context, 24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(context, 8));
        if (builder.mTitle != null) {
            TextView title = new TextView(context);
            title.setText(builder.mTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(0, 0, 0, dp(context, 16));
            root.addView(title);
        }
        if (builder.mContent != null) {
            TextView content = new TextView(context);
            content.setText(builder.mContent);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            root.addView(content);
        }
        if (builder.mCustomView != null) {
            if (builder.mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.mCustomView.getParent()).removeView(builder.mCustomView);
            }
            if (builder.mWidgetColorSet) {
                tintInputs(builder.mCustomView, ColorStateList.valueOf(builder.mWidgetColor));
            }
            if (builder.mWrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(builder.mCustomView);
                root.addView(scrollView);
            } else {
                root.addView(builder.mCustomView);
            }
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(android.view.Gravity.END);
        buttons.setPadding(0, dp(context, 16), 0, 0);
        addButton(buttons, builder.mNegativeText, builder.mNegativeColor, builder.mCallback, false);
        addButton(buttons, builder.mPositiveText, builder.mPositiveColor, builder.mCallback, true);
        if (buttons.getChildCount() > 0) {
            root.addView(buttons);
        }
        setContentView(root);
    }

    private void addButton(LinearLayout bar, CharSequence text, Integer color,
            final ButtonCallback callback, final boolean positive) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext());
        button.setText(text);
        button.setBackground(null);
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    if (positive) {
                        callback.onPositive(MaterialDialog.this);
                    } else {
                        callback.onNegative(MaterialDialog.this);
                    }
                }
                dismiss();
            }
        });
        bar.addView(button);
    }

    /** Tints the text fields inside the view with the widget colour. */
    private static void tintInputs(View view, ColorStateList tint) {
        if (view instanceof EditText) {
            view.setBackgroundTintList(tint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintInputs(group.getChildAt(i), tint);
            }
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Collects what the dialog shows; {@link #build()} makes it. */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private Integer mPositiveColor;
        private Integer mNegativeColor;
        private int mWidgetColor;
        private boolean mWidgetColorSet;
        private View mCustomView;
        private boolean mWrapInScrollView;
        private ButtonCallback mCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(int contentRes) {
            mContent = mContext.getText(contentRes);
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositiveText = mContext.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegativeText = mContext.getText(textRes);
            return this;
        }

        /** The positive button's text colour, from a colour resource. */
        public Builder positiveColorRes(int colorRes) {
            mPositiveColor = mContext.getResources().getColor(colorRes, mContext.getTheme());
            return this;
        }

        /** The negative button's text colour, from a colour resource. */
        public Builder negativeColorRes(int colorRes) {
            mNegativeColor = mContext.getResources().getColor(colorRes, mContext.getTheme());
            return this;
        }

        /** The colour (an ARGB value) of the text fields in the custom view. */
        public Builder widgetColor(int color) {
            mWidgetColor = color;
            mWidgetColorSet = true;
            return this;
        }

        /**
         * The view shown below the title, in place of a text.
         *
         * @param wrapInScrollView true to let a tall view scroll
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            mCustomView = view;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
