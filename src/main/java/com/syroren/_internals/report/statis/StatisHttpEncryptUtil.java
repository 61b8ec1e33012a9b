/*
 * Puts act, the time in seconds and key in front of each act report, then sends it through the
 * inherited send and returns that result.
 */
package com.syroren._internals.report.statis;

import com.syroren._internals.report.HiidoReporter;

import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends act reports to the statistics host in the act/time/key form of HiidoReporter.report.
 */
public final class StatisHttpEncryptUtil extends MetricsHttpEncryptUtil {

    public StatisHttpEncryptUtil(String host, Proxy proxy) {
        super(host, proxy);
    }

    public boolean report(String act, Map<String, String> fields) {
        // time and key come from one clock reading, as actionKey needs.
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> query = new LinkedHashMap<>();
        query.put("act", act);
        query.put("time", String.valueOf(now));
        query.put("key", HiidoReporter.actionKey(act, now));
        // The fields go in after act, time and key, so a field with one of those names replaces
        // that value in place.
        query.putAll(fields);
        return send(query);
    }
}
