/*
 * Turns three Wi-Fi system broadcasts into callbacks on one OnWifiReceiverListener: finished
 * scans, supplicant state changes, and completed connections to a Wi-Fi network. The holder calls
 * registerReceiver, optionally startScan, and later unregisterReceiver; scan results arrive
 * asynchronously through onReceive rather than from startScan. Registration and removal both use
 * the application context, so the receiver stays active beyond any single activity until
 * unregistered. The public regex constant describes camera SSIDs starting with DIRECT- for callers
 * that filter the scan list.
 */
package com.velnenor.extras.liveware.extension.actioncamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

import java.util.List;

/**
 * Broadcast receiver that handles the scanning and connection state of Wi-Fi
 */
public class WifiCameraReceiver extends BroadcastReceiver {
    private static final String TAG = WifiManager.class.getSimpleName();

    /** Regex matching the SSID of the cameras. Need format like DIRECT-*HDR* */
    public static final String ACTION_CAMERA_REGEX = "DIRECT-.*((.*HDR.*)"
                + "|(.*ILCE.*)"
                + "|(.*FDR.*)"
                + "|(.*NEX.*)"
                + "|(.*DSC.*)).*";

    /**
     * Not final: setOnWifiReceiverListener can swap it while registered, and onReceive
     * dereferences it without a check, so it must not be null while broadcasts can arrive.
     */
    private OnWifiReceiverListener mListener;

    private WifiManager mWifiManager;

    /**
    *
    * Listener associated with the WifiCameraReceiver
    *
    */
    public interface OnWifiReceiverListener {
        public void onScanComplete(List<ScanResult> listScanResult);

        public void onConnectionStateChanged(SupplicantState state);

        public void onConnectionCompleted(String ssid);
    }

    /**
     * Create a instance of WifiCameraReceiver
     *
     * @param listener instance of listener
     */
    public WifiCameraReceiver(OnWifiReceiverListener listener) {
        mListener = listener;
        mWifiManager = (WifiManager) ActionCameraApp.getAppContext()
                    .getSystemService(Context.WIFI_SERVICE);
    }

    public void setOnWifiReceiverListener(OnWifiReceiverListener listener) {
        mListener = listener;
    }

    /**
     * Request a scan of networks
     * The information about the networks found can be
     * obtained by calling getScanResults()
     */
    public void startScan() {
        // Only requests the scan; the results are delivered later as SCAN_RESULTS_AVAILABLE_ACTION
        // and handed to the listener from onReceive.
        mWifiManager.startScan();
    }

    /**
    * Bind this class into local context,becomes an WifiCameraReceiver
    */
    public void registerReceiver() {
        Context context = ActionCameraApp.getAppContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Each call adds a registration against the application context, the same context
        // unregisterReceiver uses.
        context.registerReceiver(this, intentFilter);
    }

    /**
    * Unbind this class from local context
    */
    public void unregisterReceiver() {
        Context context = ActionCameraApp.getAppContext();
        // Catching IllegalArgumentException makes unregistering harmless when the receiver was
        // never registered or was already removed.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LogUtils.d(TAG, "[unregisterReceiver] receiver not registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TAG, "[onReceive] Start onReceive");
        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            LogUtils.d(TAG, "[onReceive] SCAN_RESULTS_AVAILABLE_ACTION");
            mListener.onScanComplete(mWifiManager.getScanResults());
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            LogUtils.d(TAG, "[onReceive] NETWORK_STATE_CHANGED_ACTION");
            // Network state broadcasts fire for every transition; only a Wi-Fi network reaching
            // CONNECTED is reported, and other states are ignored here.
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = networkInfo.getState();
            if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        && (NetworkInfo.State.CONNECTED.equals(state))) {
                LogUtils.d(TAG, "[onReceive] CONNECTED");
                WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(
                    WifiManager.EXTRA_WIFI_INFO);
                // Newer platforms leave the extra out; the manager then has the connection info.
                if (wifiInfo == null) {
                    wifiInfo = mWifiManager.getConnectionInfo();
                }
                // WifiInfo.getSSID can return the name wrapped in double quotes, so listeners
                // comparing names may need to strip them.
                mListener.onConnectionCompleted(wifiInfo.getSSID());
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // Passed through without a null check, so the listener must cope with whatever state
            // the extra holds.
            SupplicantState state = (SupplicantState) intent.getParcelableExtra(
                    WifiManager.EXTRA_NEW_STATE);
            mListener.onConnectionStateChanged(state);
        }
    }
}
