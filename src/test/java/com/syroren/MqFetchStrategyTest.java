/*
 * Checks where a private source starts pulling under each MQService.FetchStrategy after the same
 * user logs out and in again. The parser sorts contents into chat or news by the source's topic.
 * relogin logs out, lets the caller post or edit stored state while offline, then logs in. Each
 * block waits for the expected size, calls settle, then compares exactly. The strategy set on the
 * service carries into later blocks and the lists are never cleared, so the expected lists grow
 * block by block.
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
import static org.junit.Assert.assertNotNull;

/** Where a source starts after logout and a new login of the same user. */
@RunWith(RobolectricTestRunner.class)
public class MqFetchStrategyTest {
    private static final long UID = 102;
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private final List<String> news = new CopyOnWriteArrayList<>();

    @Test
    public void eachFetchStrategyStartsWhereItShould() {
        TestApp.init();
        TestApp.login(UID, "cn", "token-102");
        MQService mq = HMR.getService(MQService.class);
        mq.registerMsgParser((msg, from) ->
                ("chat".equals(from.getMode().topicName()) ? chat : news).add(msg.getContent().toStringUtf8()));
        post("chat", "c1", "c2", "c3");
        post("news", "n1", "n2");
        mq.addSource(new Source(new Source.Private("chat")));
        // This mode carries its own ReloadHistories, and the assertions after the first relogin
        // show it wins over the service's default.
        mq.addSource(new Source(new Source.Private("news", MQService.FetchStrategy.ReloadHistories)));
        TestApp.waitFor(() -> chat.size() == 3 && news.size() == 2);

        // Continuously (the default) goes on from the stored seqId; the mode's ReloadHistories wins
        // for "news", which gets all of its messages again.
        relogin(() -> post("chat", "c4", "c5"));
        TestApp.waitFor(() -> chat.size() == 5 && news.size() == 4);
        // settle after the wait gives late duplicates time to arrive, so the exact comparison
        // would catch extra messages.
        MqKit.settle();
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5"), chat);
        assertEquals(Arrays.asList("n1", "n2", "n1", "n2"), news);

        // ReloadHistories set on the service starts from 0.
        mq.setFetchStrategy(MQService.FetchStrategy.ReloadHistories);
        relogin(() -> { });
        // chat goes from 5 to 10 because all five messages come again from seqId 0.
        TestApp.waitFor(() -> chat.size() == 10);
        MqKit.settle();
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c1", "c2", "c3", "c4", "c5"), chat);

        // IgnoreBefore starts at the newest message and gets only what comes after.
        mq.setFetchStrategy(MQService.FetchStrategy.IgnoreBefore);
        relogin(() -> post("chat", "c6"));
        // IgnoreBefore reports the newest seqId, 6, without delivering c6, so chat stays at 10.
        TestApp.waitFor(() -> Long.valueOf(6).equals(MessagingServer.reportedSeqId(UID, "chat", 0)));
        // A push during the (empty) first pull is acted on at the next timer pulse.
        post("chat", "c7");
        // Moving time on by 61000 ms brings the timer pulse that fetches c7.
        TestApp.passTime(61000);
        TestApp.waitFor(() -> chat.size() == 11);
        MqKit.settle();
        assertEquals(Arrays.asList("c7"), chat.subList(10, chat.size()));

        // SkipFetched starts at the seqId the server holds (7), not at the one stored here (2).
        mq.setFetchStrategy(MQService.FetchStrategy.SkipFetched);
        relogin(() -> {
            // The stored seqId is lowered to 2 while logged out, so starting from the store would
            // repeat c3 to c7; only c8 is expected.
            MqKit.prefs(UID).edit().putLong("local_sequence_id_chat", 2).commit();
            post("chat", "c8");
        });
        TestApp.waitFor(() -> chat.size() == 12);
        MqKit.settle();
        assertEquals(Arrays.asList("c8"), chat.subList(11, chat.size()));
        assertEquals(Long.valueOf(8), MessagingServer.reportedSeqId(UID, "chat", 0));
    }

    /** Logs out, runs meanwhile, logs the same user in again. */
    private static void relogin(Runnable meanwhile) {
        TestApp.logout();
        // meanwhile runs while logged out, so anything it posts cannot be pushed and has to be
        // fetched at the next login.
        meanwhile.run();
        assertNotNull(TestApp.login(UID, "cn", "token-102").succeeded);
    }

    private static void post(String topic, String... contents) {
        for (String content : contents) {
            // Every post goes to queue 0, the queue whose reported seqId the test reads.
            MessagingServer.postMessage(UID, topic, 0, content);
        }
    }
}
