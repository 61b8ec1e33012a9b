/*
 * Feeds messages straight to Source.checkIntegrity for an unchecked source, a private one and a
 * shared one, then checks the gap reports the server received. msg builds each message with its
 * seqId equal to integrity_check_seq plus 100, so the reports name seqIds. For private chat, 8
 * followed by 10 gives "106 chat 0 108 110".
 */
package com.syroren;

import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.MessagingServer;

import static org.junit.Assert.assertEquals;

/** checkIntegrity reports gaps in integrity_check_seq, and only those. */
@RunWith(RobolectricTestRunner.class)
public class MqIntegrityTest {
    private static final long UID = 106;

    @Test
    public void gapsInIntegritySeqAreReported() {
        TestApp.init();
        TestApp.login(UID, "cn", "token-106");

        // Without setCheckIntegrity(true) nothing is checked.
        Source unchecked = new Source(new Source.Private("chat"));
        // Integrity checking is off by default: 7 then 9 would be a gap, yet nothing is reported.
        unchecked.checkIntegrity(msg(1, 7));
        unchecked.checkIntegrity(msg(1, 9));

        Source.Private privateMode = new Source.Private("chat");
        privateMode.setCheckIntegrity(true);
        Source privateSource = new Source(privateMode);
        privateSource.checkIntegrity(msg(1, 7));  // the first message only sets the baseline
        privateSource.checkIntegrity(msg(1, 8));  // follows 7: nothing to report
        privateSource.checkIntegrity(msg(1, 10)); // 9 is missing: reported by seq ids, 108 -> 110
        privateSource.checkIntegrity(msg(2, 20)); // a new term sets a new baseline
        privateSource.checkIntegrity(msg(2, 21));

        Source.Shared sharedMode = new Source.Shared(800, "sys", "cn");
        sharedMode.setCheckIntegrity(true);
        Source sharedSource = new Source(sharedMode);
        sharedSource.checkIntegrity(msg(1, 3));
        sharedSource.checkIntegrity(msg(1, 4));
        sharedSource.checkIntegrity(msg(1, 7)); // 5 and 6 are missing: 104 -> 107

        // The wait is for at least two reports, and settle then gives any extra report time to
        // appear before the exact list check.
        TestApp.waitFor(() -> MessagingServer.integrityReports().size() >= 2);
        MqKit.settle();
        assertEquals(Arrays.asList("106 chat 0 108 110", "106 group 800 sys 0 104 107"), MessagingServer.integrityReports());
    }

    /** A message with this term and integrity_check_seq, and the seq id 100 above it. */
    private static Im.Msg msg(long term, int integritySeq) {
        return Im.Msg.newBuilder().setTerm(term).setIntegrityCheckSeq(integritySeq).setSeqId(integritySeq + 100).build();
    }
}
