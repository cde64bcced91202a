/*
 * Checks the phone's handling of watch messages under Robolectric, with a CameraServer on this
 * machine. setUp resets the app through PhoneHost.start, giving a fresh "watch" peer, and
 * registers a listener whose callbacks set volatile fields the tests poll. Commands go in through
 * send, which delivers on the message path and then runs the main looper; results are read from
 * the peer's received texts, the camera's recorded calls and the CameraManager's state. tearDown
 * closes the connection, waits for the close callback and only then stops the server. Every wait
 * goes through await, which fails with "timed out" after 20 s.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velnenor.extras.liveware.extension.actioncamera.PhoneHost.app;
import static com.velnenor.extras.liveware.extension.actioncamera.PhoneHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Base64;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.PermissionActivity;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.CameraFragment;
import com.velnenor.extras.liveware.extension.actioncamera.listener.SimpleCameraManagerListener;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.CloseApplicationReceiver;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleLiveviewSlicer;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleSsdpClient;
import com.velnenor.extras.liveware.extension.actioncamera.wear.MessagingLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.camera.Camera;
import standin.camera.CameraServer;

/** The phone end of the watch link: the watch's commands reach the camera and are answered. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private CameraServer mServer;
    private Camera mCamera;
    private DataLayer.Peer mWatch;
    private CameraManager mManager;
    /**
     * The three volatile flags are set from the listener's callbacks and polled by await from the
     * test thread.
     */
    private volatile boolean mClosed;
    private volatile byte[] mFrame;
    private volatile boolean mPictureHandled;
    private final SimpleCameraManagerListener mListener = new SimpleCameraManagerListener() {
        @Override public void onCloseConnection() { mClosed = true; }
        @Override public void onFetch(SimpleLiveviewSlicer.Payload payload) { mFrame = payload.jpegData; }
        @Override public void onLastPictureHandled() { mPictureHandled = true; }
    };

    @Before
    public void setUp() throws Exception {
        // Must run before CameraManager.getInstance, since it clears the singleton; otherwise an
        // earlier test's manager would be kept.
        mWatch = PhoneHost.start();
        mManager = CameraManager.getInstance();
        mServer = CameraServer.start(0, 0);
        mCamera = mServer.getCamera();
        // Set after the server starts, because its SSDP address is only known then.
        System.setProperty(SimpleSsdpClient.ADDRESS_PROPERTY, mServer.getSsdpAddress());
        // Registered on this run's manager; tearDown removes it only after the close arrives.
        mManager.addICameraManagerListener(mListener);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared first so the wait below needs this close; the finish test already closed once
        // and left it true.
        mClosed = false;
        mManager.closeConnection();
        await(() -> mClosed);
        // Removing the listener before the callback would make the wait above time out.
        mManager.removeICameraManagerListener(mListener);
        mServer.stop();
    }

    @Test
    public void startOpensTheConnectFlowAndFinishClosesTheApplication() throws Exception {
        // The watch's start must open PermissionActivity as a new task, since it is launched from
        // outside any activity.
        send("app/start");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The camera list is open and the camera's Wi-Fi connects: the camera is found and shown.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Unlike PhoneHost.connected, only the broadcast is sent; ConnectivityManager's state is
        // left as it was.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("DIRECT-ab12:HDR-CAM");
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifi)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        // Connected means setup is complete and the watch has already been told "status/idle".
        awaitConnected();
        assertNotNull(screen.get().getFragmentManager().findFragmentByTag(CameraFragment.TAG));

        send("app/finish");
        // Finishing is checked right after send's idle, so the screen must finish during that
        // pass.
        assertTrue(screen.get().isFinishing());
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains(CloseApplicationReceiver.ACTION_CLOSE_APPLICATION));
        assertTrue(actions.contains(CameraConstants.ACTION_CLOSE_EXTENSION));
        // The system then destroys the finished screen, whose camera view closes the connection.
        screen.pause().stop().destroy();
        // The screen's destruction is what closes the connection, so "conn/closed" and the
        // stopRecMode call appear only after destroy().
        await(() -> mWatch.getReceivedTexts().contains("conn/closed"));
        assertFalse(mManager.isSetupComplete());
        assertTrue(mCamera.getCalls().contains("stopRecMode"));
    }

    @Test
    public void shutterCommandsActOnlyInTheirCameraState() throws Exception {
        // Room on external storage for the pictures the phone downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        connect();
        // Whether these ignored commands really made no camera call is proven at the end by each
        // call counting once.
        send("action/stop_rec"); // not recording: ignored
        send("action/start_rec");
        await(() -> mWatch.getReceivedTexts().containsAll(
                Arrays.asList("movie/recording", "status/recording")));
        send("picture/takepic"); // recording: ignored
        send("action/stop_rec");
        await(() -> mWatch.getReceivedTexts().contains("movie/stopped")
                && "IDLE".equals(mManager.getCurrentCameraStatus()));
        // Messages before this index are skipped, so the preview must come from the picture, not
        // from the stop's last frame.
        int before = mWatch.getReceivedTexts().size(); // the stop sent the last frame already
        send("picture/takepic");
        await(() -> {
            List<String> all = mWatch.getReceivedTexts();
            List<String> sent = all.subList(before, all.size());
            return sent.contains("still/taking_picture")
                    && sent.stream().anyMatch(m -> m.startsWith("preview/display/"));
        });
        List<String> calls = mCamera.getCalls();
        // Exactly one of each: the stop sent before recording and the picture sent during
        // recording reached the camera not at all.
        assertEquals(1, Collections.frequency(calls, "startMovieRec"));
        assertEquals(1, Collections.frequency(calls, "stopMovieRec"));
        assertEquals(1, Collections.frequency(calls, "actTakePicture"));
        assertEquals(1, mCamera.getPictureCount());
    }

    @Test
    public void settingsAreSetAndTheStatusQueryAnswersTheFullState() throws Exception {
        connect();
        send("timer/set/10");
        send("resolution/set/2m");
        // The phone confirms each setting once the camera has taken it.
        await(() -> count("timer/set/10") >= 1 && count("resolution/set/2m") >= 1
                && "2M".equals(mCamera.getPostviewImageSize()));
        assertEquals(10, mCamera.getSelfTimer());
        assertEquals("2M", mCamera.getPostviewImageSize());
        await(() -> "still".equals(mManager.getCurrentShootMode()));
        // Only messages after this index count, so the earlier confirmations cannot satisfy the
        // status answer.
        int before = mWatch.getReceivedTexts().size();
        send("conn/query/status");
        // Membership only: order and duplicates in the answer are not checked.
        List<String> expected = Arrays.asList("resolution/set/2m", "timer/set/10",
                "timer/list/[0, 2, 10]", "still", "status/idle", "mode/photo", "mode/video");
        await(() -> {
            List<String> answer = mWatch.getReceivedTexts();
            return answer.subList(before, answer.size()).containsAll(expected);
        });
    }

    @Test
    public void frameRequestSendsTheLatestFrameAndDismissTellsTheListeners() throws Exception {
        connect();
        // A live-view frame must have arrived first, or the phone has no latest frame to send.
        await(() -> mFrame != null);
        send("frame/request");
        await(() -> mWatch.getReceivedTexts().stream().anyMatch(m -> m.startsWith("frame/ready/")));
        String frame = mWatch.getReceivedTexts().stream().filter(m -> m.startsWith("frame/ready/"))
                .findFirst().get();
        // The text after the "frame/ready/" prefix is Base64 of a JPEG, decoded and measured at
        // 640 pixels wide.
        byte[] jpeg = Base64.decode(frame.substring("frame/ready/".length()), Base64.DEFAULT);
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
        assertFalse(mPictureHandled);
        send("preview/dismiss");
        // The handled callback must fire within send's single idle pass, with no waiting.
        assertTrue(mPictureHandled);
    }

    @Test
    public void messagesWaitForTheClientAndNeedANode() throws Exception {
        // The app's layer stays connected from earlier tests and has no disconnect: a fresh one.
        Field instance = MessagingLayer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The shared layer is saved and put back in finally so later tests keep using it.
        Object shared = instance.get(null);
        // Nulling the field makes getInstance below build a new, not yet connected layer.
        instance.set(null, null);
        try {
            MessagingLayer layer = MessagingLayer.getInstance();
            layer.sendDataLayerMessage("one");
            layer.sendDataLayerMessage("two");
            layer.sendDataLayerMessage("three");
            // Nothing arrives before the main looper runs, because the layer queues messages until
            // its client is ready.
            assertTrue(mWatch.getReceivedTexts().isEmpty());
            idle();
            // After one idle all three queued messages arrive, in sending order.
            assertEquals(Arrays.asList("one", "two", "three"), mWatch.getReceivedTexts());

            DataLayer.detachPeer("watch");
            // With no node attached, "lost" is dropped; the peer attached next sees only "four".
            layer.sendDataLayerMessage("lost");
            idle();
            DataLayer.Peer watch = DataLayer.attachPeer(app(), "watch");
            layer.sendDataLayerMessage("four");
            idle();
            assertEquals(Collections.singletonList("four"), watch.getReceivedTexts());
        } finally {
            instance.set(null, shared);
        }
    }

    private void connect() throws Exception {
        // Fetches the device description straight from its URL, skipping the SSDP search.
        mManager.setSimpleRemoteApi(ServerDevice.fetch(mServer.getDescriptionUrl()));
        awaitConnected();
    }

    private void awaitConnected() throws InterruptedException {
        await(() -> mManager.isSetupComplete() && mWatch.getReceivedTexts().contains("status/idle"));
    }

    private int count(String message) {
        return Collections.frequency(mWatch.getReceivedTexts(), message);
    }

    private void send(String message) {
        mWatch.sendMessage("MESSAGE_RECEIVED_PATH", message.getBytes());
        // Idling after delivery lets the phone's handler act before the caller checks anything.
        idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", PhoneHost.await(done, 20000));
    }
}
