/*
 * Robolectric tests of the three accessory plug-ins and the settings screen. Each test either
 * registers a host and builds ExtService through host(), or builds the wristband service directly.
 * It then drives the service with send() and touch(), which hand an intent to onStartCommand and
 * drain the main looper. connect() joins the camera through Hosts and keeps its server and camera.
 * mode(), recording() and idle() compare the camera's own state with what CameraManager reports.
 * afresh() resets the registration table, stored frame and activity-running flag before each test.
 * tearDown() destroys what was built and disconnects the camera after setting it back to IDLE.
 */
package com.velnenor.extras.liveware.extension.actioncamera.liveware;

import static com.sonyericsson.extras.liveware.extension.util.ExtensionService.*;
import static com.sonyericsson.extras.liveware.extension.util.control.ControlExtension.*;
import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.pass;
import static com.velnenor.extras.liveware.extension.actioncamera.liveware.Hosts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.TapInfo;
import com.velnenor.extras.liveware.extension.actioncamera.ActionCameraApp;
import com.velnenor.extras.liveware.extension.actioncamera.R;
import com.velnenor.extras.liveware.extension.actioncamera.activity.EllisTapsInfoActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.PermissionActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.PreferencesActivity;
import com.velnenor.extras.liveware.extension.actioncamera.liveware.costanza.ActionCameraState;
import com.velnenor.extras.liveware.extension.actioncamera.liveware.eugene.EugeneControlService;
import com.velnenor.extras.liveware.extension.actioncamera.manager.CameraManager;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.CloseApplicationReceiver;
import com.velnenor.smartwear.swr30.ControlHost;
import com.velnenor.smartwear.swr30.ControlService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.nio.charset.Charset;

import standin.camera.Camera;
import standin.camera.CameraServer;

/** The three accessory plug-ins driven by their hosts' stand-ins, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * WATCH and ELLIS decide which preference XML the settings screen loads.
     */
    private static final String WATCH = "com.example.watch.host";
    private static final String ELLIS = "com.velnenor.smartconnect.hostapp.ellis";
    /**
     * The device id under which the wristband host sends intents and keeps images.
     */
    private static final String BAND = "band-1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared CameraManager instance, so these checks see the state the app's own connection
     * sets.
     */
    private final CameraManager manager = CameraManager.getInstance();
    /**
     * Null until a test's step sets it, like the fields below; tearDown checks each one before
     * cleaning it up.
     */
    private HostApplicationInfo host;
    private ExtService service;
    private EugeneControlService bandService;
    private ActivityController<MainActivity> main;
    private CameraServer server;
    private Camera camera;

    /**
     * This state is static and outlives a test in the same JVM, so it is reset before each one.
     */
    @Before
    public void afresh() {
        RegistrationAdapter.reset();
        ActionCameraState.setFrame(null);
        ActionCameraApp.setActivityRunning(false);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        if (bandService != null) {
            bandService.onDestroy();
        }
        if (main != null) {
            main.destroy();
        }
        // Setting IDLE first undoes an Error status a test may leave, before the connection is
        // closed.
        if (server != null) {
            camera.setStatus(Camera.IDLE);
            Hosts.disconnect(server);
        }
    }

    @Test
    public void costanzaWatchDrivenByItsHost() throws Exception {
        // Three devices; only the first two, a 220x176 display and a long-tap device, are expected
        // as supported, while the 320x320 display is not, as the subList(0, 2) check shows.
        host(WATCH, new DeviceInfo().addDisplay(new DisplayInfo(220, 176)),
                new DeviceInfo().addTap(new TapInfo(TAP_ACTION_LONG)), new DeviceInfo().addDisplay(new DisplayInfo(320, 320)));
        send(ACTION_REGISTER_REQUEST);
        ContentValues registration = RegistrationAdapter.getRegistration(ExtService.EXTENSION_KEY);
        assertEquals(app.getString(R.string.ACE_APP_NAME), registration.get("name"));
        assertEquals(PreferencesActivity.class.getName(), registration.get("configurationActivity"));
        assertTrue(registration.getAsString("iconLargeUri").endsWith("/" + R.drawable.launcher_costanza));
        // Joins three registration values so one assert checks required API 2, target API 3 and
        // back-button interception.
        assertEquals("2 3 true", registration.get("requiredControlApiVersion") + " "
                + registration.get("targetControlApiVersion") + " " + registration.get("controlInterceptsBackButton"));
        assertEquals(host.getDevices().subList(0, 2), host.getSupportedDevices(ExtService.EXTENSION_KEY));

        // Permissions missing: the pending-permission screen, whose tap opens the connect flow.
        send(ACTION_CONTROL_START);
        send(ACTION_CONTROL_RESUME);
        // Counting bitmaps lets later steps wait for any new screen rather than a particular
        // image.
        int shown = host.getBitmapCount();
        assertTrue(shown > 0);
        shadowOf(app).clearNextStartedActivities();
        touch(110, 88);
        // peek leaves the intent queued, so connectFlowOpened can still take it.
        Intent connectFlow = shadowOf(app).peekNextStartedActivity();
        assertTrue(connectFlowOpened());
        // The user grants them in the connect flow: the connect screen follows.
        shadowOf(app).grantPermissions(ActionCameraApp.getMandatoryPermissions());
        // Builds the permission activity from the very intent the tap started, with permissions
        // already granted.
        Robolectric.buildActivity(PermissionActivity.class, connectFlow).setup();
        waitFor("connect screen", () -> host.getBitmapCount() > shown);

        // The camera set up: the idle video screen; its aim corner draws the live view behind.
        connect();
        pass(2500);
        // No live-view frame before the aim corner is touched.
        assertFalse(frameBehind("\\d+ bytes"));
        touch(10, 10);
        waitFor("live-view frame behind the screen", () -> frameBehind("\\d+ bytes"));
        // The switch area: photo; a tap takes a picture, shown in the preview state.
        touch(200, 88);
        mode("still");
        touch(110, 88);
        // The preview shows the saved picture behind the screen, decoded from a file.
        waitFor("picture preview", () -> camera.getPictureCount() == 1 && frameBehind("file:.*"));
        pass(800);
        // Back leaves the preview for the idle photo screen, whose switch area goes to video.
        send(ACTION_CONTROL_KEY, EXTRA_KEY_ACTION, KEY_ACTION_RELEASE, EXTRA_KEY_CODE, KEY_CODE_BACK);
        // Back from the preview does not close the application; only the back on the error screen
        // below does.
        assertFalse(broadcast(CloseApplicationReceiver.ACTION_CLOSE_APPLICATION));
        touch(200, 88);
        mode("movie");
        // In video a tap records, on the record screen a tap stops.
        touch(110, 88);
        recording(true);
        int recordScreen = host.getBitmapCount();
        touch(110, 88);
        recording(false);
        // Stopping the recording redraws the screen.
        assertTrue(host.getBitmapCount() > recordScreen);

        // An Error status: the error screen, where touches do nothing; back closes the app.
        pass(300);
        // Baseline for waiting on the error screen's new bitmap.
        int idleScreen = host.getBitmapCount();
        camera.setStatus("Error");
        waitFor("error screen", () -> host.getBitmapCount() > idleScreen);
        int errorScreen = host.getBitmapCount();
        touch(10, 10);
        touch(200, 88);
        pass(500);
        // No new bitmap after two touches: the error screen ignores them.
        assertEquals(errorScreen, host.getBitmapCount());
        send(ACTION_CONTROL_KEY, EXTRA_KEY_ACTION, KEY_ACTION_RELEASE, EXTRA_KEY_CODE, KEY_CODE_BACK);
        assertTrue(broadcast(CloseApplicationReceiver.ACTION_CLOSE_APPLICATION));
    }

    @Test
    public void ellisTapsDriveTheCamera() throws Exception {
        // A host whose one device has a short tap only.
        host(ELLIS, new DeviceInfo().addTap(new TapInfo(TAP_ACTION_SHORT)));
        send(ACTION_REGISTER_REQUEST);
        send(ACTION_CONTROL_START);
        shadowOf(app).clearNextStartedActivities();
        // With the phone app not running, a short tap opens the connect flow.
        send(ACTION_CONTROL_TAP, EXTRA_TAP_ACTION, TAP_ACTION_SHORT);
        assertTrue(connectFlowOpened());

        // The phone app's screen runs and the camera is set up: short tap, long taps.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        connect();
        send(ACTION_CONTROL_TAP, EXTRA_TAP_ACTION, TAP_ACTION_SHORT);
        waitFor("picture", () -> camera.getPictureCount() == 1 && idle());
        send(ACTION_CONTROL_TAP, EXTRA_TAP_ACTION, TAP_ACTION_LONG);
        recording(true);
        send(ACTION_CONTROL_TAP, EXTRA_TAP_ACTION, TAP_ACTION_LONG);
        recording(false);
        // Once the app runs and the camera is set up, no tap started the permission activity.
        assertFalse(connectFlowOpened());

        ActionCameraApp.closeApplication();
        pass(100);
        // Closing the application sends the host a stop request as its first intent.
        assertEquals("com.sonyericsson.extras.aef.control.STOP_REQUEST", host.getSentIntents().get(0).getAction());

        EllisTapsInfoActivity info = Robolectric.buildActivity(EllisTapsInfoActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) info.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void eugeneWristbandShowsEachState() throws Exception {
        ControlHost band = new ControlHost();
        // Built without host(); its intents come from ControlHost with the BAND device id.
        bandService = Robolectric.buildService(EugeneControlService.class).create().get();
        send(band, ControlService.ACTION_START);
        // Images are recognised by the shadow bitmap description, which names the drawable it came
        // from.
        assertTrue(describe(band.getImage(BAND)).contains("drawable/a3_launcher_host"));
        // Not running: the missing-permissions screen, then the connecting one; taps open the connect flow.
        shadowOf(app).clearNextStartedActivities();
        int shown = band.getImageCount(BAND);
        send(band, ControlService.ACTION_TAP);
        // The first tap, permissions missing, changes the image and opens the connect flow; the
        // tap after the grant changes it once more, hence shown + 1.
        assertTrue(band.getImageCount(BAND) > shown && connectFlowOpened());
        shadowOf(app).grantPermissions(ActionCameraApp.getMandatoryPermissions());
        send(band, ControlService.ACTION_TAP);
        assertTrue(band.getImageCount(BAND) > shown + 1);

        // The phone app runs with the camera set up: taps in movie mode start and stop a movie.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        connect();
        pass(500);
        send(band, ControlService.ACTION_TAP);
        recording(true);
        send(band, ControlService.ACTION_TAP);
        recording(false);
        pass(300);
        // The video-recorded screen: a tap goes back to idle video and records nothing.
        send(band, ControlService.ACTION_TAP);
        pass(1000);
        assertFalse(camera.isRecording());

        // Still mode: a tap takes a picture; on the picture-taken screen a tap takes none.
        camera.setShootMode("still");
        mode("still");
        send(band, ControlService.ACTION_TAP);
        // A picture also sends a media-scanner broadcast.
        waitFor("picture", () -> camera.getPictureCount() == 1 && idle() && broadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        pass(300);
        send(band, ControlService.ACTION_TAP);
        pass(1000);
        assertEquals(1, camera.getPictureCount());

        camera.setStatus("Error");
        waitFor("error image", () -> describe(band.getImage(BAND)).contains("drawable/ac_error"));
        camera.setStatus(Camera.IDLE);
        pass(300);
        // Stopping the control closes the application.
        send(band, ControlService.ACTION_STOP);
        assertTrue(broadcast(CloseApplicationReceiver.ACTION_CLOSE_APPLICATION));
        // After the stop, the launcher image is back.
        assertTrue(describe(band.getImage(BAND)).contains("drawable/a3_launcher_host"));
    }

    @Test
    @Config(shadows = ShadowPreferences.class)
    public void preferencesScreenAndPreviewSetting() throws Exception {
        Intent fromEllis = new Intent(app, PreferencesActivity.class).putExtra(EXTRA_AHA_PACKAGE_NAME, ELLIS);
        Robolectric.buildActivity(PreferencesActivity.class, fromEllis).setup();
        // The ELLIS host gets preferences_ellis, the WATCH host the general preferences.
        assertEquals(R.xml.preferences_ellis, ShadowPreferences.shown);
        Intent fromWatch = new Intent(app, PreferencesActivity.class).putExtra(EXTRA_AHA_PACKAGE_NAME, WATCH);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, fromWatch).setup().get();
        assertEquals(R.xml.preferences, ShadowPreferences.shown);

        // Its menu opens the licence dialog with the licence text.
        Menu menu = new PopupMenu(settings, new View(settings)).getMenu();
        assertTrue(settings.onCreateOptionsMenu(menu));
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.oss_license_menu)));
        pass(100);
        DialogFragment licence = (DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog");
        TextView text = licence.getDialog().findViewById(R.id.license_text);
        try (InputStream raw = app.getResources().openRawResource(R.raw.licensetext)) {
            // The dialog text must equal the raw resource read with the default charset, both
            // trimmed.
            assertEquals(new String(raw.readAllBytes(), Charset.defaultCharset()).trim(), text.getText().toString().trim());
        }

        // Preview off, viewfinder on: the aim corner takes a picture, and the watch stays idle.
        connect();
        host(WATCH, new DeviceInfo().addDisplay(new DisplayInfo(220, 176)));
        send(ACTION_CONTROL_START);
        // Positions 0 and 1 of the preference list are clicked, toggling the two settings named
        // above, so the test depends on that order.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0);
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 1, 0);
        touch(200, 88);
        mode("still");
        // With these settings the aim corner takes a picture instead of showing live view.
        touch(10, 10);
        waitFor("picture", () -> camera.getPictureCount() == 1 && idle() && broadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        pass(800);
        // No frame decoded from a file: the preview stays off.
        assertFalse(frameBehind("file:.*"));
        // After a recording the idle video screen is back: a tap records again.
        touch(200, 88);
        mode("movie");
        // Record, stop, record: the third start shows the idle video screen came back; tearDown
        // later sets the camera to IDLE.
        for (boolean on : new boolean[] {true, false, true}) {
            touch(110, 88);
            recording(on);
        }
    }

    /** Records which preferences the screen shows. */
    @Implements(PreferenceActivity.class)
    public static class ShadowPreferences extends ShadowActivity {
        /**
         * Static, so the test reads it after building the activity; each load overwrites it.
         */
        static int shown;
        @RealObject
        private PreferenceActivity real;

        @Implementation
        public void addPreferencesFromResource(int id) {
            shown = id;
            // Calls the real method through the reflector so the screen is still built; @Direct
            // keeps the call from re-entering this shadow.
            reflector(Real.class, real).addPreferencesFromResource(id);
        }

        @ForType(PreferenceActivity.class)
        interface Real {
            @Direct
            void addPreferencesFromResource(int id);
        }
    }

    /**
     * Adds the devices in the given order, which the supported-devices check relies on, then
     * builds a fresh ExtService.
     */
    private void host(String packageName, DeviceInfo... devices) {
        host = RegistrationAdapter.addHostApplication(new HostApplicationInfo(packageName));
        for (DeviceInfo device : devices) {
            host.addDevice(device);
        }
        service = Robolectric.buildService(ExtService.class).create().get();
    }

    /** Sends the host's intent with int extras given as name, value pairs. */
    private void send(String action, Object... extras) {
        Intent intent = host.newIntent(action);
        // Extras are read as name, value pairs and each value is cast to int; (EXTRA_X_POS, 10,
        // EXTRA_Y_POS, 10) puts two extras.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (int) extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int x, int y) {
        send(ACTION_CONTROL_TOUCH, EXTRA_TOUCH_ACTION, ControlTouchEvent.ACTION_RELEASE, EXTRA_X_POS, x, EXTRA_Y_POS, y);
    }

    private void send(ControlHost band, String action) {
        bandService.onStartCommand(band.newIntent(action, BAND), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() throws Exception {
        server = Hosts.connect();
        camera = server.getCamera();
    }

    private void mode(String shootMode) throws Exception {
        // Waits until the manager reports the mode, then gives the screen 300 ms to follow.
        waitFor(shootMode, () -> shootMode.equals(manager.getCurrentShootMode()));
        pass(300);
    }

    private void recording(boolean on) throws Exception {
        // Both sides must agree: the camera's recording flag, plus MovieRecording from the manager
        // when on, or idle() when off.
        waitFor(on ? "recording" : "recording stopped", () -> camera.isRecording() == on
                && (on ? "MovieRecording".equals(manager.getCurrentCameraStatus()) : idle()));
    }

    private boolean idle() {
        return Camera.IDLE.equals(camera.getStatus()) && Camera.IDLE.equals(manager.getCurrentCameraStatus());
    }

    /** True if the watch's screen shows, behind it, a frame decoded from what the pattern says. */
    private boolean frameBehind(String pattern) {
        // (?s) lets .* cross newlines; the description reads "Bitmap for N bytes" for a byte-array
        // decode and "Bitmap for file:..." for a file decode.
        return describe(host.getLastBitmap()).matches("(?s).*Bitmap for " + pattern + ".*");
    }

    private static String describe(Bitmap bitmap) {
        return shadowOf(bitmap).getDescription();
    }

    private boolean connectFlowOpened() {
        // Takes the next started activity off the queue, so a second call looks at the one after
        // it; null means none was started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && PermissionActivity.class.getName().equals(started.getComponent().getClassName());
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent so far in the test, not only those since the last step.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }
}
