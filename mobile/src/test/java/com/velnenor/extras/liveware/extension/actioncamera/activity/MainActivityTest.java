/*
 * Robolectric tests of the camera-list activity. Each test first prepares the phone's Wi-Fi
 * through PhoneHost. Then launch() builds the activity, runs the queued work and lays the list out
 * at 360x640 so its rows exist as child views. The first test reads back each row's title and
 * visible subtitle. The second clicks a row, fills in the password dialog found by its fragment
 * tag, and feeds supplicant states until the dialog comes back.
 */
package com.velnenor.extras.liveware.extension.actioncamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.wifi.SupplicantState;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.extras.liveware.extension.actioncamera.PhoneHost;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.DialogPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A Wi-Fi name in the DIRECT-...:model form; in the first test the home network and printer
     * scanned beside it get no row.
     */
    private static final String CAMERA = "DIRECT-a1B2:HDR-AC1";

    private static ListView launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup left on the looper before the list is read.
        PhoneHost.idle();
        ListView list = activity.findViewById(R.id.lv_cameras);
        // A ListView creates no child rows until it is measured and laid out, so getChildCount
        // would be 0 without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        return list;
    }

    @Test
    public void scanListsOnlyCamerasAndMarksTheConnectedOne() {
        PhoneHost.start();
        PhoneHost.scan("HomeNetwork", "DIRECT-x9:Printer", CAMERA, "DIRECT-c3:ILCE-6000");
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        // Only the ILCE network is reported as connected, so only its row should show the
        // subtitle.
        shadowOf(info).setSSID("DIRECT-c3:ILCE-6000");
        shadowOf(PhoneHost.wifi()).setConnectionInfo(info);
        PhoneHost.connected();

        ListView list = launch();

        List<String> rows = new ArrayList<>();
        // Builds "title / subtitle" for each row and appends the subtitle only when it is visible;
        // the expected result is CAMERA alone, then "DIRECT-c3:ILCE-6000 / Connected".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subtitle = list.getChildAt(i).findViewById(R.id.tv_subtitle);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()
                    + (subtitle.getVisibility() == View.VISIBLE ? " / " + subtitle.getText() : ""));
        }
        assertEquals(List.of(CAMERA, "DIRECT-c3:ILCE-6000 / Connected"), rows);
    }

    @Test
    public void wrongPasswordShowsTheDialogAgainWithItsWarning() {
        PhoneHost.start();
        PhoneHost.scan(CAMERA);
        ListView list = launch();
        MainActivity activity = (MainActivity) list.getContext();

        // Clicking the only camera row opens the password dialog, with its warning still hidden.
        shadowOf(list).performItemClick(0);
        PhoneHost.idle();
        Dialog dialog = passwordDialog(activity);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_wrong_password).getVisibility());
        ((EditText) dialog.findViewById(R.id.et_password)).setText("wrong");
        PhoneHost.click(dialog, android.R.string.ok);
        // Confirming a password adds exactly one configured network.
        assertEquals(1, PhoneHost.wifi().getConfiguredNetworks().size());

        // A handshake followed by a disconnection is read as a wrong password: a new dialog shows
        // the warning, and the network added above is gone.
        PhoneHost.supplicant(SupplicantState.FOUR_WAY_HANDSHAKE);
        PhoneHost.supplicant(SupplicantState.DISCONNECTED);

        Dialog again = passwordDialog(activity);
        assertTrue(again != dialog && again.isShowing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_wrong_password).getVisibility());
        assertTrue(PhoneHost.wifi().getConfiguredNetworks().isEmpty());
    }

    /**
     * Finds the fragment by the simple class name used as its tag; after the retry it yields the
     * new dialog, which the test checks is not the first.
     */
    private static Dialog passwordDialog(MainActivity activity) {
        return ((DialogPasswordFragment) activity.getFragmentManager()
                .findFragmentByTag(DialogPasswordFragment.class.getSimpleName())).getDialog();
    }
}
