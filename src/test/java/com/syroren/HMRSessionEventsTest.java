/*
 * Drives the server side of one logged-in session: a dropped and restored connection, token
 * rejections with two codes, and kicks of two uids. It checks what the listener records in
 * TestApp.events and the state that results. The events are cleared between steps so each block
 * asserts on its own list.
 */
package com.syroren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A dropped and restored connection, token errors and kicks reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class HMRSessionEventsTest {
    @Test
    public void sessionEvents() {
        TestApp.init();
        assertNotNull(TestApp.login(31, "cn", "token-31").succeeded);
        TestApp.events.clear();

        MessagingServer.dropConnection();
        // The wait covers both the state and the recorded event, so restoring starts only after
        // both are seen.
        TestApp.waitFor(() -> HMR.getState() == HMR.State.Reconnecting && TestApp.events.size() == 1);
        MessagingServer.restoreConnection();
        TestApp.waitFor(() -> TestApp.events.size() == 2);
        assertEquals(Arrays.asList("Connected->Reconnecting", "Reconnecting->Connected"), TestApp.events);
        TestApp.events.clear();

        // Another token error is not told; only the expired one is (each would show in order).
        MessagingServer.rejectToken(31, 2002);
        MessagingServer.rejectToken(31, 2003);
        TestApp.waitFor(() -> TestApp.events.contains("expired"));
        // Only "expired" appears and the state stays Connected: the 2002 rejection is neither told
        // nor ends the session, and 2003 is told without logging out.
        assertEquals(Collections.singletonList("expired"), TestApp.events);
        assertEquals(HMR.State.Connected, HMR.getState());
        TestApp.events.clear();

        // A kick of another uid changes nothing; a kick of the user is told and logs out.
        // (The kick's log out and its call of the listener race, so only the outcome is fixed.)
        MessagingServer.kick(32, 100, "not you");
        MessagingServer.kick(31, 100, "signed in elsewhere");
        TestApp.waitFor(() -> TestApp.events.contains("kicked:100:signed in elsewhere")
                && TestApp.events.get(TestApp.events.size() - 1).endsWith("->Disconnected"));
        // Exactly one kick note, so the kick of uid 32 added nothing.
        assertEquals(1, TestApp.events.stream().filter(e -> e.startsWith("kicked")).count());
        assertEquals(HMR.State.Disconnected, HMR.getState());
        assertNull(HMR.getMe());
    }
}
