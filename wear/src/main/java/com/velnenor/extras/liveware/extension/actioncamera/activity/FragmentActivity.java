package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.FragmentBase;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.TakePreviewFragment;

/**
 * Hosts one fragment chosen by EXTRA_FRAGMENT. With no extra or an unknown value, only the empty
 * holder layout is shown.
 */
public class FragmentActivity extends Activity {

    /**
     * Constant defining the photo preview fragment
     */
    public static final int FRAGMENT_PHOTO_PREVIEW = 1;

    /**
     * Constant defining that no fragment is shown
     */
    private static final int FRAGMENT_NONE = 0;

    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = FragmentActivity.class.getSimpleName();

    /**
     * Extra defining the id of the fragment
     */
    public static final String EXTRA_FRAGMENT = "EXTRA_FRAGMENT";
    /**
     * Extra defining the style for this activity
     */
    public static final String EXTRA_ACTIVITY_STYLE = "EXTRA_ACTIVITY_STYLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to the window. The caller may
        // override it through EXTRA_ACTIVITY_STYLE; the default is swipe-to-dismiss.
        setTheme(getIntent().getIntExtra(EXTRA_ACTIVITY_STYLE,R.style.appStyleWithSwipeToDismiss));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        switch(getIntent().getIntExtra(EXTRA_FRAGMENT, FRAGMENT_NONE)) {
            case FRAGMENT_PHOTO_PREVIEW:
                // No back stack entry, so back leaves the activity directly.
                setFragment(new TakePreviewFragment(), false);
                break;
        }
    }

    /**
     * Replaces whatever is in the holder, using LOG_TAG as the fragment tag. When addToBackStack is
     * true the change is added to the back stack. A RuntimeException is logged and leaves the
     * holder unchanged.
     */
    private void setFragment(FragmentBase fragment , boolean addToBackStack) {
        try {
        if (fragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.activity_fragment_holder, fragment, LOG_TAG);
                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
            }
        } catch (RuntimeException e) {
           Log.e(LOG_TAG, "Could to attach frament", e);
        }
    }
}
