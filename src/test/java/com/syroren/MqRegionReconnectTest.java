/*
 * Logs in with region us and checks that the region reaches the server. It then follows a private
 * and a shared source through a dropped connection, and through a channel closed and reopened
 * around a timer pulse. Messages posted while the connection is down are not pushed and must come
 * from the pulls after restoreConnection. The channel part sets MqKit.failNextPull, so the first
 * pull after rebinding fails and only the following pulse brings p3.
 */
package com.syroren;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/**
 * The region is reported at open; every source pulls after a reconnect; timer
 * pulses go on after one that came while the channel was unbound.
 */
@RunWith(RobolectricTestRunner.class)
public class MqRegionReconnectTest {
    private static final long UID = 107;
    private static final long GROUP = 900;

    @Test
    public void regionIsReportedAndSourcesPullAfterReconnect() {
        // Posted before the tap and the login, so each source's first pull finds one message.
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g1");
        MessagingServer.postMessage(UID, "chat", 0, "p1");
        MqKit.installTap();
        TestApp.init();
        TestApp.login(UID, "us", "token-107");
        TestApp.waitFor(() -> "us".equals(MessagingServer.region(UID)));

        MQService mq = HMR.getService(MQService.class);
        List<String> got = new CopyOnWriteArrayList<>();
        mq.registerMsgParser((msg, from) -> got.add(msg.getContent().toStringUtf8()));
        mq.addSource(new Source(new Source.Private("chat")));
        mq.addSource(new Source(new Source.Shared(GROUP, "sys", "us")));
        TestApp.waitFor(() -> got.size() == 2 && Long.valueOf(1).equals(MessagingServer.reportedSeqId(UID, "chat", 0))
                && Long.valueOf(1).equals(MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0)));

        // While the connection is down, pushes are lost.
        MessagingServer.dropConnection();
        MessagingServer.postMessage(UID, "chat", 0, "p2");
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g2");
        MqKit.settle();
        // Still 2 after settle: nothing arrived while the connection was down.
        assertEquals(2, got.size());

        // Restored (status 6), both sources pull.
        MessagingServer.restoreConnection();
        TestApp.waitFor(() -> got.size() == 4);
        MqKit.settle();
        // Sorted, because the two sources' pulls finish in no fixed order.
        assertEquals(Arrays.asList("g1", "g2", "p1", "p2"), MqKit.sorted(got));
        assertEquals(Long.valueOf(2), MessagingServer.reportedSeqId(UID, "chat", 0));
        assertEquals(Long.valueOf(2), MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0));

        // The channel unbinds (status 0), a timer pulse comes, the channel binds again and the
        // private pull fails: the next timer pulse pulls p3.
        ServiceProvider.Service channel = (ServiceProvider.Service) HMR.getService(Channel.class);
        channel.closeService();
        MessagingServer.postMessage(UID, "chat", 0, "p3");
        MqKit.settle();
        // This pulse comes while the channel is unbound; the last step checks that later pulses
        // still pull.
        TestApp.passTime(61000);
        MqKit.failNextPull = true;
        channel.openService(new RichCompletion());
        TestApp.waitFor(() -> !MqKit.failNextPull);
        MqKit.settle();
        // Still 4, because the pull after rebinding failed and p3 waits for the next pulse.
        assertEquals(4, got.size());
        TestApp.passTime(61000);
        TestApp.waitFor(() -> got.size() == 5);
    }
}
