/*
 * Calls HMR.refreshToken before login, while Connected, with an empty token and after the session
 * has ended, checking the failure code or the success each time.
 */
package com.syroren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** refreshToken binds again with the new token while Connected, and fails with 1001 otherwise. */
@RunWith(RobolectricTestRunner.class)
public class HMRRefreshTokenTest {
    /**
     * Wraps one refreshToken call with its own Outcome and returns that Outcome after await, so
     * each assertion reads a finished result.
     */
    private static TestApp.Outcome refresh(String token) {
        TestApp.Outcome outcome = new TestApp.Outcome();
        HMR.refreshToken(token, outcome);
        return outcome.await();
    }

    @Test
    public void refreshToken() {
        TestApp.init();
        // Init alone is not enough: without a login the state is not Connected, so the refresh
        // gives 1001.
        assertEquals(1001, refresh("early").failed.code);

        assertNotNull(TestApp.login(11, "cn", "token-11").succeeded);
        TestApp.Outcome outcome = refresh("token-11b");
        assertNull(outcome.failed);
        assertNotNull(outcome.succeeded);
        assertEquals(HMR.State.Connected, HMR.getState());

        // The new token is the one the bind sends: an empty one is refused by the sign-in (2002),
        // and the failed bind ends the session.
        assertEquals(2002, refresh("").failed.code);
        TestApp.waitFor(() -> TestApp.events.size() == 3);
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected", "Connected->Disconnected"),
                TestApp.events);

        // The failed bind left the state Disconnected, so the refresh is refused just as before
        // login.
        assertEquals(1001, refresh("late").failed.code);
    }
}
