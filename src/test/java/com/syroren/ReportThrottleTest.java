/*
 * Sends nine reports for each of four codes, with frequency 3 set on one code and 1 on another. It
 * then waits for a final UndefinedError report and collects what reached the China host for each
 * errCode. Each report's errInfo carries its call number, so the lists show exactly which calls
 * got through.
 */
package com.syroren;

import com.syroren._internals.report.HiidoReporter;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.report.StatisticsReporter.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * StatisticsReporter.report(code, fields): only the named codes 5 to 7 are sent, and a frequency
 * n sends every nth report of its code.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportThrottleTest {
    private static final String HOST = "mlog.hiido.com";

    @Test
    public void frequencySendsEveryNthReportOfItsCode() {
        UrlRecorder.install();
        HiidoReporter.setRegion(HiidoReporter.Region.China);
        // Frequency 3 sends calls 3, 6 and 9 out of nine; frequency 1 sends all nine.
        StatisticsReporter.Frequencies.put(Codes.ExceptionalDispatch, 3);
        StatisticsReporter.Frequencies.put(Codes.NotResetIsDraining, 1);

        for (int i = 1; i <= 9; i++) {
            StatisticsReporter.report(Codes.ExceptionalDispatch, fields("" + i));
            StatisticsReporter.report(Codes.NotResetIsDraining, fields("" + i));
            // ImpossibleScene has no frequency set here and is expected to go out all nine times.
            StatisticsReporter.report(Codes.ImpossibleScene, fields("" + i));
            StatisticsReporter.report(Codes.ParseMsgErr, fields("" + i));
        }
        // The queue sends in order: once this one is out, all the others have been handled.
        StatisticsReporter.report(new StatisticsReporter.Fields(Codes.UndefinedError));
        // UndefinedError is matched by errCode 999.
        UrlRecorder.await(HOST, "errCode", "999");

        assertEquals(Arrays.asList("3", "6", "9"), sent(Codes.ExceptionalDispatch));
        assertEquals(9, sent(Codes.NotResetIsDraining).size());
        assertEquals(9, sent(Codes.ImpossibleScene).size());
        assertEquals(0, sent(Codes.ParseMsgErr).size());
    }

    private static StatisticsReporter.Fields fields(String call) {
        StatisticsReporter.Fields fields = new StatisticsReporter.Fields();
        fields.setErrInfo(call);
        return fields;
    }

    /**
     * Returns the errInfo values in recording order, which is the order the queue sent them in.
     */
    private static List<String> sent(int code) {
        List<String> calls = new ArrayList<>();
        for (URL url : UrlRecorder.matching(HOST, "errCode", "" + code)) {
            calls.add(UrlRecorder.query(url).get("errInfo"));
        }
        return calls;
    }
}
