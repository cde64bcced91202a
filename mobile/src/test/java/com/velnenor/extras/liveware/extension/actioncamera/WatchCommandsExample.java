package com.velnenor.extras.liveware.extension.actioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleSsdpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

import standin.camera.CameraServer;

/**
 * The watch's part of the watch link, as an example (not a test): the stand-in camera is found
 * and connected, a watch node is attached to the data layer, and the watch's commands are sent
 * one by one; what the phone sends back is printed. Run it with
 * {@code mvn -B -q verify -pl mobile -am -Dtest=WatchCommandsExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCommandsExample {
    private DataLayer.Peer mWatch;
    private int mPrinted;

    @Test
    public void run() throws Exception {
        CameraServer server = CameraServer.start(0, 0);
        System.setProperty(SimpleSsdpClient.ADDRESS_PROPERTY, server.getSsdpAddress());
        // Room on the phone for the pictures it downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        DataLayer.reset();
        mWatch = DataLayer.attachPeer(RuntimeEnvironment.getApplication(), "watch");
        CameraManager manager = CameraManager.getInstance();
        try {
            System.out.println("camera found at " + server.getDescriptionUrl());
            manager.setSimpleRemoteApi(SimpleSsdpClient.search(SimpleSsdpClient.SEARCH_TIMEOUT));
            printAnswers();
            for (String command : new String[] {"conn/query/status", "picture/takepic",
                    "timer/set/10", "resolution/set/2m", "frame/request", "action/start_rec",
                    "action/stop_rec", "preview/dismiss"}) {
                System.out.println("watch -> phone  " + command);
                mWatch.sendMessage("MESSAGE_RECEIVED_PATH", command.getBytes());
                printAnswers();
            }
            manager.closeConnection();
            printAnswers();
        } finally {
            server.stop();
        }
    }

    /** Prints what the phone sends until it has been quiet for a while. */
    private void printAnswers() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> received = mWatch.getReceivedTexts();
            for (; mPrinted < received.size(); mPrinted++) {
                String text = received.get(mPrinted).replace("\n", "");
                System.out.println("phone -> watch  " + (text.length() <= 60 ? text
                        : text.substring(0, 48) + "... (" + text.length() + " chars)"));
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
