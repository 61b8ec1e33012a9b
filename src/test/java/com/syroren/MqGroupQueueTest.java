/*
 * Follows one shared group source through a first pull, an in-order push and a push that reveals a
 * gap. MqKit's tap records each pull request, so the test can assert exactly which pulls were
 * made. reported() reads the seqId the client last reported for queue 0 of the group. installTap
 * runs before init so the tap is in place for the first pull.
 */
package com.syroren;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/** A group queue, pulled, then pushed with and without a gap. */
@RunWith(RobolectricTestRunner.class)
public class MqGroupQueueTest {
    private static final long UID = 103;
    private static final long GROUP = 500;
    /**
     * The groupcast name passed to unSubscribeGroupcast and subscribeGroupcast below to stop and
     * resume the broadcasts of GROUP.
     */
    private static final String STR_GROUP = "hummer:1001:sys:500";

    @Test
    public void groupQueueIsPulledAndPushed() {
        MqKit.installTap();
        TestApp.init();
        TestApp.login(UID, "cn", "token-103");
        MQService mq = HMR.getService(MQService.class);
        List<Im.Msg> got = new CopyOnWriteArrayList<>();
        mq.registerMsgParser((msg, from) -> got.add(msg));

        // Subscribes to the string group and pulls what the group holds.
        post("g1");
        post("g2");
        mq.addSource(new Source(new Source.Shared(GROUP, "sys", "cn")));
        TestApp.waitFor(() -> got.size() == 2 && Long.valueOf(2).equals(reported()));
        // A single pull from 0 with limit 200 brought both g1 and g2.
        assertEquals(Arrays.asList("group 500 sys 0 from 0 limit 200"), MqKit.pulls);

        // prev_seq_id 2 equals the local seqId: the pushed message goes straight to the parser.
        post("g3");
        TestApp.waitFor(() -> got.size() == 3 && Long.valueOf(3).equals(reported()));
        MqKit.settle();
        // Still one pull: g3 was delivered without a further request.
        assertEquals(1, MqKit.pulls.size());

        // The broadcasts of g4 and g5 are lost; the push of g6 (prev_seq_id 5) shows the gap and
        // the missing ones are pulled.
        HMR.getService(Channel.class).unSubscribeGroupcast(STR_GROUP, null);
        post("g4");
        post("g5");
        MqKit.settle();
        // After settle the count is still 3, so g4 and g5 never arrived while unsubscribed.
        assertEquals(3, got.size());
        HMR.getService(Channel.class).subscribeGroupcast(STR_GROUP, null);
        post("g6");
        TestApp.waitFor(() -> got.size() == 6 && Long.valueOf(6).equals(reported()));
        MqKit.settle();
        // The second pull starts from 3, the last seqId held locally. The loop below shows that
        // seqIds 1 to 6 reached the parser once each and in order.
        assertEquals(Arrays.asList("group 500 sys 0 from 0 limit 200", "group 500 sys 0 from 3 limit 200"), MqKit.pulls);
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 1, got.get(i).getSeqId());
            assertEquals("g" + (i + 1), got.get(i).getContent().toStringUtf8());
        }
    }

    private static void post(String content) {
        MessagingServer.postGroupMessage(GROUP, "sys", 0, content);
    }

    private static Long reported() {
        return MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0);
    }
}
