/*
 * Drives the phone app end to end under Robolectric against a CameraServer started on this
 * machine, printing each step and writing two screenshots. The permission screen is granted,
 * MainActivity must list exactly one of three scanned access points, the user picks it and types
 * the password, and the host then reports the handshake and the Wi-Fi connection. The test then
 * waits for the camera screen and at least five drawn live-view frames. LiveSurface gives every
 * SurfaceView a bitmap-backed holder so the app's live-view drawing lands in memory, and
 * screenshot lays that bitmap under the window's own drawing.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.PermissionActivity;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.DialogPasswordFragment;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.utils.SimpleSsdpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.camera.CameraServer;

/**
 * Starts the phone app as a user would, with the stand-in camera on this machine, and writes a
 * screenshot of each screen to target/: phone-1-camera-list.png, phone-2-camera.png. Run with
 * {@code mvn -B -q verify -pl mobile -am -Dtest=PhoneStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneStart.LiveSurface.class, qualifiers = "w360dp-h640dp")
public class PhoneStart {

    /** The camera's access point: its SSID and the password the user types. */
    private static final String CAMERA_SSID = "DIRECT-a1B2:HDR-AC1";
    /**
     * The saved network's preSharedKey is expected to be this value wrapped in double quotes.
     */
    private static final String CAMERA_PASSWORD = "camera-pw";

    @Test
    public void start() throws Exception {
        CameraServer camera = CameraServer.start(0, 0);
        try {
            // Set before any screen starts so the address is already in place when the app
            // searches for the camera.
            System.setProperty(SimpleSsdpClient.ADDRESS_PROPERTY, camera.getSsdpAddress());
            step("stand-in camera at " + camera.getDescriptionUrl() + ", SSDP " + camera.getSsdpAddress());
            // Must come before building any activity: it clears the app's singletons and local
            // broadcasts, so everything binds to this run's application and the fresh "watch"
            // peer.
            DataLayer.Peer watch = PhoneHost.start();
            // Three access points are reported; the later wait for a list count of one means only
            // CAMERA_SSID should survive the app's filtering.
            PhoneHost.scan("HomeNetwork", CAMERA_SSID, "DIRECT-x9:Printer");
            step("Wi-Fi scan finds HomeNetwork, " + CAMERA_SSID + ", DIRECT-x9:Printer");

            // setup() runs create, start and resume, during which the permission request is made;
            // idle flushes any work posted meanwhile.
            Activity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
            PhoneHost.idle();
            ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
            step("PermissionActivity asks for " + Arrays.toString(request.requestedPermissions));
            // Granting in the shadow application first means permission checks made inside the
            // result callback already pass; the callback itself is then called directly, because
            // no system dialog exists here.
            shadowOf(PhoneHost.app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            // The intent PermissionActivity started is reused to build MainActivity, so any extras
            // it carries arrive as they would on a device.
            Intent next = shadowOf(gate).getNextStartedActivity();
            step("the user allows them; PermissionActivity starts " + next.getComponent().getShortClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ListView list = main.findViewById(R.id.lv_cameras);
            // Waits up to 5000 ms, advancing the main looper's clock, for scanning and filtering
            // to settle on the single camera entry.
            assertTrue(await(() -> list.getCount() == 1, 5000));
            step("MainActivity lists " + list.getItemAtPosition(0));
            screenshot(main, "target/phone-1-camera-list.png");

            // The item click is expected to show DialogPasswordFragment, found afterwards by the
            // tag equal to its simple class name.
            shadowOf(list).performItemClick(0);
            PhoneHost.idle();
            DialogPasswordFragment password = (DialogPasswordFragment) main.getFragmentManager()
                    .findFragmentByTag(DialogPasswordFragment.class.getSimpleName());
            Dialog dialog = password.getDialog();
            ((EditText) dialog.findViewById(R.id.et_password)).setText(CAMERA_PASSWORD);
            // Finds the dialog views whose text is the platform's OK string and clicks the first
            // of them.
            PhoneHost.click(dialog, android.R.string.ok);
            // Taking index 0 assumes the camera's saved network is the only configured one.
            WifiConfiguration config = PhoneHost.wifi().getConfiguredNetworks().get(0);
            step("picked the camera, typed its password; the app saved " + config.SSID);
            // The access point checks the key; the system reports the handshake and the connection.
            assertTrue(("\"" + CAMERA_PASSWORD + "\"").equals(config.preSharedKey));
            // The supplicant states are sent in the system's order, handshake then completed, each
            // followed by an idle, before the connected broadcast.
            PhoneHost.supplicant(SupplicantState.FOUR_WAY_HANDSHAKE);
            PhoneHost.supplicant(SupplicantState.COMPLETED);
            PhoneHost.connected();
            step("Wi-Fi connected to " + PhoneHost.wifi().getConnectionInfo().getSSID());

            // The live-view surface existing is taken as the sign that the camera screen replaced
            // the list; up to 10 s.
            assertTrue("no camera screen", await(() -> main.findViewById(R.id.surfaceview_liveview) != null, 10000));
            // Shadow.extract yields a LiveSurface because @Config registers that shadow for every
            // SurfaceView.
            LiveSurface live = Shadow.extract(main.findViewById(R.id.surfaceview_liveview));
            // All three must hold together: the manager's setup is complete, at least 5 frames
            // were drawn, and the movie button is visible.
            assertTrue("no live view", await(() -> CameraManager.getInstance().isSetupComplete()
                    && live.frames >= 5 && main.findViewById(R.id.bt_movie_capture).isShown(), 20000));
            step("camera found and connected: shoot mode " + camera.getCamera().getShootMode()
                    + ", status " + camera.getCamera().getStatus() + ", live view "
                    + camera.getCamera().isLiveviewStarted() + ", " + live.frames + " live-view frames drawn");
            screenshot(main, "target/phone-2-camera.png");
            for (String text : watch.getReceivedTexts()) {
                // Long messages are cut to their first 60 characters plus "...", so a
                // 100-character text prints 63 characters.
                step("watch received: " + (text.length() > 60 ? text.substring(0, 60) + "..." : text));
            }
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            camera.stop();
        }
    }

    /** PhoneHost.await with the main looper's clock keeping pace with this one, as the system's does. */
    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // A one-element array because the lambda can only capture effectively final locals; it
        // holds the previous check's wall time.
        long[] last = {System.currentTimeMillis()};
        return PhoneHost.await(() -> {
            long now = System.currentTimeMillis();
            // Moves the main looper's clock forward by the real time since the last check, e.g.
            // about 20 ms after each sleep, so delayed posts come due as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        }, millis);
    }

    /**
     * Every step line carries the "[phone]" prefix so it stands apart in build output.
     */
    private static void step(String text) {
        System.out.println("[phone] " + text);
    }

    /** The screen as the compositor shows it: the live-view surface beneath the window. */
    private static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window is drawn first into its own bitmap; LiveSurface's dispatchDraw leaves the
        // surface's area transparent in it.
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Black shows wherever no live-view frame has been posted, or when the screen has no
        // surface.
        canvas.drawColor(Color.BLACK);
        View surface = activity.findViewById(R.id.surfaceview_liveview);
        if (surface != null) {
            int[] at = new int[2];
            // The frame is placed at the view's offset within the window, matching where the
            // view's cleared area sits.
            surface.getLocationInWindow(at);
            Bitmap frame = ((LiveSurface) Shadow.extract(surface)).frame();
            if (frame != null) {
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        }
        // Drawing the window last, on top, lets the frame show through only the cleared area.
        canvas.drawBitmap(window, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        step("wrote " + path + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    /**
     * The compositor's part of a SurfaceView: the surface is created when the view is attached,
     * its holder locks a canvas on a bitmap, and the view leaves its area clear in the window.
     * It counts the posts that draw a live-view frame, not the ones that clear the surface.
     */
    @Implements(SurfaceView.class)
    public static class LiveSurface extends ShadowSurfaceView {
        /**
         * One holder for the view's lifetime, so the callbacks the app adds are exactly the ones
         * called on attach.
         */
        private final Holder mHolder = new Holder();
        /**
         * Last posted snapshot, guarded by this object's monitor because the test thread reads it
         * through frame().
         */
        private Bitmap mPosted;
        /**
         * Volatile because the await conditions read it while posts increment it under the lock.
         */
        volatile int frames;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Only callbacks added before attachment get surfaceCreated; any added later are never
            // called.
            for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
                callback.surfaceCreated(mHolder);
            }
        }

        @Implementation
        protected void dispatchDraw(Canvas canvas) {
            // Clears the view's area in the window to transparent, as the compositor's hole punch
            // does.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        /**
         * Synchronized with unlockCanvasAndPost so a reader never sees a half-assigned snapshot.
         */
        synchronized Bitmap frame() {
            return mPosted;
        }

        private class Holder extends FakeSurfaceHolder {
            private Bitmap mBuffer;
            private boolean mFrameDrawn;

            @Override
            public Canvas lockCanvas() {
                // Before layout the view has zero size and null is returned, like a surface not
                // ready yet; callers must handle that.
                if (realView.getWidth() == 0 || realView.getHeight() == 0) {
                    return null;
                }
                // The buffer is reallocated only when the view's size changes, so earlier content
                // persists between locks.
                if (mBuffer == null || mBuffer.getWidth() != realView.getWidth()
                        || mBuffer.getHeight() != realView.getHeight()) {
                    mBuffer = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Reset on every lock; only the Rect-to-Rect drawBitmap overload sets it, so posts
                // that merely clear the surface are not counted.
                mFrameDrawn = false;
                return new Canvas(mBuffer) {
                    @Override
                    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                        mFrameDrawn = true;
                        super.drawBitmap(bitmap, src, dst, paint);
                    }
                };
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                synchronized (LiveSurface.this) {
                    // An immutable copy, so later draws into mBuffer cannot change a frame the
                    // test already holds.
                    mPosted = mBuffer.copy(Bitmap.Config.ARGB_8888, false);
                    if (mFrameDrawn) {
                        frames++;
                    }
                }
            }
        }
    }
}
