/*
 * Runs one scripted session against an ExtService built by Robolectric. send() passes each host
 * intent to onStartCommand and then drains the main looper. touch() sends a released touch and
 * lets a second pass. save() writes the host's last bitmap under a running two-digit prefix. The
 * service and the camera connection from Hosts.connect are shut down in the finally block, even
 * when a wait times out.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import static com.sonyericsson.extras.liveware.extension.util.ExtensionService.*;
import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.pass;
import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.Camera;
import standin.camera.CameraServer;

/**
 * The accessory host's part (README; surefire's default names leave it out of the suite): it
 * registers a watch with a 220x176 display, has the app register, starts the control, sends
 * touches and the back key, and writes each screen the watch shows to target/accessory-host/.
 * The phone has its permissions and, after the connect screen, joins the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessoryHostExample {

    /**
     * The registered host: it builds every intent sent and keeps the last bitmap the extension
     * drew.
     */
    private HostApplicationInfo mWatch;
    private ExtService mService;
    /**
     * Numbers saved screens in capture order: the first is 01-connect, the second 02-idle-video.
     */
    private int mScreenCount;

    @Test
    public void run() throws Exception {
        // The mandatory permissions are granted before the service exists, so its first screens
        // see them present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActionCameraApp.getMandatoryPermissions());
        // Starts from an empty registration table before the watch is added.
        RegistrationAdapter.reset();
        mWatch = RegistrationAdapter.addHostApplication(new HostApplicationInfo("com.example.watch.host")
                .addDevice(new DeviceInfo().addDisplay(new DisplayInfo(220, 176))));
        mService = Robolectric.buildService(ExtService.class).create().get();
        // The registration request runs first; the registration stored under EXTENSION_KEY is then
        // printed.
        send(mWatch.newIntent(ACTION_REGISTER_REQUEST));
        System.out.println("registered: " + RegistrationAdapter.getRegistration(ExtService.EXTENSION_KEY));
        send(mWatch.newIntent(ACTION_CONTROL_START));
        send(mWatch.newIntent(ACTION_CONTROL_RESUME));
        save("connect");
        // The camera is joined only after the connect screen is saved; this returns once the app
        // reports it set up.
        CameraServer server = Hosts.connect();
        Camera camera = server.getCamera();
        try {
            // Two and a half seconds of main-looper time for the idle screen to be drawn before it
            // is saved.
            pass(2500);
            save("idle-video");
            // On the 220x176 display, (10,10) is the top-left corner, (200,88) the right side at
            // mid-height and (110,88) the centre.
            touch(10, 10, "aim-live-view");
            touch(200, 88, "idle-photo");
            touch(110, 88, null);
            // The picture is done when the camera counts one and reports IDLE again.
            waitFor("picture", () -> camera.getPictureCount() == 1 && Camera.IDLE.equals(camera.getStatus()));
            pass(500);
            save("picture-preview");
            System.out.println("back key");
            // The back key is sent as a key release carrying the back code.
            send(mWatch.newIntent(ACTION_CONTROL_KEY).putExtra(EXTRA_KEY_CODE, ControlExtension.KEY_CODE_BACK)
                    .putExtra(EXTRA_KEY_ACTION, ControlExtension.KEY_ACTION_RELEASE));
            save("back-to-idle-photo");
            touch(200, 88, null);
            touch(110, 88, "recording");
            touch(110, 88, null);
            waitFor("recording stopped", () -> Camera.IDLE.equals(camera.getStatus()));
            pass(500);
            save("idle-video-again");
        } finally {
            // The service is destroyed before the camera is disconnected, whatever happened in the
            // steps above.
            mService.onDestroy();
            Hosts.disconnect(server);
        }
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 for every intent; idling the main looper afterwards runs what the
        // service posted, so the next step sees its effect.
        mService.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch released at x, y; after a second the screen is saved under the name, if one. */
    private void touch(int x, int y, String name) throws Exception {
        System.out.println("touch at " + x + "," + y);
        send(mWatch.newIntent(ACTION_CONTROL_TOUCH).putExtra(EXTRA_TOUCH_ACTION, ControlTouchEvent.ACTION_RELEASE)
                .putExtra(EXTRA_X_POS, x).putExtra(EXTRA_Y_POS, y));
        // One second of main-looper time lets the control react and redraw before any save.
        pass(1000);
        if (name != null) {
            save(name);
        }
    }

    private void save(String name) throws Exception {
        // %02d pads the counter, so the third save is target/accessory-host/03-aim-live-view.png.
        Hosts.png(mWatch.getLastBitmap(), String.format("accessory-host/%02d-%s", ++mScreenCount, name));
    }
}
