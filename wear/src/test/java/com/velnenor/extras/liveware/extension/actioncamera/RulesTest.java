/*
 * Checks, without an activity, the dispatch rules of MessageReceiver and the rules of
 * Configuration. A dynamic proxy records every listener call as its method name plus its
 * arguments, and the configuration is driven by direct calls. One test pins which configurations
 * count as complete; the other pins the order and values listeners hear on state changes.
 */
package com.velnenor.extras.liveware.extension.actioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velnenor.extras.liveware.extension.actioncamera.model.Configuration;
import com.velnenor.extras.liveware.extension.actioncamera.model.SimpleConfigurationChangedListener;
import com.velnenor.extras.liveware.extension.actioncamera.receiver.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the watch's pages rest on: message prefixes and the configuration. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void messageReceiverPrefixRules() {
        // Entries look like "onModeAvailable[still]", built from deepToString of the arguments.
        List<String> calls = new ArrayList<>();
        MessageReceiver receiver = new MessageReceiver();
        // The proxy implements every listener method. The Boolean from calls.add is ignored, since
        // each listener method returns void.
        receiver.registerReceiver((MessageReceiver.MessageReceivedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MessageReceiver.MessageReceivedListener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.deepToString(args))));
        // Expected handling, message by message. "[0, 2, 10]" yields the digit runs 0, 2 and 10,
        // while "none" yields an empty list. "camera status/idle" does not start with "status/"
        // and contains no other marker, so it is dropped. "mode/photo timer/set/2" matches
        // mode/photo before timer/set. "conn/query/status" matches nothing.
        for (String message : new String[]{"timer/list/[0, 2, 10]", "timer/list/none", "status/idle",
                "camera status/idle", "resolution/set/2m", "mode/photo timer/set/2", "mode/video",
                "movie", "conn/query/status"}) {
            // onReceive is called directly; registration matters here only because it sets the
            // listener.
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("message", message));
        }
        receiver.unregisterReceiver();
        // After unregisterReceiver the listener is null, so this text records no call.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("message", "app/finish"));
        assertEquals(List.of("onAvailableTimerList[[0, 2, 10]]", "onAvailableTimerList[[]]",
                "onCameraStatusChanged[status/idle]", "onSetResolution[resolution/set/2m]",
                "onModeAvailable[still]", "onModeAvailable[movie]", "onShootingModeChanged[movie]"), calls);
    }

    @Test
    public void configurationIsCompleteWithEverythingStillNeeds() {
        // The expected results over this sequence pin the rule. An empty configuration is not
        // complete, and one movie mode makes it complete. Adding still, a resolution and a timer
        // makes it incomplete again, and the timer list completes it. clear() makes it incomplete.
        Configuration configuration = new Configuration();
        assertFalse(configuration.isConfigurationComplete());
        configuration.addAvailableShootMode("movie");
        assertTrue(configuration.isConfigurationComplete());
        configuration.addAvailableShootMode("still");
        configuration.setCurrentResolution("resolution/set/default");
        configuration.setCurrentTimer("timer/set/0");
        assertFalse(configuration.isConfigurationComplete());
        configuration.setAvailableTimers(new ArrayList<>(List.of("0", "2", "10")));
        assertTrue(configuration.isConfigurationComplete());
        configuration.clear();
        assertFalse(configuration.isConfigurationComplete());
    }

    @Test
    public void configurationListenersHearTheOldStateInOrder() {
        final Configuration configuration = new Configuration();
        final List<String> heard = new ArrayList<>();
        // The first listener removes itself during its own callback, yet the second still hears
        // that same change.
        configuration.addListener(new SimpleConfigurationChangedListener() {
            @Override
            public void onStateChanged(Configuration.State newState, Configuration.State oldState) {
                // The current state read inside the callback is null on the first change.
                // Listeners are therefore told before the new state is stored.
                heard.add("first " + newState + " " + oldState + " " + configuration.getCurrentState());
                configuration.removeListener(this);
            }
        });
        configuration.addListener(new SimpleConfigurationChangedListener() {
            @Override
            public void onStateChanged(Configuration.State newState, Configuration.State oldState) {
                heard.add("second " + newState + " " + oldState + " " + configuration.getCurrentState());
            }
        });
        configuration.setCurrentState(Configuration.State.IDLE);
        // Setting IDLE again still notifies, with IDLE as both the old and the new state.
        configuration.setCurrentState(Configuration.State.IDLE);
        assertEquals(List.of("first IDLE null null", "second IDLE null null",
                "second IDLE IDLE IDLE"), heard);
    }
}
