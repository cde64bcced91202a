/*
 * Shows a dialog asking the user to turn WiFi on; the positive button switches WiFi on through
 * WifiManager, and cancel only dismisses. Both show overloads skip the request when this fragment
 * is already added, so repeated calls don't stack a second copy of the same instance.
 */
package com.velnenor.extras.liveware.extension.actioncamera.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velnenor.extras.liveware.extension.actioncamera.R;

/**
 * Prompts the user/wearer to enable WiFi to enable usability of certain app features.
 */
public class EnableWifiDialog extends DialogFragment {

    /**
     * The name of this class.
     */
    public static final String TAG =
            EnableWifiDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.ACE_WIFI_CONNECTION);
        builder.content(R.string.ACE_DIALOG_WIFI_ENABLE);
        builder.positiveText(R.string.ACE_ENABLE_WIFI);
        builder.negativeText(android.R.string.cancel);
        builder.positiveColorRes(R.color.color_accent);
        builder.negativeColorRes(android.R.color.white);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                WifiManager wifiManager = (WifiManager)getActivity().
                        getSystemService(Context.WIFI_SERVICE);
                // This only requests the change; the dialog does not wait for WiFi to come up.
                wifiManager.setWifiEnabled(true);
            }
        });
        return builder.build();
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, String tag) {
        // Returns 0 instead of a back stack id because no transaction is committed.
        if (isAdded()) {
            return 0;
        } else {
            return super.show(transaction, tag);
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Same guard as the transaction overload, checked on this instance rather than by tag.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }
}
