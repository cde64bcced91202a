/*
 * Shows the application's preference screen. onCreate loads one of two preference XML resources
 * chosen from the host package named in the launching intent. The options menu adds an item that
 * opens the open-source license dialog, and all other items go to the framework.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.utils.OSSDialogFragment;

/**
 * An Activity that is used for configuring application preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    static final String ELLIS_HOSTAPP_PKG_NAME = "com.velnenor.smartconnect.hostapp.ellis";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String hostPkgName = getIntent().getStringExtra("aha_package_name");

        // A missing "aha_package_name" extra or any package other than ELLIS_HOSTAPP_PKG_NAME,
        // compared ignoring case, loads the default preferences.
        if (hostPkgName != null && hostPkgName.equalsIgnoreCase(ELLIS_HOSTAPP_PKG_NAME)) {
            addPreferencesFromResource(R.xml.preferences_ellis);
        } else {
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;

        switch (item.getItemId()) {
            case R.id.oss_license_menu:
                // Shown with the platform FragmentManager, since PreferenceActivity is not a
                // support FragmentActivity.
                OSSDialogFragment.newInstance().show(this.getFragmentManager(), "dialog");
                eventHandled = true;
                break;
            default:
                eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return true;
    }

}
