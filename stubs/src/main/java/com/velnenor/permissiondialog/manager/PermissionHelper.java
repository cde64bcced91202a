/* Stand-in for the permission-dialog library (not served by any registry): checks and requests
 * runtime permissions. */
package com.velnenor.permissiondialog.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** Checks and requests the app's runtime permissions. */
public class PermissionHelper {

    private final Context mContext;

    public PermissionHelper(Context context) {
        mContext = context;
    }

    /** True where permissions are granted at run time (API 23 and above). */
    public static boolean isApi23OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isAllPermissionsGranted(String[] permissions) {
        return getDeniedPermissions(permissions).length == 0;
    }

    /** The given permissions that this app does not hold, in their order. */
    public String[] getDeniedPermissions(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * Asks the user for the permissions; the answer reaches the activity's
     * onRequestPermissionsResult with the request code. Below API 23 the permissions were
     * settled at install, so the answer is given at once.
     */
    public void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        if (isApi23OrAbove()) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = isGranted(permissions[i]) ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /** An intent to the system settings screen of the app, where permissions can be granted. */
    public Intent createSettingAppInfoViewIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
    }

    private boolean isGranted(String permission) {
        int result = isApi23OrAbove() ? mContext.checkSelfPermission(permission)
                : mContext.checkPermission(permission, Process.myPid(), Process.myUid());
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
