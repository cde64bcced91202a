/*
 * Shows a title, a message and a spinning progress bar. Its only logic switches between an ambient
 * look (black background, hidden spinner, white aliased text) and an interactive one (white
 * background, visible spinner, gray anti-aliased text).
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;

/**
 * Fragment used while the permission to use the extension is pending
 */
public class PendingPermissionFragment extends FragmentBase {

    private TextView mTitleText;

    private TextView mMessageText;

    private ProgressBar mProgressBar;

    /**
     * Plain factory with no arguments, equal to calling the constructor.
     */
    public static Fragment getNewInstance() {
        return new PendingPermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the inflater does not apply the layout root's layout_
        // attributes.
        final View root = inflater.inflate(ActionCameraApp.LayoutResource.PENDING_PERMISSION.getLayoutId(), null);
        mTitleText = (TextView) root.findViewById(R.id.tv_actioncamera_title);
        mMessageText = (TextView) root.findViewById(R.id.tv_pending_permission_msg);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progressbar);
        return root;
    }

    private void updateTextViews(boolean isInAmbientMode) {
        //update all text views
        TextView[] textViews = new TextView[]{ mTitleText, mMessageText };

        // Requires onCreateView to have run, since both text views are null before it.
        for (TextView iTextView : textViews) {
            iTextView.getPaint().setAntiAlias(!isInAmbientMode);
            iTextView.setTextColor(isInAmbientMode ? Color.WHITE
                                                   : getResources().getColor(R.color.gray));
        }
    }

    @Override
    public void onEnterAmbient() {
        final View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
        }
        // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not shift
        // between modes.
        mProgressBar.setVisibility(View.INVISIBLE);
        updateTextViews(true);
    }

    @Override
    public void onExitAmbient() {
        final View view = getView();
        if (view != null) {
            view.setBackgroundColor(Color.WHITE);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        updateTextViews(false);
    }

    @Override
    public void onAmbientUpdate() {}
}
