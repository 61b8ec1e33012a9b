/*
 * Logs in, logs out and logs in again as another user. It checks that logout clears getMe, adds a
 * single Connected->Disconnected event and brings the channel status to 0, and that the services
 * it closed open again for the second login. A logout issued while Disconnected must leave no
 * trace in TestApp.events.
 */
package com.syroren;

import com.yy.platform.baseservice.YYServiceCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Logout closes the services, unbinds and ends Disconnected; a logout while Disconnected does nothing. */
@RunWith(RobolectricTestRunner.class)
public class HMRLogoutTest {
    @Test
    public void logout() {
        TestApp.init();
        // Queued before the login: had it done anything, it would show before the login's events.
        assertNotNull(HMR.logout());
        assertNotNull(TestApp.login(21, "cn", "token-21").succeeded);
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected"), TestApp.events);

        TestApp.logout();
        assertNull(HMR.getMe());
        // The event is waited for rather than asserted at once, and only the third entry is
        // checked, so the list must hold exactly the login's two transitions plus this one.
        TestApp.waitFor(() -> TestApp.events.size() == 3);
        assertEquals("Connected->Disconnected", TestApp.events.get(2));
        TestApp.waitFor(() -> YYServiceCore.getInstance().getChannelStatus() == 0); // unbound

        // A second logout does nothing, and every service was closed, so each opens again.
        HMR.logout();
        assertNotNull(TestApp.login(22, "us", "token-22").succeeded);
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected"),
                TestApp.events.subList(3, TestApp.events.size()));
        assertEquals(Long.valueOf(22), HMR.getMe());
        // 6 is the bound status that the second login must restore after the 0 seen above.
        assertEquals(6, YYServiceCore.getInstance().getChannelStatus());
    }
}
