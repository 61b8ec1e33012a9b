/*
 * Walks one session through HMR.login: argument checks that fail early, a token the sign-in
 * refuses, and a good login whose RequestId comes back through onSuccess. It goes on to a later
 * token expiry, a second login refused while Connected, and reopening services that are already
 * open. TestApp.events collects state changes as "From->To" strings plus listener notes such as
 * "expired", so each step asserts on that list and clears or trims it before the next.
 * MessagingServer is driven directly to reject tokens, and is read to check the region the client
 * reported.
 */
package com.syroren;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.utility.PrefStorage;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.RequestId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Login, the mistakes it checks, a refused token and a later good login; services opened
 * again while open still answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HMRLoginTest {
    @Test
    public void login() {
        TestApp.init();

        // The mistakes checked up front fail with their code and leave the state as it was.
        assertEquals(2001, TestApp.login(-1, "cn", "t").failed.code);
        // A region made only of a space gives the same 2001 as the negative uid above.
        assertEquals(2001, TestApp.login(7, " ", "t").failed.code);
        assertEquals(HMR.State.Disconnected, HMR.getState());
        assertEquals(0, TestApp.events.size());

        // A token the sign-in refuses: 2002, back to Disconnected, nothing left open.
        assertEquals(2002, TestApp.login(7, "cn", "").failed.code);
        assertEquals(HMR.State.Disconnected, HMR.getState());
        assertNull(HMR.getMe());
        // Exactly two transitions: the refused bind passed through Connecting and came straight
        // back, with no Connected in between.
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Disconnected"), TestApp.events);
        TestApp.events.clear();

        // A good token: Connecting, then Connected; onSuccess gets the id login returned.
        TestApp.Outcome outcome = new TestApp.Outcome();
        // HMR.login is called directly rather than through TestApp.login, so the returned
        // RequestId can be compared by identity with the one onSuccess delivered.
        RequestId id = HMR.login(7, "cn", "token-7", outcome);
        outcome.await();
        assertNull(outcome.failed);
        assertSame(id, outcome.succeeded);
        assertEquals(HMR.State.Connected, HMR.getState());
        assertEquals(Long.valueOf(7), HMR.getMe());
        assertEquals(Arrays.asList("Disconnected->Connecting", "Connecting->Connected"), TestApp.events);
        // MQServiceImpl opened after the bind: its region report reached the server.
        TestApp.waitFor(() -> "cn".equals(MessagingServer.region(7)));

        // Nothing of the refused login is left attached: an expired token is told once.
        MessagingServer.rejectToken(7, 2003);
        TestApp.waitFor(() -> TestApp.events.contains("expired"));
        // Removing "expired" leaves only the good login's two transitions, which the size check
        // after the second login relies on.
        TestApp.events.remove("expired");

        // A second login fails with 1011 and keeps the first session (queued after any second "expired").
        assertEquals(1011, TestApp.login(8, "cn", "token-8").failed.code);
        assertEquals(HMR.State.Connected, HMR.getState());
        assertEquals(Long.valueOf(7), HMR.getMe());
        // Still 2, because the refused second login added no transition, and a repeated "expired"
        // queued before it would have made it 3.
        assertEquals(2, TestApp.events.size());

        // The storage and the queue service, opened again while open, answer success.
        List<String> answers = new CopyOnWriteArrayList<>();
        // The queue service is cast to ServiceProvider.Service so that both can be reopened
        // through the same openService call.
        for (ServiceProvider.Service service : Arrays.asList(PrefStorage.storage(), (ServiceProvider.Service) HMR.getService(MQService.class))) {
            service.openService(new RichCompletion().onSuccess(() -> answers.add("open")));
        }
        // Waiting for 2 answers means both reopened services reported success.
        TestApp.waitFor(() -> answers.size() == 2);
    }
}
