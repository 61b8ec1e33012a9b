/*
 * Sends one report with mixed field values and checks the recorded query. act, time and key must
 * lead, in that order. time must be near now, and key must equal actionKey for this act and time
 * and be 32 lowercase hex characters. Values must be percent-encoded. Region Overseas sends the
 * report to the host awaited below.
 */
package com.syroren;

import com.syroren._internals.report.HiidoReporter;
import com.syroren._internals.report.HiidoReporter.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The query of a report: act, time and key first, then the fields with their values URL-encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportQueryTest {

    @Test
    public void fieldsAreUrlEncodedBehindActTimeAndKey() {
        UrlRecorder.install();
        HiidoReporter.setRegion(HiidoReporter.Region.Overseas);
        Map<String, Field> fields = new HashMap<>();
        fields.put("text", Field.from("a b&c=d"));
        fields.put("path", Field.from("é/?#%"));
        // A null Integer still goes out, as the text "null". A null String and a null map entry
        // are left out entirely.
        fields.put("count", Field.from((Integer) null));
        fields.put("absent", Field.from((String) null));
        fields.put("none", null);
        HiidoReporter.report("probe", fields);

        Map<String, String> q = UrlRecorder.await("hlog.hiido.com", "act", "probe");
        // UrlRecorder.query fills a LinkedHashMap, so the first three keys are the first three
        // parameters sent.
        assertEquals(Arrays.asList("act", "time", "key"), new ArrayList<>(q.keySet()).subList(0, 3));
        long time = Long.parseLong(q.get("time"));
        // Allows up to 60 s between the report's time in seconds and the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);
        String key = q.get("key");
        assertEquals(HiidoReporter.actionKey("probe", time), key);
        assertTrue(key.matches("[0-9a-f]{32}"));
        // A space becomes "+", while "&" and "=" are percent-escaped, as in form encoding.
        assertEquals("a+b%26c%3Dd", q.get("text"));
        assertEquals("%C3%A9%2F%3F%23%25", q.get("path"));
        assertEquals("null", q.get("count"));
        assertFalse(q.containsKey("absent"));
        assertFalse(q.containsKey("none"));
        // The six parameters are act, time, key, text, path and count.
        assertEquals(6, q.size());
    }
}
