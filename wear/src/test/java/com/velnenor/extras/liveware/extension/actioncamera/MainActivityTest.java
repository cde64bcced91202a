/*
 * Drives MainActivity under Robolectric with a peer node named "phone" attached to the data layer.
 * Each test sends phone texts on the path WearListenerService turns into local broadcasts for
 * MessageReceiver, then drains the main looper and checks three things: which pager pages exist,
 * what their views show, and which texts the phone received. The data layer is reset and the peer
 * attached before the activity is built, so the peer receives the activity's opening texts.
 * pages() and shown() read page order from a real layout pass, and view() finds a view inside a
 * given page.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.activity.FragmentActivity;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.MovieFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PendingPermissionFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PhotoFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.PreviewFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.StabilizingConnectionFragment;
import com.velnenor.extras.liveware.extension.actioncamera.fragment.WaitingActionCameraFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/** The watch app's jobs, driven through MainActivity by a phone node on the data layer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that close() and leavingTheAppSendsFinish can drive the lifecycle down to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Its received texts are the record of everything the activity sent during a test.
     */
    private DataLayer.Peer phone;

    @Before
    public void open() {
        // Resetting first means each test starts with only this test's peer, with no nodes or
        // texts left over from earlier tests.
        DataLayer.reset();
        phone = DataLayer.attachPeer(RuntimeEnvironment.getApplication(), "phone");
        // setup() runs create, start and resume, so the opening texts are sent while the phone
        // peer is already attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Posted work, such as the opening sends, finishes only when the looper is drained.
        idle();
    }

    @After
    public void close() {
        // leavingTheAppSendsFinish has already destroyed the activity, so teardown is skipped
        // there. A finishing activity, as after app/finish, is not yet destroyed and is still torn
        // down here.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // idle() runs only tasks that are already due. Anything posted for later, such as the
        // recording clock or the countdown, needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String... messages) {
        for (String message : messages) {
            // getBytes uses the default charset, matching the decode in WearListenerService. The
            // looper is drained after each text, so texts are handled strictly in the order given;
            // "still" is handled before "status/idle", for example.
            phone.sendMessage("MESSAGE_RECEIVED_PATH", message.getBytes());
            idle();
        }
    }

    /** What the phone sends when the camera is connected and idle (its state sync). */
    private void syncIdle() {
        // After this sequence stateSyncBuildsMoviePhotoAndPreviewPages expects the movie, photo
        // and preview pages. The two mode texts reach the listener as onModeAvailable("movie") and
        // onModeAvailable("still").
        send("resolution/set/default", "timer/list/[0, 2, 10]", "timer/set/0", "still",
                "status/idle", "mode/video", "mode/photo");
    }

    /** The pager's pages, left to right: the shown one is at x 0. */
    private List<Class<?>> pages() {
        // Without a layout pass every view's left edge stays 0, so both page order and the shown
        // page could not be read.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 320);
        List<Fragment> found = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Only fragments whose view is a direct child of the pager count; fragments without a
            // view are skipped.
            if (fragment.getView() != null
                    && fragment.getView().getParent() == activity.findViewById(R.id.activity_pager)) {
                found.add(fragment);
            }
        }
        // Sorting by left edge gives left-to-right order, and the page being shown is the one at
        // left 0.
        found.sort(Comparator.comparingInt(fragment -> fragment.getView().getLeft()));
        List<Class<?>> kinds = new ArrayList<>();
        for (Fragment fragment : found) {
            kinds.add(fragment.getClass());
        }
        return kinds;
    }

    private Class<?> shown() {
        // Called only for its layout pass, so the left edges read below are current.
        pages();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Takes the first fragment of any kind with a view at left 0 and returns null when
            // none is found.
            if (fragment.getView() != null && fragment.getView().getLeft() == 0) {
                return fragment.getClass();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(Class<?> page, int id) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Uses the first fragment of that class. When none exists, the result is an
            // AssertionError naming the page.
            if (page.isInstance(fragment)) {
                return (V) fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    private static int resId(Drawable drawable) {
        // Drawables are compared by the resource they were created from, so assertions can use
        // R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Produces a black JPEG of the given size. Its width is what shownWidth later reads to
        // recognise the image, for example 8 for jpeg(8, 6). NO_WRAP keeps the Base64 text on one
        // line within the message.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static int shownWidth(ImageView image) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void openingShowsWaitingPageAndGreetsPhone() {
        assertEquals(List.of(WaitingActionCameraFragment.class), pages());
        // containsAll ignores order and any extra texts.
        assertTrue(phone.getReceivedTexts().containsAll(List.of("app/start", "conn/query/status")));
    }

    @Test
    public void connectionMessagesSwitchPages() {
        // Each connection text leaves a single page. pending_permissions and permissions_granted
        // only set the configuration state in MessageReceiver, so those two page switches come
        // from whatever reacts to that state.
        send("conn/stabilizing");
        assertEquals(List.of(StabilizingConnectionFragment.class), pages());
        send("conn/pending_permissions");
        assertEquals(List.of(PendingPermissionFragment.class), pages());
        send("conn/permissions_granted");
        assertEquals(List.of(WaitingActionCameraFragment.class), pages());
    }

    @Test
    public void stateSyncBuildsMoviePhotoAndPreviewPages() {
        syncIdle();
        assertEquals(List.of(MovieFragment.class, PhotoFragment.class, PreviewFragment.class),
                pages());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_indicator).getVisibility());
    }

    @Test
    public void moviePageStartsAndStopsRecording() {
        syncIdle();
        ImageButton button = view(MovieFragment.class, R.id.activity_main_button);
        TextView text = view(MovieFragment.class, R.id.activity_main_text);
        // The click only asks the phone to start; the icon and clock change once "movie/recording"
        // arrives.
        button.performClick();
        idle();
        send("movie/recording");
        assertEquals(R.drawable.icon_stop, resId(button.getDrawable()));
        assertEquals("00:00", text.getText().toString());
        // Advances 2100 ms, which is two one-second ticks plus 100 ms, so the clock reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02", text.getText().toString());
        button.performClick();
        idle();
        send("movie/stopped");
        assertEquals(R.drawable.icon_video, resId(button.getDrawable()));
        assertEquals(activity.getString(R.string.ACE_WEAR_START_RECORDING), text.getText().toString());
        List<String> received = phone.getReceivedTexts();
        // indexOf gives -1 for an absent text. With start_rec at index 0 or above, this check also
        // fails if stop_rec was never sent, and the next check rules out start_rec being absent.
        assertTrue(received.indexOf("action/start_rec") < received.indexOf("action/stop_rec"));
        assertTrue(received.indexOf("action/start_rec") >= 0);
    }

    @Test
    public void photoPageTakesCountsDownAndShowsPicture() throws Exception {
        syncIdle();
        view(PhotoFragment.class, R.id.activity_main_button).performClick();
        idle();
        assertTrue(phone.getReceivedTexts().contains("picture/takepic"));
        send("still/taking_picture");
        assertEquals(PhotoFragment.class, shown());
        assertEquals(View.VISIBLE, view(PhotoFragment.class, R.id.activity_progress_button).getVisibility());
        // With a ten-second timer set, taking starts a countdown. Three seconds in, the test
        // expects the label to read 8.
        send("status/idle", "timer/set/10", "still/taking_picture");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView count = view(PhotoFragment.class, R.id.tv_count_timer);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("8", count.getText().toString());

        // MessageReceiver decodes this 8x6 JPEG into the Bitmap handed to onPicturePreview.
        send("preview/display/" + jpeg(8, 6));
        // The picture came before the ring's run ended: the label is back all the same.
        assertEquals(View.VISIBLE, view(PhotoFragment.class, R.id.activity_main_text).getVisibility());
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // Started for request code 0, which the phone's preview/dismiss finishes.
        assertEquals(0, forResult.requestCode);
        Intent started = forResult.intent;
        assertEquals(FragmentActivity.class.getName(), started.getComponent().getClassName());
        // Building the started intent shows that the picture travels with it. A width of 8
        // identifies the image sent above.
        FragmentActivity preview = Robolectric.buildActivity(FragmentActivity.class, started).setup().get();
        idle();
        assertEquals(8, shownWidth(preview.findViewById(R.id.photo_preview)));
        // Tapping the background finishes the preview and tells the phone "preview/dismiss".
        preview.findViewById(R.id.preview_background).performClick();
        idle();
        assertTrue(preview.isFinishing());
        assertTrue(phone.getReceivedTexts().contains("preview/dismiss"));
    }

    @Test
    public void previewPageRequestsAndShowsFrame() throws Exception {
        syncIdle();
        view(PreviewFragment.class, R.id.activity_main_button).performClick();
        idle();
        assertTrue(phone.getReceivedTexts().contains("frame/request"));
        // A 12x9 frame, recognised on the preview page by its width of 12.
        send("frame/ready/" + jpeg(12, 9));
        assertEquals(12, shownWidth(view(PreviewFragment.class, R.id.iv_preview_image)));
    }

    @Test
    public void recordingAtOpeningThenErrorCloseAndFinish() {
        // No state sync comes first here, yet "status/recording" alone brings up the movie page
        // with the stop icon.
        send("status/recording", "mode/video", "mode/photo");
        assertEquals(MovieFragment.class, shown());
        assertEquals(R.drawable.icon_stop,
                resId(((ImageButton) view(MovieFragment.class, R.id.activity_main_button)).getDrawable()));
        // camera_error keeps all three pages and the indicator.
        send("camera_error");
        assertEquals(List.of(MovieFragment.class, PhotoFragment.class, PreviewFragment.class),
                pages());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_indicator).getVisibility());
        send("conn/closed");
        assertEquals(List.of(WaitingActionCameraFragment.class), pages());
        // app/finish only makes the activity finish, so close() still destroys it afterwards.
        send("app/finish");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppSendsFinish() {
        assertFalse(phone.getReceivedTexts().contains("app/finish"));
        // Destroying the activity is what sends app/finish, and the send completes once the looper
        // is drained.
        controller.pause().stop().destroy();
        idle();
        assertTrue(phone.getReceivedTexts().contains("app/finish"));
    }

    @Test
    public void ambientModeMakesButtonsTransparent() {
        syncIdle();
        // Called directly. Each page's button background goes to alpha 0 in ambient mode and back
        // to 255 on exit.
        activity.enterAmbient();
        for (Class<?> page : List.of(MovieFragment.class, PhotoFragment.class, PreviewFragment.class)) {
            assertEquals(0, view(page, R.id.activity_main_button).getBackground().getAlpha());
        }
        activity.exitAmbient();
        for (Class<?> page : List.of(MovieFragment.class, PhotoFragment.class, PreviewFragment.class)) {
            assertEquals(255, view(page, R.id.activity_main_button).getBackground().getAlpha());
        }
    }
}
