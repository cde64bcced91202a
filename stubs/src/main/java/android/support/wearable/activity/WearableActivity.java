/* Stand-in for the watch UI library's ambient-mode activity (not served by any registry). */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that the watch may put in ambient mode once it has asked for it with
 * {@link #setAmbientEnabled()}. The system (a test or an example) enters and leaves the mode with
 * {@link #enterAmbient()} and {@link #exitAmbient()}.
 */
public class WearableActivity extends Activity {
    private boolean mAmbientEnabled;
    private boolean mAmbient;

    public final void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public final boolean isAmbient() {
        return mAmbient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    /** What the system does when the screen dims: only for an activity that enabled it. */
    public final void enterAmbient() {
        if (mAmbientEnabled && !mAmbient) {
            mAmbient = true;
            onEnterAmbient(new Bundle());
        }
    }

    /** What the system does when the screen wakes. */
    public final void exitAmbient() {
        if (mAmbient) {
            mAmbient = false;
            onExitAmbient();
        }
    }
}
