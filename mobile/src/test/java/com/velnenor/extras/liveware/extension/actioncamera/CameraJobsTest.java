/*
 * Runs the phone app's MainActivity under Robolectric through whole camera jobs, checking what the
 * camera recorded and what the watch received after each tap. Each test joins the camera through
 * joinCamera, and most continue through openCamera, which waits until setup finishes and live view
 * draws. The app is driven by taps and touch events on its own views, and by the Wi-Fi and
 * connectivity state the shadows report. State outlives a single test: the SSDP address system
 * property, the static disconnect counter and the CameraManager singleton. setUp resets the first
 * two, and tearDown closes the singleton's connection before the server stops.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velnenor.extras.liveware.extension.actioncamera.PhoneHost.app;
import static com.velnenor.extras.liveware.extension.actioncamera.PhoneHost.await;
import static com.velnenor.extras.liveware.extension.actioncamera.PhoneHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.CameraFragment;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleSsdpClient;
import com.velnenor.extras.liveware.extension.actioncamera.view.PopupDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.camera.Camera;
import standin.camera.CameraServer;

/**
 * The phone app's camera jobs, each from the app's own screens against the stand-in camera
 * (started on free ports, the SSDP setting pointing at it). The test plays the host: the Wi-Fi
 * the system reports, the storage, the user's taps and the watch on the data layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.HostWifi.class)
public class CameraJobsTest {
    /**
     * The camera's network name: the scan results, the saved network and the joined connection all
     * use it, with WifiConfiguration SSIDs wrapped in double quotes.
     */
    private static final String SSID = "DIRECT-Ab12:HDR-AS300";

    /** The system's Wi-Fi service, which also counts the app's requests to leave the network. */
    @Implements(WifiManager.class)
    public static class HostWifi extends ShadowWifiManager {
        /**
         * Static, so setUp clears it for each test; volatile, so increments made on any thread are
         * seen by the await checks that read it.
         */
        static volatile int sDisconnects;

        /**
         * Replaces the platform call only to count it; returning true tells the app the request
         * succeeded.
         */
        @Implementation
        protected boolean disconnect() {
            sDisconnects++;
            return true;
        }
    }

    private CameraServer mServer;
    private Camera mCamera;
    private DataLayer.Peer mWatch;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Passed to PhoneHost.connected; a test sets it to false before openCamera to send the
     * broadcast without Wi-Fi info.
     */
    private boolean mWifiInfoInBroadcast = true;

    @Before
    public void setUp() throws Exception {
        mServer = CameraServer.start(0, 0);
        mCamera = mServer.getCamera();
        // SimpleSsdpClient.search reads this property on each search, so the app's search reaches
        // this server's SSDP port.
        System.setProperty(SimpleSsdpClient.ADDRESS_PROPERTY, mServer.getSsdpAddress());
        mWatch = PhoneHost.start();
        // Cleared here because the counter is static and would otherwise carry a previous test's
        // disconnects.
        HostWifi.sDisconnects = 0;
        PhoneHost.wifi().setWifiEnabled(true);
        // joinCamera expects the camera list to hold exactly one entry, so of these two scan
        // results only the camera's network may be listed.
        wifi().setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance(SSID, "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        // 1 GiB free on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test already destroyed the activity itself.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        final CameraManager manager = CameraManager.getInstance();
        manager.closeConnection();
        // Reads as (setup ended and the camera left rec mode) or the camera stopped answering; in
        // the second case no reply can arrive, so waiting longer would only stall the test.
        await(() -> !manager.isSetupComplete() && !mCamera.isRecMode() || !mCamera.isAnswering(), 10000);
        mServer.stop();
    }

    @Test
    public void connectRunsSetupAndShowsLiveview() throws Exception {
        // As on newer platforms, the connection broadcast carries no Wi-Fi info.
        mWifiInfoInBroadcast = false;
        openCamera(null);
        // Only membership is checked, so the order of the setup calls is free.
        List<String> calls = mCamera.getCalls();
        for (String call : new String[] {"getApplicationInfo", "startRecMode", "setCurrentTime",
                "getAvailableShootMode", "getEvent", "getSupportedSelfTimer", "getPostviewImageSize",
                "startLiveview"}) {
            assertTrue(call, calls.contains(call));
        }
        assertTrue(mCamera.isRecMode() && mCamera.getDateTime() != null);
        // Matches the camera's default timers, the same list the self timer test shows as three
        // rows.
        assertEquals(Arrays.asList(0, 2, 10), CameraManager.getInstance().getSupportedSelfTimer());
        assertTrue(watch().contains("conn/stabilizing") && watch().contains("status/idle"));
        // The frame covers the view and fills it exactly on one side.
        SimpleLiveviewSurfaceView surface = (SimpleLiveviewSurfaceView) view(R.id.surfaceview_liveview);
        // Together the next two asserts mean the frame is scaled to cover the view, cropping on
        // one axis. For example, a 640x480 frame on a 1000x600 view becomes 1000x750: width equal,
        // height larger.
        Rect frame = ReflectionHelpers.getField(surface, "mDestRect");
        assertTrue(frame.width() >= surface.getWidth() && frame.height() >= surface.getHeight());
        assertTrue(frame.width() == surface.getWidth() || frame.height() == surface.getHeight());
        // The app goes to the background and returns: the first drawer ends.
        Thread drawer = ReflectionHelpers.getField(surface, "mDrawerThread");
        surface.surfaceDestroyed(surface.getHolder());
        surface.surfaceCreated(surface.getHolder());
        drawer.join(5000);
        assertFalse(drawer.isAlive());
        // Live view stopped and started again at once goes on drawing.
        surface.stop();
        surface.start();
        // Gives the restarted drawer time to run, so a start undone by the preceding stop would
        // show as isStarted being false.
        Thread.sleep(300);
        assertTrue(surface.isStarted());
    }

    @Test
    public void takePictureDownloadsItAndShowsItOnTheWatch() throws Exception {
        // Passing a password takes the password-dialog path of joinCamera, since no saved network
        // exists for the camera.
        openCamera("secret12");
        view(R.id.bt_still_capture_small).performClick();
        assertTrue(await(() -> watch().stream().anyMatch(m -> m.startsWith("preview/display/")), 20000));
        List<String> texts = watch();
        String preview = texts.stream().filter(m -> m.startsWith("preview/display/")).findFirst().get();
        // The taking-picture message must reach the watch before the preview.
        int taking = texts.indexOf("still/taking_picture");
        assertTrue(taking >= 0 && taking < texts.indexOf(preview));
        byte[] jpeg = Base64.decode(preview.substring("preview/display/".length()), Base64.DEFAULT);
        // The payload after the prefix is Base64; a JPEG file starts with the byte 0xFF.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/ActionCamera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the image size, without decoding the pixels.
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        // The saved file must be 2304 pixels wide.
        assertEquals(2304, bounds.outWidth);
        // Exactly one picture taken and one file saved.
        assertEquals(1, mCamera.getPictureCount());
    }

    @Test
    public void recordMovieShowsRunningTimeAndStops() throws Exception {
        openCamera(null);
        View record = view(R.id.bt_movie_capture);
        record.performClick();
        View indicator = view(R.id.recording_indicator);
        assertTrue(await(() -> mCamera.isRecording() && indicator.getVisibility() == View.VISIBLE, 10000));
        // Advances the main looper's clock by two seconds, which the running time label must
        // follow to read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("REC 00:02", ((TextView) view(R.id.tv_recording_time)).getText().toString());
        assertTrue(watch().contains("movie/recording") && watch().contains("status/recording"));
        // The same button stops what it started.
        record.performClick();
        assertTrue(await(() -> watch().contains("movie/stopped"), 10000));
        assertFalse(mCamera.isRecording());
    }

    @Test
    public void selfTimerListsSupportedTimersAndSetsTenSeconds() throws Exception {
        openCamera(null);
        // Row 0 of the settings popup is the self timer.
        ListView timers = openSetting(0);
        assertEquals(Arrays.asList("No timer", "2 seconds", "10 seconds"), titles(timers));
        // The titles are light on the popup's dark grey.
        TextView title = timers.getAdapter().getView(0, null, timers).findViewById(R.id.tv_title);
        // luminance above 0.5 means the text colour is in the light half of the range.
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);
        // Row 2 is "10 seconds" in the list above.
        shadowOf(timers).performItemClick(2);
        assertTrue(await(() -> mCamera.getSelfTimer() == 10 && watch().contains("timer/set/10"), 10000));
    }

    @Test
    public void selfTimerWithoutTwoSecondsSetsTheTenSecondRow() throws Exception {
        // With two timers the list shrinks, so the row that sets ten seconds moves to index 1; the
        // rows follow the camera's list, not fixed positions.
        mCamera.setSupportedSelfTimers(0L, 10L);
        openCamera(null);
        ListView timers = openSetting(0);
        assertEquals(Arrays.asList("No timer", "10 seconds"), titles(timers));
        shadowOf(timers).performItemClick(1);
        assertTrue(await(() -> mCamera.getSelfTimer() == 10 && watch().contains("timer/set/10"), 10000));
    }

    @Test
    public void pictureSizeSetsTwoMegapixels() throws Exception {
        openCamera(null);
        // Row 1 of the settings popup is the picture size.
        ListView sizes = openSetting(1);
        assertEquals(Arrays.asList("Original", "2 MP"), titles(sizes));
        shadowOf(sizes).performItemClick(1);
        // The settings row shows the size once the camera reports it.
        assertTrue(await(() -> "2M".equals(mCamera.getPostviewImageSize())
                && watch().contains("resolution/set/2m") && "2 MP".equals(settingsRow(1)), 10000));
    }

    @Test
    public void pinchZoomsTheCameraAndTheZoomBarFollows() throws Exception {
        openCamera(null);
        View square = view(R.id.scale_view);
        assertEquals(View.VISIBLE, square.getVisibility());
        // From 350 the span grows by half: the square doubles, zoom 50.
        pinch(square, 300, 350, 525);
        assertTrue(await(() -> mCamera.getZoomPosition() >= 50 && !mCamera.isZooming(), 10000));
        // Stopped by the app (actZoom start, then stop), not at the end of the range.
        assertTrue(mCamera.getZoomPosition() < 100);
        // One actZoom call starts the zoom and one stops it.
        assertEquals(2, mCamera.getCalls().stream().filter("actZoom"::equals).count());
        View thumb = view(R.id.zoombar_indicator);
        // How far the thumb can scroll: the slider's height less the thumb's own.
        int travel = res(R.dimen.zoom_slider_height) - res(R.dimen.zoom_thumb_height);
        // The bar's own scale truncates, so it may show one step below the camera's position.
        assertTrue(await(() -> Math.abs(thumb.getScrollY() - travel * mCamera.getZoomPosition() / 100) <= 2, 5000));
        // Pinched back, and the camera screen is left while the camera zooms out: the zoom ends
        // with the connection, and the camera is told to stop.
        pinch(square, 525, 450, 300);
        assertTrue(await(() -> mCamera.isZooming(), 5000));
        mActivity.onBackPressed();
        mController.pause().stop().destroy();
        mController = null;
        // The two earlier calls plus the start and stop of the zoom-out make four.
        assertTrue(await(() -> mCamera.getCalls().stream().filter("actZoom"::equals).count() == 4, 10000));
    }

    @Test
    public void cameraSideChangesReachTheScreen() throws Exception {
        // Nothing in the app is tapped in this test; the camera's state is changed directly and
        // the screen must follow.
        openCamera(null);
        mCamera.setShootMode("still");
        assertTrue(await(() -> "still".equals(CameraManager.getInstance().getCurrentShootMode()), 10000));
        // The camera's own record button.
        mCamera.setShootMode("movie");
        mCamera.setStatus(Camera.MOVIE_RECORDING);
        View indicator = view(R.id.recording_indicator);
        View record = view(R.id.bt_movie_capture);
        // Backgrounds are compared by the drawable resource they were created from.
        assertTrue(await(() -> indicator.getVisibility() == View.VISIBLE
                && background(record) == R.drawable.anim_recording, 10000));
        mCamera.setStatus(Camera.IDLE);
        assertTrue(await(() -> indicator.getVisibility() != View.VISIBLE
                && background(record) == R.drawable.capture_video_land, 10000));
    }

    @Test
    public void lostCameraTimesOutAndClosesTheConnection() throws Exception {
        openCamera(null);
        mCamera.setAnswering(false);
        // A long wait, since each unanswered call fails only after the remote API's connect and
        // read timeouts run out.
        assertTrue(await(() -> !CameraManager.getInstance().isSetupComplete(), 45000));
        assertTrue(await(() -> watch().contains("conn/closed"), 10000));
        assertNull(ActionCameraApp.getApplication().getTargetServerDevice());
    }

    @Test
    public void droppedWifiReturnsToTheCameraList() throws Exception {
        openCamera(null);
        // Both the connectivity state and the supplicant report the loss, as the system would.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        PhoneHost.supplicant(SupplicantState.DISCONNECTED);
        assertTrue(await(() -> watch().contains("conn/closed") && cameraFragment() == null, 10000));
        // The camera list is the screen shown again.
        assertEquals(View.VISIBLE, view(R.id.lv_cameras).getVisibility());
    }

    @Test
    public void leavingTheCameraScreenClosesEverything() throws Exception {
        openCamera(null);
        view(R.id.bt_movie_capture).performClick();
        // Recording must be under way on the camera and known to the manager before the screen is
        // left.
        assertTrue(await(() -> mCamera.isRecording()
                && "MovieRecording".equals(CameraManager.getInstance().getCurrentCameraStatus()), 10000));
        mActivity.onBackPressed();
        mController.pause().stop().destroy();
        mController = null;
        // A disconnect count above zero means the app asked the system to leave the camera's
        // Wi-Fi.
        assertTrue(await(() -> HostWifi.sDisconnects > 0
                && ActionCameraApp.getApplication().getTargetServerDevice() == null, 10000));
        assertFalse(mCamera.isRecording() || mCamera.isRecMode());
        // stopMovieRec being in the call log shows the app ended the recording itself rather than
        // the camera stopping on its own.
        assertTrue(mCamera.getCalls().contains("stopMovieRec"));
    }

    @Test
    public void leavingTheListDuringTheSearchOpensNoConnection() throws Exception {
        // The network holds the search until the list is gone, then passes it to the camera.
        try (DatagramSocket network = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty(SimpleSsdpClient.ADDRESS_PROPERTY, "127.0.0.1:" + network.getLocalPort());
            // A missing search or answer then fails the test after ten seconds instead of blocking
            // it.
            network.setSoTimeout(10000);
            joinCamera(null);
            DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
            network.receive(search);
            // The list is destroyed while the app still waits for an answer.
            mController.pause().stop().destroy();
            mController = null;
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            // Forwards the search unchanged to the camera's SSDP port.
            network.send(new DatagramPacket(search.getData(), search.getLength(),
                    InetAddress.getLoopbackAddress(), mServer.getSsdpPort()));
            network.receive(answer);
            // Relays the camera's answer to the address the search came from, where the app's
            // socket still waits.
            network.send(new DatagramPacket(answer.getData(), answer.getLength(), search.getSocketAddress()));
        }
        // await returning false within three seconds means no target device was ever set.
        assertFalse(await(() -> ActionCameraApp.getApplication().getTargetServerDevice() != null, 3000));
        assertFalse(mCamera.isRecMode() || mCamera.getCalls().contains("startRecMode"));
    }

    /** Starts the app, picks the camera and joins its Wi-Fi, and waits for the camera screen. */
    private void openCamera(String password) throws Exception {
        joinCamera(password);
        final CameraManager manager = CameraManager.getInstance();
        assertTrue(await(() -> manager.isSetupComplete() && cameraFragment() != null
                && view(R.id.bt_movie_capture).getVisibility() == View.VISIBLE, 20000));
        // Live view frames of the camera's size reach the camera screen's surface.
        View surface = view(R.id.surfaceview_liveview);
        // The surface records the width of the last frame; 640 is the width of the camera's live
        // view frames.
        assertTrue(await(() -> (int) ReflectionHelpers.getField(surface, "mPreviousWidth") == 640, 5000));
    }

    /** Starts the app, picks the camera and joins its Wi-Fi (a saved network, else the password). */
    private void joinCamera(String password) throws Exception {
        // Without a password, a saved network with the quoted SSID lets the app join without
        // asking for one.
        if (password == null) {
            WifiConfiguration saved = new WifiConfiguration();
            saved.SSID = "\"" + SSID + "\"";
            PhoneHost.wifi().addNetwork(saved);
        }
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
        ListView list = (ListView) view(R.id.lv_cameras);
        // Only the camera's network is listed, not the home network.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        idle();
        if (password != null) {
            // Before the dialog no network is saved, so the one read below was added by the app.
            assertTrue(PhoneHost.wifi().getConfiguredNetworks().isEmpty());
            DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager()
                    .findFragmentByTag("DialogPasswordFragment");
            View root = dialog.getDialog().getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.et_password)).setText(password);
            // The OK button is found by its text, searched depth-first through the dialog's views.
            find(root, app().getString(android.R.string.ok)).performClick();
            idle();
            WifiConfiguration added = PhoneHost.wifi().getConfiguredNetworks().get(0);
            assertEquals("\"" + SSID + "\"", added.SSID);
            // Android keeps a WPA passphrase in double quotes, like the SSID.
            assertEquals("\"" + password + "\"", added.preSharedKey);
        }
        WifiConfiguration joined = PhoneHost.wifi().getConfiguredNetworks().get(0);
        // getLastEnabledNetwork holds the network id first, so the app must have enabled the
        // configured network.
        assertEquals(joined.networkId, (int) wifi().getLastEnabledNetwork().first);
        // The system joins the network and says so.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        wifi().setConnectionInfo(info);
        PhoneHost.connected(mWifiInfoInBroadcast);
    }

    /** Opens the settings popup and the sub-popup of a row. */
    private ListView openSetting(int row) throws Exception {
        View settings = view(R.id.ib_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // After the click, the latest popup is the settings list.
        PopupWindow main = latestPopup();
        ListView rows = (ListView) main.getContentView();
        shadowOf(rows).performItemClick(row);
        PopupWindow sub = latestPopup();
        // The row opens a second popup, so a different window must now be the latest and showing.
        assertTrue(sub != main && sub.isShowing());
        return (ListView) sub.getContentView();
    }

    private String settingsRow(int row) {
        // Opens the settings popup again, so the row's subtitle is read as currently shown.
        view(R.id.ib_settings).performClick();
        ListView rows = (ListView) latestPopup().getContentView();
        return ((PopupDialog.ListItem) rows.getAdapter().getItem(row)).getSubtitle();
    }

    private static List<String> titles(ListView rows) {
        String[] titles = new String[rows.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((PopupDialog.ListItem) rows.getAdapter().getItem(i)).getTitle();
        }
        return Arrays.asList(titles);
    }

    /**
     * Two fingers put down at a span, moved to the span where scaling begins (past the slop),
     * then to the end span, and lifted.
     */
    private static void pinch(View square, int from, int begin, int to) {
        // Every event of one gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, from));
        // 1 << 8 puts pointer index 1 in the action's pointer index bits, so the second finger
        // goes down.
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, from));
        // Only the span between the fingers changes; their centre stays at x 400.
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, begin));
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, to));
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, to));
        square.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, to));
    }

    /**
     * Builds an event with the given pointers side by side on y 300.
     */
    private static MotionEvent pinch(long down, int action, int pointers, int span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half a span left of x 400 and finger 1 half a span right; a span of
            // 350 puts them at 225 and 575, 350 apart.
            coords[i].x = 400 + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = 300;
        }
        // The remaining arguments are zero meta and button state, a precision of 1 on both axes,
        // and zero device, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    private Fragment cameraFragment() {
        return mActivity.getFragmentManager().findFragmentByTag(CameraFragment.TAG);
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    /**
     * Returns the first Button whose text equals the given string, searching children in order, or
     * null if none matches.
     */
    private static View find(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int background(View view) {
        // The resource id the background drawable was created from, as Robolectric records it.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static PopupWindow latestPopup() {
        // Robolectric keeps the last popup the app showed, so this is the most recently opened
        // one.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static int res(int dimen) {
        return app().getResources().getDimensionPixelSize(dimen);
    }

    private List<String> watch() {
        return mWatch.getReceivedTexts();
    }

    private static ShadowWifiManager wifi() {
        return shadowOf(PhoneHost.wifi());
    }
}
