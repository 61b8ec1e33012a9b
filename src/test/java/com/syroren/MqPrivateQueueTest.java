/*
 * Runs private sources through a backlog of 250 messages pulled in pages, a push, and a manual
 * pull after a failed one. Three parsers are registered: one that always throws and two that
 * record. The throwing parser counts its calls, which shows that every message still reached all
 * parsers; a and b must stay equal. MqKit's tap records each pull, and the checks compare those
 * pulls with the seqIds reported to the server and the seqIds stored locally.
 */
package com.syroren;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/** A private queue pulled in pages, pushed, pulled by hand; parsers that throw. */
@RunWith(RobolectricTestRunner.class)
public class MqPrivateQueueTest {
    private static final long UID = 101;

    @Test
    public void privateQueueIsPulledPushedAndParsed() {
        MqKit.installTap();
        TestApp.init();
        TestApp.login(UID, "cn", "token-101");
        MQService mq = HMR.getService(MQService.class);
        AtomicInteger thrown = new AtomicInteger();
        List<Im.Msg> a = new CopyOnWriteArrayList<>();
        List<Im.Msg> b = new CopyOnWriteArrayList<>();
        // Its exception must not keep a and b from getting each message, as thrown matching the
        // message count, with a equal to b, shows.
        mq.registerMsgParser((msg, from) -> {
            thrown.incrementAndGet();
            throw new IllegalStateException("parser fails");
        });
        mq.registerMsgParser((msg, from) -> a.add(msg));
        mq.registerMsgParser((msg, from) -> b.add(msg));

        // 250 messages wait on the server; the new source starts from the server's seqId (0).
        for (int i = 1; i <= 250; i++) {
            MessagingServer.postMessage(UID, "chat", 0, "m" + i);
        }
        mq.addSource(new Source(new Source.Private("chat")));
        TestApp.waitFor(() -> a.size() >= 250 && Long.valueOf(250).equals(MessagingServer.reportedSeqId(UID, "chat", 0)));
        MqKit.settle();
        // 250 messages with a limit of 200 take two pages: 200 from seqId 0, then the remaining 50
        // from 200.
        assertEquals(Arrays.asList("private chat 0 from 0 limit 200", "private chat 0 from 200 limit 200"), MqKit.pulls);
        assertEquals(250, a.size());
        for (int i = 0; i < 250; i++) {
            assertEquals(i + 1, a.get(i).getSeqId());
            assertEquals("m" + (i + 1), a.get(i).getContent().toStringUtf8());
        }
        assertEquals(a, b);
        assertEquals(250, thrown.get());
        // The local store holds the last seqId, 250, under the topic's key.
        assertEquals(250, MqKit.storedSeqId(UID, "local_sequence_id_chat"));

        // A message posted later is pushed, pulled from 250 and parsed.
        MessagingServer.postMessage(UID, "chat", 0, "later");
        TestApp.waitFor(() -> a.size() == 251 && Long.valueOf(251).equals(MessagingServer.reportedSeqId(UID, "chat", 0)));
        // The push led to a third pull, starting from the stored 250.
        assertEquals("private chat 0 from 250 limit 200", MqKit.pulls.get(2));
        assertEquals("later", a.get(250).getContent().toStringUtf8());
        assertEquals(251, MqKit.storedSeqId(UID, "local_sequence_id_chat"));

        // A pull that fails leaves a message behind; pullManually fetches it for a source whose
        // pulling period (1 ms) has passed.
        MessagingServer.postMessage(UID, "inbox", 0, "first");
        // The third argument is the 1 ms pulling period; null stands in the place where
        // MqFetchStrategyTest passes a FetchStrategy.
        mq.addSource(new Source(new Source.Private("inbox", null, 1)));
        TestApp.waitFor(() -> a.size() == 252 && Long.valueOf(1).equals(MessagingServer.reportedSeqId(UID, "inbox", 0)));
        MqKit.failNextPull = true;
        MessagingServer.postMessage(UID, "inbox", 0, "left behind");
        // handle clears the flag when it makes the failing pull, so this wait ends once that pull
        // has happened.
        TestApp.waitFor(() -> !MqKit.failNextPull);
        MqKit.settle();
        // Still 252, because the failed pull left "left behind" undelivered.
        assertEquals(252, a.size());
        // The pull count before pullManually, so that only the requests it causes are compared
        // below.
        int pulls = MqKit.pulls.size();
        mq.pullManually();
        TestApp.waitFor(() -> a.size() == 253);
        MqKit.settle();
        assertEquals("left behind", a.get(252).getContent().toStringUtf8());
        // inbox is its own queue, so its second message has seqId 2.
        assertEquals(2, a.get(252).getSeqId());
        assertEquals(a, b);
        assertEquals(253, thrown.get());
        // Only the inbox was due: chat, pulled a moment ago, is not pulled again.
        assertEquals(Arrays.asList("private inbox 0 from 1 limit 200"), MqKit.pulls.subList(pulls, MqKit.pulls.size()));
        assertEquals(Long.valueOf(2), MessagingServer.reportedSeqId(UID, "inbox", 0));
    }
}
