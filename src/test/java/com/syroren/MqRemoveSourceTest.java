/*
 * Checks that unregistering a message parser and removing sources both stop delivery. One message
 * is queued for the private source and one for the group before login. Two parsers and both
 * sources are then registered. After each removal the test posts new messages and checks the
 * parser lists, the pull count and the seqIds the server saw reported. The stages must run in the
 * order written, because each one counts on the messages of the stages before it.
 */
package com.syroren;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/** removeSource stops a source, unRegisterMsgParser stops a parser. */
@RunWith(RobolectricTestRunner.class)
public class MqRemoveSourceTest {
    private static final long UID = 105;
    private static final long GROUP = 700;

    @Test
    public void removedSourcesAndParsersStop() {
        MqKit.installTap();
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g1");
        MessagingServer.postMessage(UID, "chat", 0, "p1");
        TestApp.init();
        TestApp.login(UID, "cn", "token-105");
        MQService mq = HMR.getService(MQService.class);
        List<String> a = new CopyOnWriteArrayList<>();
        List<String> b = new CopyOnWriteArrayList<>();
        // parserB is kept in a variable because unRegisterMsgParser needs that same instance. The
        // lambda for a is never held anywhere, so it stays registered to the end.
        MQService.MsgParser parserB = (msg, from) -> b.add(msg.getContent().toStringUtf8());
        mq.registerMsgParser((msg, from) -> a.add(msg.getContent().toStringUtf8()));
        mq.registerMsgParser(parserB);
        Source group = new Source(new Source.Shared(GROUP, "sys", "cn"));
        mq.addSource(new Source(new Source.Private("chat")));
        mq.addSource(group);
        // Both queued messages have reached parser a, and each source has reported seqId 1 back to
        // the server, so the first delivery is complete before b is checked.
        TestApp.waitFor(() -> a.size() == 2 && Long.valueOf(1).equals(MessagingServer.reportedSeqId(UID, "chat", 0))
                && Long.valueOf(1).equals(MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0)));
        assertEquals(2, b.size());

        // An unregistered parser gets nothing more; the other one goes on.
        mq.unRegisterMsgParser(parserB);
        MessagingServer.postMessage(UID, "chat", 0, "p2");
        TestApp.waitFor(() -> a.size() == 3);
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g2");
        TestApp.waitFor(() -> a.size() == 4);
        MqKit.settle();
        // b still holds only the first two messages. The list is sorted because g1 and p1 come
        // from two sources in no fixed order.
        assertEquals(Arrays.asList("g1", "p1"), MqKit.sorted(b));

        // Removed (here by an equal new instance), the private source no longer pulls on a push.
        mq.removeSource(new Source(new Source.Private("chat")));
        MqKit.settle();
        // The pull count before p3 is posted; it must stay the same now that no source asks for
        // the chat stream.
        int pulls = MqKit.pulls.size();
        MessagingServer.postMessage(UID, "chat", 0, "p3");
        MqKit.settle();
        assertEquals(pulls, MqKit.pulls.size());

        // Removed, the group source is unsubscribed: its pushes reach no parser and start no pull.
        mq.removeSource(group);
        MqKit.settle();
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g3");
        MqKit.settle();
        assertEquals(pulls, MqKit.pulls.size());
        assertEquals(4, a.size());
        assertEquals(Arrays.asList("g1", "p1"), MqKit.sorted(a.subList(0, 2)));
        // p2 and g2 were awaited one at a time, so their order is fixed. p3 and g3 never reached a
        // parser.
        assertEquals(Arrays.asList("p2", "g2"), a.subList(2, 4));
        // Both reported seqIds stop at 2, because p3 and g3 were never pulled or accepted.
        assertEquals(Long.valueOf(2), MessagingServer.reportedSeqId(UID, "chat", 0));
        assertEquals(Long.valueOf(2), MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0));
    }
}
