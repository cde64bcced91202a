/*
 * Shows a dialog with license text read from a raw resource. onCreateDialog builds a
 * MaterialDialog whose custom view holds a TextView filled from that resource, with clickable
 * links and an OK button that cancels the dialog. The fragment holds an empty argument bundle and
 * no other state, so recreating it rebuilds the same dialog.
 */
package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.velnenor.extras.liveware.extension.actioncamera.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A helper class to display OSS dialog.
 */
public class OSSDialogFragment extends DialogFragment {

    public static final String TAG = OSSDialogFragment.class.getName();

    /**
     * The framework recreates fragments through this no-argument constructor, so it has to stay
     * public and empty.
     */
    public OSSDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Static factory method to create instance of the class.
     *
     * @return dialog fragment
     */
    public static OSSDialogFragment newInstance() {
        OSSDialogFragment fragment = new OSSDialogFragment();
        // Arguments can only be set before the fragment is attached, which is why this is done
        // right after construction.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Creates OSS dialog for showing licenses.
     *
     * @return dialog
     */
    private Dialog createShowLicenseDialog() {
        // onCreateDialog runs while the fragment is attached, so the activity is available here.
        Context context = getActivity();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.dialog_title_show_license);
        builder.positiveText(android.R.string.ok);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                dialog.cancel();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.oss_license_dialog_content, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.license_text);
        // The text is empty if the resource cannot be read, so the dialog still opens, only
        // without text.
        textView.setText(getLicenseText());

        // Make links HTML clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The false argument tells the builder not to wrap the custom view in a scroll view.
        builder.customView(dialogView, false);
        return builder.build();
    }

    private String getLicenseText() {
        InputStream inputStream = null;
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            inputStream = getResources().openRawResource(R.raw.licensetext);
            // Bytes are decoded with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
                // readLine strips line terminators, so each line gets a newline back; for example,
                // a two-line file reads as "a\nb\n".
                stringBuffer.append("\n");
            }

        } catch (IOException e) {
            // On failure the lines read so far are still returned.
            Dbg.e("Failed to read license text from resource file. ", e);
        } finally {
            // Closing the reader also closes the wrapped stream; the separate close covers the
            // case where the reader was never created.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        return stringBuffer.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new dialog is built on each call, for example after a configuration change.
        return createShowLicenseDialog();
    }
}
