/*
 * Shows the preview page. A tap on the button or anywhere on the screen sends one frame request
 * and marks it pending. updatePreviewImage, called with the returned image bytes, decodes them
 * only while a request is pending, then shrinks the button into a small refresh button in the
 * top-right corner over the image. resetLayout restores the original button and label and clears
 * the image, and entering ambient mode does the same and hides the image view.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.listener.OnButtonListener;

/**
 * The UI when preview is selected
 */
public class PreviewFragment extends FragmentBase implements View.OnClickListener {

    private static String TAG = PreviewFragment.class.getSimpleName();

    private TextView mTvButtonLabel;

    private ImageButton mBtnPreview;

    private ImageView mIvPreview;

    private RelativeLayout mRlAllScreen;

    /**
     * True from a sent request until a frame is handled; it is cleared only in updatePreviewImage.
     */
    private boolean mIsGetPreview;

    private OnButtonListener mListenerButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // After super.onAttach, getActivity() returns the activity passed in.
        if (getActivity() instanceof OnButtonListener) {
            mListenerButton = (OnButtonListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListenerButton = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the inflater does not apply the root's layout_ attributes.
        final View root = inflater.inflate(ActionCameraApp.LayoutResource.PREVIEW.getLayoutId(), null);
        mRlAllScreen = (RelativeLayout) root.findViewById(R.id.root_layout);
        // The whole screen shares the button's click handler, so a tap anywhere requests a frame.
        mRlAllScreen.setOnClickListener(this);
        mTvButtonLabel = (TextView) root.findViewById(R.id.activity_main_text);
        mIvPreview = (ImageView) root.findViewById(R.id.iv_preview_image);
        mBtnPreview = (ImageButton) root.findViewById(R.id.activity_main_button);
        mBtnPreview.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (!mIsGetPreview) {
            sendMessage("frame/request");
            mIsGetPreview = true;    // No new request while a preview is pending
        }
        // The host is told of every tap, whether or not a request was sent.
        if (mListenerButton != null) {
            mListenerButton.onClickButton(OnButtonListener.ButtonLayout.PREVIEW);
        }
    }

    public void updatePreviewImage(byte[] byteArray) {
        // Bytes that arrive while no request is pending are dropped.
        if (mIsGetPreview) {
            // byteArray must be non-null, since its length is read; BitmapFactory.decodeByteArray
            // returns null for bytes it cannot decode.
            Drawable drawable = new BitmapDrawable(getResources(),
                                                   BitmapFactory.decodeByteArray(byteArray, 0,
                                                                                 byteArray.length));
            // Cleared before the layout change, so the next tap, including one on the small
            // refresh button, sends a new request.
            mIsGetPreview = false;
            refreshLayout(drawable);
        }
    }

    public void resetLayout() {
        RelativeLayout.LayoutParams btnPreviewLayoutParams =
            (RelativeLayout.LayoutParams) mBtnPreview.getLayoutParams();

        // A value of 0 removes the rule, undoing the top-right anchoring that refreshLayout sets.
        btnPreviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        btnPreviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        btnPreviewLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        btnPreviewLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        btnPreviewLayoutParams.setMargins(0, 0, 0, 0);
        mBtnPreview.setLayoutParams(btnPreviewLayoutParams);

        mBtnPreview.setBackgroundResource(R.drawable.button_blue);
        mBtnPreview.setImageResource(R.drawable.icon_preview);
        mIvPreview.setImageDrawable(null);
        mTvButtonLabel.setVisibility(View.VISIBLE);
    }

    private void refreshLayout(Drawable drawable) {
        final Resources resources = getResources();
        RelativeLayout.LayoutParams btnPreviewLayoutParams =
            (RelativeLayout.LayoutParams) mBtnPreview.getLayoutParams();

        // 1 is RelativeLayout.TRUE; this anchors the button to the parent's top-right corner as a
        // 50dp square.
        btnPreviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        btnPreviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        btnPreviewLayoutParams.width = (int) resources.getDimension(R.dimen.fifty_dp);
        btnPreviewLayoutParams.height = (int) resources.getDimension(R.dimen.fifty_dp);

        int buttonMarginTop;
        int buttonMarginRight;
        if (ActionCameraApp.isRound()) {
            buttonMarginTop = (int) resources.getDimension(R.dimen.thirty_dp);
            buttonMarginRight = (int) resources.getDimension(R.dimen.thirty_dp);
        } else {
            buttonMarginTop = (int) resources.getDimension(R.dimen.ten_dp);
            buttonMarginRight = (int) resources.getDimension(R.dimen.ten_dp);
        }
        // Margins are given as left, top, right, bottom, so only the top and right gaps are set.
        btnPreviewLayoutParams.setMargins(0, buttonMarginTop, buttonMarginRight, 0);
        mBtnPreview.setLayoutParams(btnPreviewLayoutParams);

        mBtnPreview.setBackgroundResource(R.drawable.small_button_blue);
        mBtnPreview.setImageResource(R.drawable.icon_small_refresh);
        mIvPreview.setImageDrawable(drawable);
        mTvButtonLabel.setVisibility(View.GONE);
    }

    @Override
    public void onEnterAmbient() {
        // Ambient mode always returns to the reset layout, which clears the image, so
        // onExitAmbient shows an empty image area until a new frame arrives.
        resetLayout();
        mBtnPreview.getBackground().setAlpha(0);
        mIvPreview.setVisibility(View.INVISIBLE);
        mTvButtonLabel.setTextColor(Color.WHITE);
        mTvButtonLabel.getPaint().setAntiAlias(false);
    }

    @Override
    public void onExitAmbient() {
        mBtnPreview.getBackground().setAlpha(255);
        mIvPreview.setVisibility(View.VISIBLE);
        mTvButtonLabel.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        mTvButtonLabel.getPaint().setAntiAlias(true);
    }

    @Override
    public void onAmbientUpdate() {}
}
