package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.wearable.DataLayer;
import com.velnenor.extras.liveware.extension.actioncamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the watch app (README: run with -Dtest=WatchStart; surefire's default names leave it
 * out of the suite): a phone node is attached to the data layer, MainActivity is launched, what
 * the phone received is printed and the screen is saved to target/watch-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class WatchStart {

    @Test
    public void start() throws Exception {
        DataLayer.reset();
        DataLayer.Peer phone = DataLayer.attachPeer(RuntimeEnvironment.getApplication(), "phone");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (String text : phone.getReceivedTexts()) {
            System.out.println("phone node received: " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 320);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/watch-start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to wear/target/watch-start.png");
        assertTrue(phone.getReceivedTexts().contains("app/start"));
    }
}
