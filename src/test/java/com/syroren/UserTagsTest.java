/*
 * Logs in as uid 91, sets two tags through UserService and checks the server's copy. It then sets
 * null and checks that the server holds an empty list. setTags reports through a RichCompletion
 * wrapping a TestApp.Outcome, so each call waits for its own result.
 */
package com.syroren;

import com.syroren._internals.user.UserService;
import com.syroren._internals.utility.RichCompletion;
import com.syroren.model.RequestId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * setTags stores the user's tags at the server; null clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTagsTest {

    @Test
    public void setTagsStoresThenNullClears() {
        TestApp.init();
        assertNull(TestApp.login(91, "cn", "token-91").failed);

        assertNull(setTags(new HashSet<>(Arrays.asList("vip", "beta"))).failed);
        // Compared as sets, so the order of the server's list does not matter.
        assertEquals(new HashSet<>(Arrays.asList("vip", "beta")), new HashSet<>(MessagingServer.tags(91)));

        assertNull(setTags(null).failed);
        assertEquals(Collections.emptyList(), MessagingServer.tags(91));
    }

    private static TestApp.Outcome setTags(Set<String> tags) {
        TestApp.Outcome outcome = new TestApp.Outcome();
        HMR.getService(UserService.class).setTags(tags, new RichCompletion(new RequestId("tags"), outcome));
        return outcome.await();
    }
}
