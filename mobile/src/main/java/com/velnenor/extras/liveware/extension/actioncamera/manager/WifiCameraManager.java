package com.velnenor.extras.liveware.extension.actioncamera.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;

import java.util.List;

/**
 * WifiCameraManager is a singleton that manages a camera connection
 */

public final class WifiCameraManager {
    /* The name of the shared preferences */
    public static final String PREFS_NAME_WIFI_CAMERA_MANAGER = "wificameramanager";

    /* key name of last Wifi name (ssid) connected */
    private static final String PREFS_KEY_WIFI_SSID = "wifi_ssid";

    private static final String TAG = WifiCameraManager.class.getSimpleName();

    private String mLastTargetSSID;

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static WifiCameraManager sInstance = null;

    private SharedPreferences mSharedPreference;
    private WifiManager mWifiManager;

    /**
     * @return A instance of WifiCameraManager
     */
    public static WifiCameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new WifiCameraManager();
        }
        return sInstance;
    }

    private WifiCameraManager() {
        // Built from the application context, so the singleton holds no activity.
        Context context = ActionCameraApp.getAppContext();
        mSharedPreference = context.getSharedPreferences(
                PREFS_NAME_WIFI_CAMERA_MANAGER,
                Context.MODE_PRIVATE
        );

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the part of the SSID after the first ":" as the camera name
     * @param ssid
     * @return camera name
     */
    public static String getCameraNameFromSSID(String ssid) {
        // "DIRECT-x1:MyCam" gives "MyCam". With "a:b:c" only "b" is kept. A null SSID, or one with
        // no colon, gives null.
        String cameraName = null;
        if (ssid != null) {
            String[] splitName = ssid.split(":");
            if (splitName.length > 1) {
                cameraName = splitName[1].replace("\"", "").trim();
            }
        }
        return cameraName;
    }

    /**
     * Try to connect to Wifi ready connected for parameter. The connection is made in
     * the following way:
     *  1-Check if the wifiSsid param is not null
     *  2-Check if we have pre-configured the wifi networks
     *  3-If wifi network wifiSsid is already configured, enable it
     *  4-If network isn't pre-configured, try to connect to network with ssid and password
     * @param wifiSsid The SSID of Wi-Fi
     */
    public void connectWifi(String wifiSsid) {
        connectWifi(wifiSsid, null);
    }

    /**
     * @param wifiSsid The SSID of Wi-Fi
     * @param wifiPassword The pre shared key of the Wi-Fi
     */
    public void connectWifi(final String wifiSsid, final String wifiPassword) {
        LogUtils.d(TAG, "[connectWifi] Start connectWifi");
        if (wifiSsid != null) {
            // Quotes are stripped here because checkSavedWifi adds exactly one pair, matching the
            // quoted form used in saved configurations.
            String formatedWifiSsid = removeQuotesFromSSID(wifiSsid);
            WifiConfiguration wifiConfiguration = checkSavedWifi(formatedWifiSsid);
            if (wifiConfiguration != null) {
                LogUtils.d(TAG,"[connectWifi] Network is already saved");
                // true disables the other saved networks. The password is ignored in this branch,
                // and the SSID is stored quoted, unlike the new-network branch below.
                mWifiManager.enableNetwork(wifiConfiguration.networkId, true);
                saveLastWifi(wifiConfiguration.SSID);
            } else if (wifiPassword != null) {
                LogUtils.d(TAG,"[connectWifi] Network isn't saved");
                WifiConfiguration newConfiguration = new WifiConfiguration();

                // The SSID and the passphrase both go in double quotes, as WifiConfiguration
                // expects for ASCII values.
                newConfiguration.SSID = String.format("\"%s\"",formatedWifiSsid);
                newConfiguration.preSharedKey = String.format("\"%s\"",wifiPassword);

                int netId = mWifiManager.addNetwork(newConfiguration);
                mWifiManager.enableNetwork(netId , true);
                // The SSID is persisted only when reconnect reports success.
                if (mWifiManager.reconnect()) {
                    saveLastWifi(formatedWifiSsid);
                }
            }
        }
    }

    /**
     * Disconnect from the current network
     */
    public void disconnect() {
        mWifiManager.disconnect();
    }

    /**
     * Wipe from memory (Settings - Manage Wi-Fi) a network
     * @param ssid
     */
    public void eraseConfiguration(String ssid) {
        // ssid must be unquoted. The in-memory target is cleared only on an exact match.
        WifiConfiguration wifiConfig = checkSavedWifi(ssid);
        if (wifiConfig != null) {
            mWifiManager.removeNetwork(wifiConfig.networkId);
            // Persists the removal in the system's saved networks.
            mWifiManager.saveConfiguration();
            if (ssid.equals(mLastTargetSSID)) {
                mLastTargetSSID = null;
            }
        }
    }

    /**
     * Returns the last WiFi ssid connected
     * @return The ssid the last connected WiFi
     */
    public String getLastTargetSSID() {
        return mLastTargetSSID;
    }

    /**
     * This value lives in memory only; it is separate from the SSID persisted by saveLastWifi.
     */
    public void setLastTargetSSID(String ssid) {
        mLastTargetSSID = ssid;
    }

    /**
     * Check if WiFi Adapter are on
     * @return true if is on, or false if not
     */
    public boolean isWifiOn() {
        return mWifiManager.isWifiEnabled();
    }

    /**
    *
    * Check to see if we are already connected to a WIFI network
    * @return true if wifi is connected or false if not
    *
    */
    public boolean wifiIsConnected() {
        ConnectivityManager cm = (ConnectivityManager) ActionCameraApp
                .getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return ni.isConnected();
    }

    /**
     * Returns the SSID of the connected network
     * @return The connected network's ssid if exists or null
     */
    public String getConnectedSSID() {
        String ssid = null;
        if (wifiIsConnected()) {
            // Removes every quote, including any inside the name.
            ssid = mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
        }
        return ssid;
    }

    /**
     *  Returns the wifi connection already configured
     *
     * @param wifiSsid The SSID of Wi-Fi
     * @return WifiConfiguration WifiConfiguration
     */
    public WifiConfiguration checkSavedWifi(String wifiSsid) {
        // "Cam" becomes "\"Cam\"", and the first exact match is returned. A null ssid becomes
        // "\"null\"".
        String formattedWifiSsid = String.format("\"%s\"",wifiSsid);
        LogUtils.d(TAG, "[checkSavedWifi] Ssid: " + formattedWifiSsid);
        if (formattedWifiSsid != null) {
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
            // A null list is treated the same as "not saved".
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfig : configuredNetworks) {
                    if (formattedWifiSsid.equals(wifiConfig.SSID)) {
                        LogUtils.d(TAG, "[checkSavedWifi] wifi already configured");
                        return wifiConfig;
                    }
                }
            }
        }
        LogUtils.d(TAG, "[checkSavedWifi] wifi isn't configured");
        return null;
    }

    /**
     * Tries to connect to the last connected Wi-Fi, if one was saved
     */
    public void connectLastWifi() {
        LogUtils.d(TAG, "[connectLastWifi] started");
        // Reads the persisted value, which may be quoted or unquoted. connectWifi strips the
        // quotes either way.
        String wifiSsid = getLastConnectedSsid();
        if (wifiSsid != null) {
            connectWifi(wifiSsid);
        }
    }

    /**
     * Saves last Wifi network (ssid) connected in the shared preferences
     */
    public void saveLastWifi(String wifiSsid) {
        LogUtils.d(TAG, "[saveLastWifi] started");
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putString(PREFS_KEY_WIFI_SSID, wifiSsid);
        // apply writes to disk asynchronously.
        editor.apply();
    }

    public String getLastConnectedSsid() {
        return mSharedPreference.getString(PREFS_KEY_WIFI_SSID, null);
    }

    /**
     * Removes quotes from the start and end of a SSID
     * @param networkSsid
     * @return the SSID without surrounding quotes, or null
     */
    public String removeQuotesFromSSID(String networkSsid) {
        String ssid = null;
        if (networkSsid != null) {
            // Strips only one leading and one trailing quote: "\"a\"b\"" becomes "a\"b".
            ssid = networkSsid.replaceAll("^\"|\"$", "");
        }
        return ssid;
    }
}
