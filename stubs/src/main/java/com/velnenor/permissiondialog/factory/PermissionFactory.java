/* Stand-in for the permission-dialog library (not served by any registry): makes the permissions
 * the dialog lists. */
package com.velnenor.permissiondialog.factory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.permissiondialog.model.Permission;

import java.util.Locale;

/** Makes {@link Permission}s with the labels the system gives them. */
public class PermissionFactory {

    private final Context mContext;

    public PermissionFactory(Context context) {
        mContext = context;
    }

    public Permission[] makePermissionArray(String[] permissions) {
        Permission[] result = new Permission[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = new Permission(permissions[i], loadLabel(permissions[i]));
        }
        return result;
    }

    /**
     * The system's label of the permission; where the system has none, its name made readable
     * ("android.permission.ACCESS_COARSE_LOCATION" gives "Access coarse location").
     */
    private CharSequence loadLabel(String permission) {
        PackageManager manager = mContext.getPackageManager();
        try {
            CharSequence label = manager.getPermissionInfo(permission, 0).loadLabel(manager);
            if (label != null && !label.toString().equals(permission)) {
                return label;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown to the system: the name is shown.
        }
        String name = permission.substring(permission.lastIndexOf('.') + 1)
                .replace('_', ' ').toLowerCase(Locale.ROOT);
        return name.isEmpty() ? permission
                : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
