/*
 * Exercises WearConnectionActivityBase through a subclass that records incoming messages and data
 * events, and returns a configurable goodbye text from onDisconneting. Two peers, "phone" and
 * "tablet", are attached before each test, so sends meant for every node can be checked on both.
 * The tests cover sending, receiving, disconnecting with and without a goodbye, and putData. They
 * also cover DataEventBufferReader dispatching immediately or through a Handler.
 */
package com.velnenor.actioncamerawearbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.velnenor.actioncamerawearbase.connectionUtils.WearConnectionActivityBase;
import com.velnenor.actioncamerawearbase.utils.DataEventBufferReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearConnectionTest {

    /** An activity built on the library, recording what the data layer tells it. */
    public static class ConnectedActivity extends WearConnectionActivityBase {
        /**
         * Each entry is the path and the text joined by a space.
         */
        final List<String> messages = new ArrayList<>();
        final List<DataEvent> dataEvents = new ArrayList<>();
        /**
         * null means nothing is sent on disconnect, and teardown happens at once. Tests set it
         * before destroying the activity.
         */
        String goodbye;

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            messages.add(messageEvent.getPath() + " " + new String(messageEvent.getData()));
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent event : dataEvents) {
                this.dataEvents.add(event);
            }
        }

        @Override
        public String onDisconneting() {
            return goodbye;
        }
    }

    private DataLayer.Peer mPhone;
    private DataLayer.Peer mTablet;

    @Before
    public void attachPeers() {
        // Reset first so that only these two peers exist and their received texts start empty.
        DataLayer.reset();
        mPhone = DataLayer.attachPeer(RuntimeEnvironment.getApplication(), "phone");
        mTablet = DataLayer.attachPeer(RuntimeEnvironment.getApplication(), "tablet");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ConnectedActivity> connected() {
        ActivityController<ConnectedActivity> controller =
                Robolectric.buildActivity(ConnectedActivity.class).setup();
        idle();
        // Connection completes only once the looper is drained, so the assertion follows idle().
        assertTrue(controller.get().isConnected());
        return controller;
    }

    @Test
    public void sendMessageReachesEveryNodeAndPeerMessagesReachTheActivity() throws Exception {
        ConnectedActivity activity = connected().get();
        // All three overloads reach both peers as texts, the JSON ones as "{\"a\":1}" and
        // "{\"b\":2}". Only the first one's path is checked against PATH_WEAR_MESSAGE.
        activity.sendMessage("app/start");
        activity.sendMessage(WearConstants.PATH_WEAR_MESSAGE, new JSONObject().put("a", 1), null);
        activity.sendMessage(WearConstants.PATH_WEAR_MESSAGE, new JSONObject().put("b", 2));
        idle();
        for (DataLayer.Peer peer : Arrays.asList(mPhone, mTablet)) {
            assertEquals(Arrays.asList("app/start", "{\"a\":1}", "{\"b\":2}"), peer.getReceivedTexts());
            assertEquals(WearConstants.PATH_WEAR_MESSAGE, peer.getReceived().get(0).getPath());
        }
        // A peer message reaches the activity's onMessageReceived with its path and text intact.
        mPhone.sendMessage("MESSAGE_RECEIVED_PATH", "status/idle".getBytes());
        idle();
        assertEquals(Arrays.asList("MESSAGE_RECEIVED_PATH status/idle"), activity.messages);
    }

    @Test
    public void disconnectWithMessageSendsItToEachNodeThenDisconnects() {
        ActivityController<ConnectedActivity> controller = connected();
        ConnectedActivity activity = controller.get();
        activity.goodbye = "app/finish";
        controller.pause().stop().destroy();
        // With a goodbye pending, the activity is still connected right after destroy; the sends
        // and the disconnect happen on the looper.
        assertTrue(activity.isConnected());
        idle();
        assertEquals(Arrays.asList("app/finish"), mPhone.getReceivedTexts());
        assertEquals(Arrays.asList("app/finish"), mTablet.getReceivedTexts());
        assertFalse(activity.isConnected());
        // Once disconnected, later peer messages no longer reach the activity.
        mPhone.sendMessage("MESSAGE_RECEIVED_PATH", "status/idle".getBytes());
        idle();
        assertTrue(activity.messages.isEmpty());
        // With no node attached there is nobody to tell, and the teardown runs all the same.
        DataLayer.detachPeer("phone");
        DataLayer.detachPeer("tablet");
        controller = connected();
        controller.get().goodbye = "app/finish";
        controller.pause().stop().destroy();
        idle();
        assertFalse(controller.get().isConnected());
    }

    @Test
    public void disconnectWithoutMessageTearsDownAtOnce() {
        ActivityController<ConnectedActivity> controller = connected();
        // Without a goodbye, the activity is disconnected before any idle and no text is sent.
        controller.pause().stop().destroy();
        assertFalse(controller.get().isConnected());
        idle();
        assertTrue(mPhone.getReceivedTexts().isEmpty());
    }

    @Test
    public void putDataStoresTheItemAndTellsDataListeners() {
        ConnectedActivity activity = connected().get();
        final List<DataApi.DataItemResult> results = new ArrayList<>();
        // results::add records the callback's result, which fires exactly once after idle. The
        // activity also gets one TYPE_CHANGED event for /settings.
        activity.putData(PutDataMapRequest.create("/settings").putString("timer", "10"),
                results::add);
        idle();
        DataItem stored = DataLayer.getDataItem("/settings");
        assertNotNull(stored);
        // The stored data is the map's JSON text.
        assertEquals("{\"timer\":\"10\"}", new String(stored.getData()));
        assertEquals(1, results.size());
        assertEquals(1, activity.dataEvents.size());
        assertEquals(DataEvent.TYPE_CHANGED, activity.dataEvents.get(0).getType());
        assertEquals("/settings", activity.dataEvents.get(0).getDataItem().getUri().getPath());
    }

    private static DataEvent event(final int type, final String path) {
        return new DataEvent() {
            @Override public int getType() { return type; }
            @Override public DataEvent freeze() { return this; }
            @Override public DataItem getDataItem() {
                return new DataItem() {
                    @Override public Uri getUri() { return Uri.parse("wear://phone" + path); }
                    @Override public byte[] getData() { return path.getBytes(); }
                };
            }
        };
    }

    @Test
    public void dataEventBufferReaderHandsEachEventToItsCallback() {
        // Type 7 is neither changed nor deleted, and the reader calls neither callback for it.
        DataEventBuffer buffer = new DataEventBuffer(Arrays.asList(
                event(DataEvent.TYPE_CHANGED, "/a"), event(DataEvent.TYPE_DELETED, "/b"),
                event(7, "/c")));
        final List<String> seen = new ArrayList<>();
        class Reader extends DataEventBufferReader {
            Reader(Handler handler) {
                super(buffer, handler);
            }

            Reader() {
                super(buffer);
            }

            @Override
            public void onDataChanged(DataEvent dataEvent) {
                seen.add("changed " + dataEvent.getDataItem().getUri().getPath());
            }

            @Override
            public void onDataDeleted(DataEvent dataEvent) {
                seen.add("deleted " + dataEvent.getDataItem().getUri().getPath());
            }
        }
        // Without a Handler, the callbacks run inside the constructor, so the list is filled
        // before the next line.
        new Reader();
        assertEquals(Arrays.asList("changed /a", "deleted /b"), seen);
        seen.clear();
        // With a Handler, dispatch is posted and nothing runs until the looper is drained.
        new Reader(new Handler(Looper.getMainLooper()));
        assertTrue(seen.isEmpty());
        // Before the release, the buffer's first event is still readable.
        assertArrayEquals("/a".getBytes(), buffer.iterator().next().getDataItem().getData());
        // The data callback that got the buffer returns, and the buffer is released.
        buffer.release();
        idle();
        // The posted dispatch delivers the same two calls as the direct one, and only after
        // release and idle.
        assertEquals(Arrays.asList("changed /a", "deleted /b"), seen);
    }
}
