/*
 * Calls HMR.refreshToken without TestApp.init and checks that it still returns a non-null id while
 * reporting 1001 through the failure callback, with no success.
 */
package com.syroren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** With no channel registered (before init) refreshToken fails with 1001. */
@RunWith(RobolectricTestRunner.class)
public class HMRRefreshTokenNoChannelTest {
    @Test
    public void refreshTokenWithoutChannel() {
        TestApp.Outcome outcome = new TestApp.Outcome();
        assertNotNull(HMR.refreshToken("token", outcome));
        outcome.await();
        assertNull(outcome.succeeded);
        assertEquals(1001, outcome.failed.code);
    }
}
