package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.pass;
import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.waitFor;
import static com.velnenor.smartwear.swr30.ControlService.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene.EugeneControlService;
import com.velnenor.smartwear.swr30.ControlHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.Camera;
import standin.camera.CameraServer;

/**
 * The wristband host's part (README; surefire's default names leave it out of the suite): it asks
 * the app's service for the preview image, has it create and start a control, taps, stops it, and
 * writes each image shown to target/wristband-host/. The phone has its permissions; after the first
 * tap its app screen is open and joined to the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WristbandHostExample {

    private static final String ID = "wristband-1";

    private final ControlHost mBand = new ControlHost();
    private EugeneControlService mService;
    private int mImageCount;

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActionCameraApp.getMandatoryPermissions());
        mService = Robolectric.buildService(EugeneControlService.class).create().get();
        send(ACTION_GET_PREVIEW_IMAGE, null);
        Hosts.png(mBand.getPreviewImage(ID), "wristband-host/00-preview-image");
        send(ACTION_START, "started");
        send(ACTION_TAP, "connecting");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        CameraServer server = Hosts.connect();
        Camera camera = server.getCamera();
        try {
            send(null, "idle-video");
            send(ACTION_TAP, "recording");
            send(ACTION_TAP, null);
            waitFor("recording stopped", () -> Camera.IDLE.equals(camera.getStatus()));
            send(null, "video-recorded");
            send(ACTION_TAP, null);
            System.out.println("the camera's mode dial turned to still");
            camera.setShootMode("still");
            send(null, "idle-photo");
            send(ACTION_TAP, null);
            waitFor("picture", () -> camera.getPictureCount() == 1 && Camera.IDLE.equals(camera.getStatus()));
            send(null, "picture-taken");
            send(ACTION_STOP, "stopped");
        } finally {
            mService.onDestroy();
            phone.destroy();
            Hosts.disconnect(server);
        }
    }

    /** Sends the action, if one; after a second saves the image shown under the name, if one. */
    private void send(String action, String name) throws Exception {
        if (action != null) {
            System.out.println(action);
            mService.onStartCommand(mBand.newIntent(action, ID), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (name != null) {
            pass(1000);
            Hosts.png(mBand.getImage(ID), String.format("wristband-host/%02d-%s", ++mImageCount, name));
        }
    }
}
