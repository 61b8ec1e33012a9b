/*
 * Drives one group source through Source's seqId rules, using a TestMode that can start pulls
 * below the local seqId, drop pushes on their way to the source and answer the seqId load with
 * null. Five messages are posted before login. Each later stage posts, drops or replays messages,
 * then checks through waitUntil that the parser got 1 to n exactly once and in order, and that n
 * was reported to the server. The stages share got, the stored seqId under KEY and the mode's
 * counters, so they must run in the order written.
 */
package com.syroren;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.RPCPullingResponse;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.RichCompletionArg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/**
 * Source's rules: stale and overlapping messages dropped, pushes with and without a gap, seqId kept,
 * a loaded seqId of null read as none.
 */
@RunWith(RobolectricTestRunner.class)
public class MqSourceRulesTest {
    private static final long UID = 108;
    private static final long GROUP = 950;
    /**
     * The preference key of the group's stored seqId; with GROUP 950 it is
     * "950_sys_group_sys_seqid".
     */
    private static final String KEY = GROUP + "_sys_group_sys_seqid";
    private final List<Im.Msg> got = new CopyOnWriteArrayList<>();

    /**
     * A group mode whose pulls start overlap below the local seqId, whose pushes can be lost and
     * which hands out Source's push handler. With a pulling period of 1 ms a manual pull is due.
     * Its seqId load can answer null.
     */
    static final class TestMode extends Source.Shared {
        final AtomicInteger pulls = new AtomicInteger();
        /**
         * How far below the requested seqId a pull starts: with overlap 2, a pull from 5 starts at
         * 3.
         */
        volatile int overlap;
        volatile boolean losePushes;
        /**
         * Source's own handler, kept so the test can feed it pushes directly, past the losePushes
         * check.
         */
        volatile NotifyHandler handler;
        volatile boolean loadsNull;

        TestMode() {
            super(0, GROUP, "sys", "cn", null, 1);
        }

        @Override
        public void start(final NotifyHandler notifyHandler) {
            handler = notifyHandler;
            // Wraps the handler so pushes are dropped while losePushes is set; the unwrapped
            // handler stays in handler.
            super.start((prevSeqId, msg, seqId) -> {
                if (!losePushes) notifyHandler.onNotify(prevSeqId, msg, seqId);
            });
        }

        @Override
        public Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion) {
            pulls.incrementAndGet();
            // Math.max keeps the start at 0 or above: with overlap 2, a pull from seqId 1 starts
            // at 0, not at -1.
            return super.createPullingRequest(Math.max(0, seqId - overlap), isFirstDrain, completion);
        }

        @Override
        public void loadSeqId(MQService.FetchStrategy strategy, RichCompletionArg<Long> completion) {
            // Delivers null as a success rather than a failure, so that the test can show Source
            // reads it as no seqId.
            if (loadsNull) CompletionUtils.dispatchSuccess(completion, null);
            else super.loadSeqId(strategy, completion);
        }
    }

    @Test
    public void sourceKeepsItsSeqIdAndDropsWhatItHas() {
        for (int i = 1; i <= 5; i++) post(i);
        TestApp.init();
        TestApp.login(UID, "cn", "token-108");
        MQService mq = HMR.getService(MQService.class);
        mq.registerMsgParser((msg, from) -> got.add(msg));
        TestMode mode = new TestMode();
        mode.overlap = 2;
        // overlap is set before addSource, so every pull this source makes starts below the local
        // seqId.
        mq.addSource(new Source(mode));
        waitUntil(5);

        // Overlapping page: g6 and g7 are not pushed; the manual pull from 3 gets 4 to 7, and 4
        // and 5, which the source has, are dropped.
        mode.losePushes = true;
        post(6);
        post(7);
        MqKit.settle();
        // With pushes lost, g6 and g7 stay at the server and the parser still has only five
        // messages.
        assertEquals(5, got.size());
        // Pushes are turned back on before the pull so that later posts arrive; the pull itself
        // fills the gap.
        mode.losePushes = false;
        mq.pullManually();
        waitUntil(7);

        // A page of stale messages only (6 and 7) gives nothing.
        int pulls = mode.pulls.get();
        mq.pullManually();
        // Waits only for the pull to be made, because it delivers nothing that could be awaited.
        TestApp.waitFor(() -> mode.pulls.get() == pulls + 1);
        MqKit.settle();
        assertEquals(7, got.size());
        assertEquals(7, MqKit.storedSeqId(UID, KEY));

        // A push whose prev_seq_id (7) is the local seqId goes to the parser without a pull.
        post(8);
        waitUntil(8);
        assertEquals(pulls + 1, mode.pulls.get());

        // Stale pushes (prev_seq_id below the local seqId, or 0) are dropped.
        mode.handler.onNotify(6, got.get(6), 7);
        mode.handler.onNotify(0, got.get(7), 8);
        MqKit.settle();
        assertEquals(8, got.size());
        assertEquals(pulls + 1, mode.pulls.get());

        // The push of g10 (prev_seq_id 9) shows a gap: the source pulls and gets 9 and 10.
        mode.losePushes = true;
        post(9);
        MqKit.settle();
        mode.losePushes = false;
        // The local seqId is 8 while g10 carries prev_seq_id 9. One pull, not two, brings both
        // messages.
        post(10);
        waitUntil(10);
        assertEquals(pulls + 2, mode.pulls.get());

        // The stored seqId is read back at a new login: set back to 8, 9 and 10 come again.
        assertEquals(10, MqKit.storedSeqId(UID, KEY));
        TestApp.logout();
        // Written while logged out, so the next login loads 8 instead of 10. commit() writes
        // synchronously, before login reads the value.
        MqKit.prefs(UID).edit().putLong(KEY, 8).commit();
        TestApp.login(UID, "cn", "token-108");
        // Waits for both replays and for the stored seqId to come back to 10.
        TestApp.waitFor(() -> got.size() == 12 && MqKit.storedSeqId(UID, KEY) == 10);
        MqKit.settle();
        assertEquals(12, got.size());
        // The replays equal the first g9 and g10 in full, seqIds included.
        assertEquals(got.subList(8, 10), got.subList(10, 12));
        assertEquals(Long.valueOf(10), MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0));

        // A load that answers null counts as no seqId: the source pulls from 0, as after a failure.
        TestApp.logout();
        // Set while logged out, so the load made during this login answers null.
        mode.loadsNull = true;
        TestApp.login(UID, "cn", "token-108");
        // 22 is the 12 messages so far plus g1 to g10, pulled again from 0.
        TestApp.waitFor(() -> got.size() == 22);
        MqKit.settle();
        // The second pass repeats the first ten messages exactly, which shows the pull began at 0.
        assertEquals(got.subList(0, 10), got.subList(12, 22));
    }

    /**
     * Every post goes to the same group, topic "sys", channel 0. Content gn comes back with seqId
     * n, as waitUntil checks.
     */
    private static void post(int n) {
        MessagingServer.postGroupMessage(GROUP, "sys", 0, "g" + n);
    }

    /** Waits until n is reported; the parser must have had 1 to n, each once and in order. */
    private void waitUntil(long n) {
        // The >= lets the wait end even if extra copies arrived, so the exact-size assert after
        // settling can catch duplicates.
        TestApp.waitFor(() -> got.size() >= n
                && Long.valueOf(n).equals(MessagingServer.reportedGroupSeqId(UID, GROUP, "sys", 0)));
        MqKit.settle();
        assertEquals(n, got.size());
        // Index i must hold seqId i+1 and content g(i+1), so any gap, duplicate or reordering
        // fails here.
        for (int i = 0; i < n; i++) {
            assertEquals(i + 1, got.get(i).getSeqId());
            assertEquals("g" + (i + 1), got.get(i).getContent().toStringUtf8());
        }
    }
}
