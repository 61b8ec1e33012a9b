/*
 * Logs in as uid 81 in region cn and follows reports through UrlRecorder. It covers the
 * return-code metric for the login's RPC, two error reports under act cim2, a send report and a
 * receive report, the log lines written for HTTP 500 answers, and after a login in region us the
 * same kinds of reports on the overseas host. Status 500 is set only around the failing reports
 * and then put back to 200, because UrlRecorder.status is static and read at every connection.
 */
package com.syroren;

import com.syroren._internals.report.HiidoReporter;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.report.statis.ReportMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each report goes out as one HTTPS GET to the host of the login's region.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private static final String CHINA = "mlog.hiido.com";
    private static final String OVERSEAS = "hlog.hiido.com";
    private static final String METRICS = "klog.hiido.com";

    @Test
    public void reportsGoToTheHostOfTheRegion() throws Exception {
        UrlRecorder.install();
        TestApp.init();
        assertNull(TestApp.login(81, "cn", "token-81").failed);

        // Every RPC answer of the login reports its return code.
        Map<String, String> q = UrlRecorder.await(METRICS, "act", "returncode", "uri", "ReportUserRegion%2F1001");
        assertEquals("50216", q.get("scode"));
        assertEquals("0", q.get("code"));

        StatisticsReporter.Fields named = new StatisticsReporter.Fields();
        named.setErrInfo("lost");
        StatisticsReporter.report(StatisticsReporter.Codes.ExceptionalDispatch, named);
        q = UrlRecorder.await(CHINA, "errType", "ExceptionalDispatch");
        // The path is read from the recorded URL because query() holds only the parameters.
        assertEquals("/c.gif", UrlRecorder.matching(CHINA, "errType", "ExceptionalDispatch").get(0).getPath());
        assertEquals("cim2", q.get("act"));
        // The key is recomputed from the act and the time that was sent, so it must match exactly.
        assertEquals(HiidoReporter.actionKey("cim2", Long.parseLong(q.get("time"))), q.get("key"));
        assertEquals("5", q.get("errCode"));
        assertEquals("lost", q.get("errInfo"));
        // uid and appId come from the login, not from the Fields.
        assertEquals("81", q.get("uid"));
        assertEquals("1001", q.get("appId"));

        // A Fields built from a code alone sends no errInfo.
        StatisticsReporter.report(new StatisticsReporter.Fields(StatisticsReporter.Codes.ContinuePullErr));
        q = UrlRecorder.await(CHINA, "act", "cim2", "errCode", "3");
        assertEquals("ContinuePullErr", q.get("errType"));
        assertFalse(q.containsKey("errInfo"));

        StatisticsReporter.report2SendMsg(new ReportMessage(81L, 82L, "uuid-1", "1000", "yes"));
        q = UrlRecorder.await(CHINA, "act", "hmrp2psendmsg", "msgUuid", "uuid-1");
        assertEquals(HiidoReporter.actionKey("hmrp2psendmsg", Long.parseLong(q.get("time"))), q.get("key"));
        assertEquals("81", q.get("sUid"));
        assertEquals("82", q.get("rUid"));
        // The fifth argument "yes" comes out as offline 1; "no" comes out as 0 in the receive
        // report below.
        assertEquals("1", q.get("offline"));
        assertEquals("cn", q.get("sRegion"));

        // The message is stamped 250 ms in the past, so msgCost and the delay metric's tc must
        // both be at least 250.
        long sent = System.currentTimeMillis() - 250;
        StatisticsReporter.report2RecvMsg(new ReportMessage(82L, 81L, "uuid-2", String.valueOf(sent), "no"));
        q = UrlRecorder.await(CHINA, "act", "hmrp2precvmsg", "msgUuid", "uuid-2");
        assertEquals("0", q.get("offline"));
        assertEquals("cn", q.get("rRegion"));
        assertTrue(Long.parseLong(q.get("msgCost")) >= 250);
        q = UrlRecorder.await(METRICS, "act", "returncode", "uri", "P2PMessageDelay%2F1001");
        assertTrue(Long.parseLong(q.get("tc")) >= 250);

        // A failed request is logged; nothing is thrown and the next report still goes out.
        UrlRecorder.status = 500;
        StatisticsReporter.report(new StatisticsReporter.Fields(StatisticsReporter.Codes.UndefinedError));
        StatisticsReporter.report2SendMsg(new ReportMessage(81L, 82L, "uuid-3", "1000", "no"));
        // Both paths log the 500, and the report path's line includes "refused", the error
        // stream's text.
        awaitLog("report | Failed: [500] refused");
        awaitLog("send | Failed | host: " + CHINA + " | code: 500");
        UrlRecorder.status = 200;

        TestApp.logout();
        // Region us moves the reports to the overseas host.
        assertNull(TestApp.login(81, "us", "token-81").failed);
        StatisticsReporter.report(new StatisticsReporter.Fields(StatisticsReporter.Codes.ParseMsgErr));
        UrlRecorder.await(OVERSEAS, "act", "cim2", "errType", "ParseMsgErr");
        StatisticsReporter.report2SendMsg(new ReportMessage(81L, 82L, "uuid-4", "1000", "no"));
        assertEquals("us", UrlRecorder.await(OVERSEAS, "msgUuid", "uuid-4").get("sRegion"));
    }

    /**
     * Polls HMR.log in the app's files dir until it contains text; a file that does not exist yet
     * counts as not found.
     */
    private static void awaitLog(final String text) {
        final File log = new File(TestApp.context.getFilesDir(), "HMR.log");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text);
            }
        });
    }
}
