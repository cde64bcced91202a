package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.ServerDevice;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.CameraServer;

/** What the plug-in tests and the host examples share: the camera on this machine and waiting. */
final class Hosts {

    private Hosts() {
    }

    /**
     * Starts the stand-in camera and hands it to the app as MainActivity does once the camera's
     * Wi-Fi is joined; returns when the app has set the camera up. The phone has room for pictures.
     */
    static CameraServer connect() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        CameraServer camera = CameraServer.start(0, 0);
        CameraManager manager = CameraManager.getInstance();
        manager.setSimpleRemoteApi(ServerDevice.fetch(camera.getDescriptionUrl()));
        waitFor("camera set up", () -> manager.isSetupComplete()
                && "IDLE".equals(manager.getCurrentCameraStatus())
                && camera.getCamera().getShootMode().equals(manager.getCurrentShootMode()));
        return camera;
    }

    /** Closes the app's camera connection and switches the camera off. */
    static void disconnect(CameraServer camera) throws Exception {
        CameraManager manager = CameraManager.getInstance();
        manager.closeConnection();
        waitFor("connection closed", () -> !manager.isSetupComplete());
        pass(300);
        camera.stop();
    }

    /** Runs the main looper, its clock keeping pace with this one, until done; fails after 20 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean()) {
                return;
            }
            if (now - start > 20000) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while. */
    static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    /** Writes the bitmap as a PNG under target/ and says so. */
    static void png(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote mobile/" + file.getPath());
    }
}
