/* Stand-in for the permission-dialog library (not served by any registry): what the permission
 * dialog reports. */
package com.velnenor.permissiondialog.dialog;

/** Told of the user's answer in a permission dialog; override the answers of interest. */
public class SimpleInteractionListener {

    /** The user chose to go on to the app's settings to grant the permissions. */
    public void onContinueToAppInfo(String... permissions) {
    }

    /** The user cancelled the dialog. */
    public void onCancelled() {
    }
}
