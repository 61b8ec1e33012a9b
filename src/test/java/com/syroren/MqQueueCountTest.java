/*
 * Sets the server's queue count for the user to 3 before login and checks that one private and one
 * shared source each read queues 0, 1 and 2. The parser records "<source> <content>", where the
 * source's text shows the queue. The copies pull and push on paths with no fixed order, so lists
 * are compared sorted. Later blocks post live messages, log in again to check the copies are not
 * doubled, and remove the private source to check its copies stop.
 */
package com.syroren;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/** With a queue count of 3, every source gets copies for queues 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class MqQueueCountTest {
    private static final long UID = 104;
    private static final long GROUP = 600;
    /**
     * The six lines expected whenever each queue of both sources gets one message, already in
     * sorted order.
     */
    private static final List<String> ALL = Arrays.asList(
            "PrivateSource(0, chat) p0", "PrivateSource(1, chat) p1", "PrivateSource(2, chat) p2",
            "SharedSource(0, 600, sys) g0", "SharedSource(1, 600, sys) g1", "SharedSource(2, 600, sys) g2");
    // "<source name> <content>" as the parser saw it.
    private final List<String> got = new CopyOnWriteArrayList<>();

    @Test
    public void queueCopiesPullTheirQueues() {
        // Set and posted before init and login, so the first pulls find one message in each queue.
        MessagingServer.setQueueCount(UID, 3);
        for (int queue = 0; queue < 3; queue++) {
            MessagingServer.postMessage(UID, "chat", queue, "p" + queue);
            MessagingServer.postGroupMessage(GROUP, "sys", queue, "g" + queue);
        }
        TestApp.init();
        TestApp.login(UID, "cn", "token-104");
        MQService mq = HMR.getService(MQService.class);
        mq.registerMsgParser((msg, from) -> got.add(from + " " + msg.getContent().toStringUtf8()));
        Source chat = new Source(new Source.Private("chat"));
        mq.addSource(chat);
        mq.addSource(new Source(new Source.Shared(GROUP, "sys", "cn")));
        // Each queue holds one message, so all six queues report seqId 1.
        TestApp.waitFor(() -> got.size() == 6 && allReported(1));
        MqKit.settle();
        assertEquals(ALL, MqKit.sorted(got));

        // Messages posted now are pushed to the copies as well.
        got.clear();
        for (int queue = 0; queue < 3; queue++) {
            MessagingServer.postMessage(UID, "chat", queue, "p" + queue);
            MessagingServer.postGroupMessage(GROUP, "sys", queue, "g" + queue);
        }
        // A second message per queue moves every reported seqId to 2.
        TestApp.waitFor(() -> got.size() == 6 && allReported(2));
        MqKit.settle();
        assertEquals(ALL, MqKit.sorted(got));

        // After a new login the copies are not doubled: each message, pulled or pushed, comes once.
        TestApp.logout();
        got.clear();
        MessagingServer.postMessage(UID, "chat", 1, "offline");
        MessagingServer.postGroupMessage(GROUP, "sys", 2, "offline");
        TestApp.login(UID, "cn", "token-104");
        // Chat queue 1 and sys queue 2 each already held 2 messages, so "offline" is seqId 3
        // there.
        TestApp.waitFor(() -> got.size() >= 2 && Long.valueOf(3).equals(MessagingServer.reportedSeqId(UID, "chat", 1))
                && Long.valueOf(3).equals(MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 2)));
        MessagingServer.postMessage(UID, "chat", 1, "again");
        MessagingServer.postGroupMessage(GROUP, "sys", 2, "again");
        TestApp.waitFor(() -> got.size() >= 4);
        MqKit.settle();
        // Exactly four lines: had the copies been added again at login, each message would appear
        // twice.
        assertEquals(Arrays.asList("PrivateSource(1, chat) again", "PrivateSource(1, chat) offline",
                "SharedSource(2, 600, sys) again", "SharedSource(2, 600, sys) offline"), MqKit.sorted(got));

        // Removing the source stops its copies as well.
        mq.removeSource(chat);
        // settle lets the removal finish before the posts below.
        MqKit.settle();
        got.clear();
        MessagingServer.postMessage(UID, "chat", 0, "gone");
        MessagingServer.postMessage(UID, "chat", 1, "gone");
        MessagingServer.postGroupMessage(GROUP, "sys", 1, "kept");
        TestApp.waitFor(() -> got.size() >= 1);
        MqKit.settle();
        // Nothing comes from chat queue 0 or 1 because the copies went with the source, while the
        // shared source still gets queue 1.
        assertEquals(Collections.singletonList("SharedSource(1, 600, sys) kept"), got);
    }

    /** Whether every private and group queue has reported seqId to the server. */
    private static boolean allReported(long seqId) {
        for (int queue = 0; queue < 3; queue++) {
            if (!Long.valueOf(seqId).equals(MessagingServer.reportedSeqId(UID, "chat", queue))
                    || !Long.valueOf(seqId).equals(MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", queue))) {
                return false;
            }
        }
        return true;
    }
}
