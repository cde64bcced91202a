package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

import java.text.MessageFormat;

/**
 * Fragment to handle the password dialog for connecting with a camera AP.
 */
public class DialogPasswordFragment extends DialogFragment {
    /**
     * Log Tag
     */
    private static final String TAG = DialogPasswordFragment.class.getSimpleName();

    /**
     * Key to get argument under {@code this.getArguments()}
     */
    public static final String BUNDLE_WIFI_SSID = "wifissid";

    /**
     * Key to get argument under {@code this.getArguments()}
     */
    public static final String EXTRA_WRONG_PASSWORD = "wrong_pass";

    /**
     * Initializes a dialog instance with its arguments.
     *
     * @param wifiSsid the SSID of the camera access point
     * @param wrongPassword indicate if the password used for connecting was wrong
     * @return Password dialog fragment with initialized instance with {@code wifiSsid} as argument
     */
    public static DialogPasswordFragment newInstance(String wifiSsid, boolean wrongPassword) {
        // Arguments go in a Bundle so they are restored when the fragment is recreated.
        DialogPasswordFragment fragment = new DialogPasswordFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_WIFI_SSID, wifiSsid);
        args.putBoolean(EXTRA_WRONG_PASSWORD, wrongPassword);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Callers must pass a non-null SSID, because it is split below without a check.
        final String wifiSsid = getArguments().getString(BUNDLE_WIFI_SSID, null);
        boolean wrongPass = getArguments().getBoolean(EXTRA_WRONG_PASSWORD);
        Resources res = context.getResources();
        // The title resource is a MessageFormat pattern that gets one argument. Single quotes in
        // it act as escapes.
        MessageFormat messageFormat = new MessageFormat(
                res.getString(R.string.ACE_DIALOG_TITLE_CONNECT_TO_CAMERA));
        // Extract action camera SSID
        String[] actionCameraSsid = wifiSsid.split(":");
        String titleAlert;
        // Uses the second colon-separated field with double quotes removed. For example,
        // ab:"cd":ef gives cd. Without a colon the whole SSID is used.
        if (actionCameraSsid.length > 1 && actionCameraSsid[1] != null) {
            titleAlert = messageFormat.format(new String[] {
                    actionCameraSsid[1].replaceAll("\"", "")
            });
        } else {
            titleAlert = messageFormat.format(new String[] {
                    wifiSsid
            });
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        // Inflated without a parent, so the layout's root params are not applied.
        final View content =
                LayoutInflater.from(getActivity()).inflate(R.layout.camera_password_dialog, null);
        final EditText etInputPassword = (EditText) content.findViewById(R.id.et_password);
        TextView tvWrongPass = (TextView) content.findViewById(R.id.tv_wrong_password);
        // Tints the input background white. SRC_ATOP keeps the drawable's own shape.
        etInputPassword.getBackground().setColorFilter(
                getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        // INVISIBLE keeps the warning's space, so the field does not shift.
        tvWrongPass.setVisibility(wrongPass ? View.VISIBLE : View.INVISIBLE);

        builder.customView(content, true);
        builder.title(titleAlert);
        builder.positiveText(android.R.string.ok);
        builder.negativeText(android.R.string.cancel);
        builder.positiveColorRes(R.color.color_accent);
        builder.negativeColorRes(android.R.color.white);
        builder.widgetColor(getResources().getColor(android.R.color.white));
        // Presses are reported only if the hosting activity implements OnClickDialogListener.
        // Otherwise nothing is forwarded.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // The field is read at click time, so an untouched field is passed on as an empty
                // string.
                String wifiPassword = etInputPassword.getText().toString();
                LogUtils.d(TAG, "[onCreateDialog] on click positive button");
                // If the fragment is detached, getActivity() is null and instanceof is false, so
                // the press is dropped.
                if (getActivity() instanceof OnClickDialogListener) {
                    OnClickDialogListener listener =
                            (OnClickDialogListener) getActivity();
                    // Passes the full SSID argument, not the shortened name shown in the title.
                    listener.onClickPositiveButton(wifiSsid, wifiPassword);
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                LogUtils.d(TAG, "[onCreateDialog] on click negative button");
                if (getActivity() instanceof OnClickDialogListener) {
                    OnClickDialogListener listener = (OnClickDialogListener) getActivity();
                    listener.onClickNegativeButton();
                }
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
            }
        });
        return builder.build();
    }

    /**
     * Interface to implement to get callbacks from the dialog button presses.
     */
    public interface OnClickDialogListener {
        /**
         * On click positive button.
         *
         * @param wifiSsid the wifi ssid
         * @param wifiPassword the wifi password
         */
        void onClickPositiveButton(String wifiSsid, String wifiPassword);

        /**
         * On click negative button.
         */
        void onClickNegativeButton();
    }

    @Override
    public void show(android.app.FragmentManager manager, String tag) {
        // The check only covers fragments added to this manager under the same tag.
        if (manager.findFragmentByTag(tag) == null) {
            // only allow show() if not already in back stack
            super.show(manager, tag);
        }
    }
}
