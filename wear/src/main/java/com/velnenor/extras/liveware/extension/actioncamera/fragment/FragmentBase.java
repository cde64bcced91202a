/*
 * Base for the watch fragments. On every resume it checks whether the hosting WearableActivity is
 * in ambient mode and calls the subclass's onEnterAmbient or onExitAmbient to match. It also
 * offers activity-style helpers that forward to the fragment's view, the main looper or the
 * attached activity.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.actioncamerawearbase.connectionUtils.WearConnectionFragmentBase;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.listener.AmbientModeListener;

/**
 * Base class used to translate methods like startActivity to getActivity();
 */
public abstract class FragmentBase extends WearConnectionFragmentBase implements AmbientModeListener {

    @Override
    public void onResume() {
        super.onResume();
        // Needed because the grid adapter forwards ambient events only to resumed fragments; this
        // catches up any fragment that missed one.
        enterAmbientModeIfNeeded();
    }

    private void enterAmbientModeIfNeeded() {
        if (isAmbient()) {
            onEnterAmbient();
        } else {
            onExitAmbient();
        }
    }

    protected boolean isAmbient() {
        boolean isAmbient = false;
        final Activity activity = getActivity();
        // When the fragment is detached, or is hosted by anything but a WearableActivity, this
        // reports false, so onResume then calls onExitAmbient.
        if (activity != null && activity instanceof WearableActivity) {
            isAmbient = ((WearableActivity) activity).isAmbient();
        }
        return isAmbient;
    }

    @Override
    public void startActivity(Intent intent) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    public final View findViewById(int id) {
        // getView() is null before onCreateView and after the view is destroyed, so a call at
        // those times throws NullPointerException.
        return getView().findViewById(id);
    }

    public final void runOnUiThread(Runnable action) {
        // A new main-looper Handler is made on each call; the action is queued and runs later,
        // even when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

    public final void runOnUiThread(Runnable action, long time) {
        new Handler(Looper.getMainLooper()).postDelayed(action, time);
    }

    /**
     * Needs an attached activity, since getActivity() is null after detach.
     */
    public final void finish() {
        getActivity().finish();
    }

    public final WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    public final Intent getIntent() {
        return getActivity().getIntent();
    }
}
