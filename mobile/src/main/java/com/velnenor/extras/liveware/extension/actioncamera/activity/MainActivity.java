package com.velnenor.extras.liveware.extension.actioncamera.activity;

import android.app.Fragment;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.adapter.CameraListAdapter;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.CameraFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.DialogPasswordFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.EnableWifiDialog;
import com.velnenor.extras.liveware.extension.actioncamera.listener.ICameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.manager.WifiCameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.WifiCameraReceiver;
import com.velnenor.extras.liveware.extension.actioncamera.utils.LogUtils;
import com.velnenor.extras.liveware.extension.actioncamera.utils.Notifier;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleSsdpClient;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SingleTaskExecutor;

import java.io.IOException;
import java.util.List;

/**
 * The phone's main screen. It lists the cameras found by a Wi-Fi scan, connects the picked one
 * (a saved network, else with a typed password), finds the camera on its network and then shows
 * the {@link CameraFragment}. When the camera's Wi-Fi drops it returns to the list.
 */
public class MainActivity extends FinishableActivity implements
        WifiCameraReceiver.OnWifiReceiverListener, DialogPasswordFragment.OnClickDialogListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private static final String PASSWORD_DIALOG_TAG = DialogPasswordFragment.class.getSimpleName();

    private static final String EXTRA_CAMERA_SSID = "camera_ssid";

    /**
     * The newest instance. A new instance can be created before an older one is destroyed, so
     * only the newest one ends the running state.
     */
    private static MainActivity sRunningActivity;

    private ListView mCameraListView;

    private CameraListAdapter mCameraListAdapter;

    private WifiCameraReceiver mWifiCameraReceiver;

    private WifiCameraManager mWifiCameraManager;

    private CameraManager mCameraManager;

    private EnableWifiDialog mEnableWifiDialog;

    /**
     * Brings the result of the search back to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * SSID of the camera whose Wi-Fi is connected, in the quoted form WifiInfo gives; null when
     * none is.
     */
    private String mCameraSsid;

    /**
     * SSID a password was typed for, until that connection completes or fails.
     */
    private String mPasswordSsid;

    /**
     * True once the key handshake of the password connection has started; a disconnection after
     * it means the password was refused.
     */
    private boolean mIsHandshakeStarted;

    /**
     * True while the camera is searched on its network.
     */
    private boolean mIsDiscovering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sRunningActivity = this;
        ActionCameraApp.setActivityRunning(true);

        mWifiCameraManager = WifiCameraManager.getInstance();
        mCameraManager = CameraManager.getInstance();

        mCameraListAdapter = new CameraListAdapter(this);
        mCameraListView = (ListView) findViewById(R.id.lv_cameras);
        mCameraListView.setAdapter(mCameraListAdapter);
        mCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCameraPicked(mCameraListAdapter.getItem(position));
            }
        });

        if (savedInstanceState != null) {
            mCameraSsid = savedInstanceState.getString(EXTRA_CAMERA_SSID);
        }
        // The retained CameraFragment comes back by itself after a configuration change.
        if (getFragmentManager().findFragmentByTag(CameraFragment.TAG) != null) {
            mCameraListView.setVisibility(View.GONE);
        }

        // Registered for the whole life of the activity, so that a lost camera Wi-Fi is noticed
        // while the screen is off too.
        mWifiCameraReceiver = new WifiCameraReceiver(this);
        mWifiCameraReceiver.registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWifiCameraManager.isWifiOn()) {
            mWifiCameraReceiver.startScan();
        } else {
            if (mEnableWifiDialog == null) {
                mEnableWifiDialog = new EnableWifiDialog();
            }
            mEnableWifiDialog.show(getFragmentManager(), EnableWifiDialog.TAG);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_CAMERA_SSID, mCameraSsid);
    }

    @Override
    protected void onDestroy() {
        mWifiCameraReceiver.unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        if (sRunningActivity == this) {
            sRunningActivity = null;
            ActionCameraApp.setActivityRunning(false);
        }
        super.onDestroy();
    }

    @Override
    public void requestFinish() {
        finish();
    }

    /**
     * Lists the cameras of a scan and marks the one whose Wi-Fi is connected.
     */
    @Override
    public void onScanComplete(List<ScanResult> listScanResult) {
        mCameraListAdapter.clear();
        if (listScanResult != null) {
            for (ScanResult scanResult : listScanResult) {
                if (scanResult.SSID != null
                        && scanResult.SSID.matches(WifiCameraReceiver.ACTION_CAMERA_REGEX)) {
                    mCameraListAdapter.add(scanResult.SSID);
                }
            }
        }
        mCameraListAdapter.setConnectedSSID(mWifiCameraManager.getConnectedSSID());
    }

    /**
     * A refused password shows as the key handshake followed by a disconnection. A disconnection
     * while a camera is connected means that the camera's Wi-Fi is lost.
     */
    @Override
    public void onConnectionStateChanged(SupplicantState state) {
        if (SupplicantState.FOUR_WAY_HANDSHAKE.equals(state)) {
            mIsHandshakeStarted = mPasswordSsid != null;
        } else if (SupplicantState.DISCONNECTED.equals(state)) {
            if (mPasswordSsid != null && mIsHandshakeStarted) {
                onWrongPassword();
            } else if (mCameraSsid != null) {
                onCameraWifiLost();
            }
        }
    }

    /**
     * Once a camera's Wi-Fi is connected, the camera is searched on it.
     *
     * @param ssid the SSID in the quoted form WifiInfo gives.
     */
    @Override
    public void onConnectionCompleted(String ssid) {
        mPasswordSsid = null;
        String cameraSsid = mWifiCameraManager.removeQuotesFromSSID(ssid);
        if (cameraSsid == null || !cameraSsid.matches(WifiCameraReceiver.ACTION_CAMERA_REGEX)) {
            return;
        }
        // The connected state is sent again on other changes; a camera found or being searched
        // is kept.
        if (ssid.equals(mCameraSsid) && (mIsDiscovering
                || ActionCameraApp.getApplication().getTargetServerDevice() != null)) {
            return;
        }
        mCameraSsid = ssid;
        mCameraManager.setCameraSsid(ssid);
        mCameraListAdapter.setConnectedSSID(cameraSsid);
        discoverCamera();
    }

    @Override
    public void onClickPositiveButton(String wifiSsid, String wifiPassword) {
        mPasswordSsid = wifiSsid;
        mIsHandshakeStarted = false;
        mWifiCameraManager.connectWifi(wifiSsid, wifiPassword);
    }

    @Override
    public void onClickNegativeButton() {
        mPasswordSsid = null;
    }

    /**
     * Connects the picked camera: directly if its Wi-Fi is already connected, through its saved
     * network, else after asking for its password.
     *
     * @param ssid the SSID as listed.
     */
    private void onCameraPicked(String ssid) {
        String currentSsid = mCameraManager.getCurrentWifiSsid();
        if (currentSsid != null
                && ssid.equals(mWifiCameraManager.removeQuotesFromSSID(currentSsid))) {
            // No connection event will come for a network that is already connected.
            onConnectionCompleted(currentSsid);
        } else if (mWifiCameraManager.checkSavedWifi(ssid) != null) {
            mWifiCameraManager.connectWifi(ssid);
        } else {
            showPasswordDialog(ssid, false);
        }
    }

    private void showPasswordDialog(String ssid, boolean wrongPassword) {
        DialogPasswordFragment.newInstance(ssid, wrongPassword)
                .show(getFragmentManager(), PASSWORD_DIALOG_TAG);
    }

    private void onWrongPassword() {
        String ssid = mPasswordSsid;
        mPasswordSsid = null;
        mIsHandshakeStarted = false;
        LogUtils.d(LOG_TAG, "onWrongPassword: " + ssid);
        // The network was saved with the refused key, and a saved network is joined without
        // asking again, so it is removed first.
        mWifiCameraManager.eraseConfiguration(mWifiCameraManager.removeQuotesFromSSID(ssid));
        showPasswordDialog(ssid, true);
    }

    /**
     * Searches the camera on the connected network, off the main thread.
     */
    private void discoverCamera() {
        mIsDiscovering = true;
        SingleTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ServerDevice found = null;
                try {
                    found = SimpleSsdpClient.search(SimpleSsdpClient.SEARCH_TIMEOUT);
                } catch (IOException e) {
                    LogUtils.w(LOG_TAG, "discoverCamera: IOException: " + e.getMessage());
                }
                final ServerDevice device = found;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCameraDiscovered(device);
                    }
                });
            }
        });
    }

    private void onCameraDiscovered(ServerDevice device) {
        mIsDiscovering = false;
        if (isDestroyed()) {
            // The list was left during the search: no screen is left to close a connection.
            return;
        }
        if (device == null) {
            LogUtils.w(LOG_TAG, "onCameraDiscovered: no camera answered on " + mCameraSsid);
            ActionCameraApp.shortToast(R.string.ACE_MSG_ERROR_CONNECTION);
        } else if (mCameraSsid != null) {
            // mCameraSsid is cleared when the Wi-Fi dropped during the search.
            ActionCameraApp.getApplication().setTargetServerDevice(device);
            mCameraManager.setSimpleRemoteApi(device);
            showCameraFragment();
        }
    }

    private void showCameraFragment() {
        mCameraListView.setVisibility(View.GONE);
        // The search may end after the state was saved (screen off); the camera screen is shown
        // anyway.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new CameraFragment(), CameraFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Tells the camera listeners that the camera's Wi-Fi is lost and returns to the list.
     */
    private void onCameraWifiLost() {
        LogUtils.d(LOG_TAG, "onCameraWifiLost: " + mCameraSsid);
        mCameraSsid = null;
        new Notifier(mCameraManager.getCameraManagerListener()) {
            @Override
            public void onNotify(Object cameraManagerListener) {
                if (cameraManagerListener != null) {
                    ((ICameraManagerListener) cameraManagerListener).onCameraWifiDisconnected();
                }
            }
        };

        Fragment cameraFragment = getFragmentManager().findFragmentByTag(CameraFragment.TAG);
        if (cameraFragment != null) {
            // Removing the camera screen closes the camera connection.
            getFragmentManager().beginTransaction().remove(cameraFragment)
                    .commitAllowingStateLoss();
        }
        mCameraListView.setVisibility(View.VISIBLE);
        mCameraListAdapter.setConnectedSSID(null);
        mWifiCameraReceiver.startScan();
    }
}
