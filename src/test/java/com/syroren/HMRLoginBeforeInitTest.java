/*
 * Checks that a login before TestApp.init fails with 1001 and leaves the state and TestApp.events
 * untouched, then that the same uid and token log in and reach Connected once init has run.
 */
package com.syroren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A login before init fails with 1001 and leaves nothing behind; after init it works. */
@RunWith(RobolectricTestRunner.class)
public class HMRLoginBeforeInitTest {
    @Test
    public void loginBeforeInit() {
        assertEquals(1001, TestApp.login(5, "cn", "token-5").failed.code);
        assertEquals(HMR.State.Disconnected, HMR.getState());
        assertEquals(0, TestApp.events.size());

        // Init must come first, because only after it does the same login succeed.
        TestApp.init();
        assertNotNull(TestApp.login(5, "cn", "token-5").succeeded);
        assertEquals(HMR.State.Connected, HMR.getState());
    }
}
