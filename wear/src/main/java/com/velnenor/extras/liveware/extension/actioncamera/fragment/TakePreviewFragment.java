/*
 * Displays a captured photo whose encoded bytes arrive in an extra of the hosting intent. It
 * dismisses itself either when the background is tapped or two seconds after setup. Every
 * dismissal goes through dismissAndFinish, which sends the dismiss message, clears mIsActive and
 * finishes. Because the flag is cleared, a tap followed by the pending timer sends only one
 * dismissal. The flag is raised in onResume and lowered in onDestroy, and ambient mode hides the
 * whole preview layer.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

public class TakePreviewFragment extends FragmentBase {

    private static final long AUTO_DISMISS_TIME = 2000L;

    private FrameLayout mBackground;

    /**
     * True from onResume until the first dismissal or onDestroy. It gates both the tap dismissal
     * and the timed dismissal.
     */
    private boolean mIsActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ActionCameraApp.LayoutResource.CONFIRMATION_PREVIEW.getLayoutId(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBackground = (FrameLayout) findViewById(R.id.preview_background);
        getActivity().setResult(Activity.RESULT_CANCELED);

        ImageView photoPreview = (ImageView) findViewById(R.id.photo_preview);
        // The extra must be present, because its length is read directly for decoding.
        byte[] preview = getIntent().getByteArrayExtra("preview/display/");
        Drawable image = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(preview, 0,
                preview.length));
        photoPreview.setImageDrawable(image);

        mBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsActive) {
                    dismissAndFinish();
                }
            }
        });
        // Fires AUTO_DISMISS_TIME after setup. If the fragment has not resumed yet or was already
        // dismissed, it does nothing and is not rescheduled.
        mBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsActive) { // Check for the click event
                    dismissAndFinish();
                }
            }
        }, AUTO_DISMISS_TIME);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
    }

    @Override
    public String onDisconneting() {
        dismissAndFinish();
        return "preview/dismiss";
    }

    private void dismissAndFinish() {
        sendMessage("preview/dismiss");
        mIsActive = false;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsActive = false;
    }

    @Override
    public void onEnterAmbient() {
        mBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onExitAmbient() {
        mBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAmbientUpdate() {
        // Ignore
    }
}
