/* Stand-in for the permission-dialog library (not served by any registry): a permission as the
 * dialog lists it. */
package com.velnenor.permissiondialog.model;

/** A permission: its name and the label shown to the user. */
public class Permission {

    private final String mName;
    private final CharSequence mLabel;

    public Permission(String name, CharSequence label) {
        mName = name;
        mLabel = label;
    }

    /** The permission's name, for example android.permission.ACCESS_COARSE_LOCATION. */
    public String getName() {
        return mName;
    }

    public CharSequence getLabel() {
        return mLabel;
    }
}
