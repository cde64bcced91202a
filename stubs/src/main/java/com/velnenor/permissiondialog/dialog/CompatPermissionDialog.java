/* Stand-in for the permission-dialog library (not served by any registry): the permission dialog
 * as a support-library DialogFragment. */
package com.velnenor.permissiondialog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.permissiondialog.model.Permission;

/**
 * Lists the denied permissions. Continue tells the listener
 * {@link SimpleInteractionListener#onContinueToAppInfo} with their names; Cancel, or cancelling
 * the dialog, tells it {@link SimpleInteractionListener#onCancelled}. The type and permissions
 * are kept in the arguments; the listener is set again after a re-creation.
 */
public class CompatPermissionDialog extends DialogFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_NAMES = "names";
    private static final String ARG_LABELS = "labels";

    private SimpleInteractionListener mListener;

    public static CompatPermissionDialog newInstance(PermissionDialog.Type type,
            SimpleInteractionListener listener, Permission[] permissions) {
        String[] names = new String[permissions.length];
        CharSequence[] labels = new CharSequence[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].getName();
            labels[i] = permissions[i].getLabel();
        }
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.name());
        args.putStringArray(ARG_NAMES, names);
        args.putCharSequenceArray(ARG_LABELS, labels);
        CompatPermissionDialog dialog = new CompatPermissionDialog();
        dialog.setArguments(args);
        dialog.setInteractionListener(listener);
        return dialog;
    }

    public void setInteractionListener(SimpleInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] names = getArguments().getStringArray(ARG_NAMES);
        CharSequence[] labels = getArguments().getCharSequenceArray(ARG_LABELS);
        StringBuilder message = new StringBuilder();
        if (PermissionDialog.Type.CONTINUE.name().equals(getArguments().getString(ARG_TYPE))) {
            message.append("The app needs these permissions. Continue to the app's settings"
                    + " to allow them:");
        }
        for (CharSequence label : labels) {
            message.append("\n\u2022 ").append(label);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Permissions needed")
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onContinueToAppInfo(names);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancelled();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancelled();
        }
    }
}
