/* Stand-in for the permission-dialog library (not served by any registry): the kinds of
 * permission dialog. */
package com.velnenor.permissiondialog.dialog;

/** The permission dialogs. */
public final class PermissionDialog {

    private PermissionDialog() {
    }

    /** The kind of dialog. */
    public enum Type {
        /** Lists the denied permissions and offers to continue to the app's settings. */
        CONTINUE
    }
}
