package com.velnenor.extras.liveware.extension.actioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.manager.WifiCameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.wear.MessagingLayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's side for the phone tests and PhoneStart: the Wi-Fi the system reports, and waits. */
public final class PhoneHost {

    private PhoneHost() {
    }

    /** A phone starting afresh: the app's singletons bound to this run's application, a watch. */
    public static DataLayer.Peer start() {
        for (Class<?> c : new Class<?>[] {CameraManager.class, WifiCameraManager.class, MessagingLayer.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // A new process has no local receivers: an earlier run's camera manager no longer answers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DataLayer.reset();
        return DataLayer.attachPeer(app(), "watch");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi on, and the access points the next scan finds. */
    public static void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            results.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        wifi().setWifiEnabled(true);
        shadowOf(wifi()).setScanResults(results);
    }

    public static void supplicant(SupplicantState state) {
        app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
        idle();
    }

    /** Marks the Wi-Fi connected to the connection info's network and tells the app, as the system does. */
    public static void connected() {
        connected(true);
    }

    /** As {@link #connected()}; newer platforms leave the Wi-Fi info out of the broadcast. */
    public static void connected(boolean withWifiInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        if (withWifiInfo) {
            intent.putExtra(WifiManager.EXTRA_WIFI_INFO, wifi().getConnectionInfo());
        }
        app().sendBroadcast(intent);
        idle();
    }

    /** Presses the dialog's button labelled with the string. */
    public static void click(Dialog dialog, int label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, app().getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
