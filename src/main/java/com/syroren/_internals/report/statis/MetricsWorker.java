/*
 * Builds string field maps for report calls and hands each to a sender at once, with no batching
 * or retry. Act reports go through statis.report, which adds act, time and key. Return codes and
 * counts go through metrics.send, with act placed first in the map. Every map carries appKey.
 * Fields keep insertion order, and the boolean results of both senders are dropped.
 */
package com.syroren._internals.report.statis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends each report at once: act reports to the statistics host, return codes and counts to the
 * metrics host, each with the app key.
 */
public final class MetricsWorker {
    private final String appKey;
    private final MetricsHttpEncryptUtil metrics;
    private final StatisHttpEncryptUtil statis;

    public MetricsWorker(String appKey, MetricsHttpEncryptUtil metrics, StatisHttpEncryptUtil statis) {
        this.appKey = appKey;
        this.metrics = metrics;
        this.statis = statis;
    }

    /**
     * Any of the maps may be null.
     */
    public void reportHiidoTemporary(String act, Map<String, Integer> ints, Map<String, Long> longs,
                                     Map<String, String> strings) {
        // A LinkedHashMap keeps the given order. A later map's key replaces an earlier value in
        // its old place, so strings win over longs and longs over ints, and a key named appkey in
        // any of them overrides appKey.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("appkey", appKey);
        putAll(fields, ints);
        putAll(fields, longs);
        putAll(fields, strings);
        statis.report(act, fields);
    }

    public void reportReturnCode(int scode, String uri, long timeConsumption, String code) {
        metrics.send(returnCodeFields("returncode", scode, uri, timeConsumption, code));
    }

    public void reportReturnCodeTemporary(int scode, String uri, long timeConsumption, String code) {
        metrics.send(returnCodeFields("returncodetemporary", scode, uri, timeConsumption, code));
    }

    public void reportCount(int scode, String uri, String countName, long count) {
        metrics.send(countFields(scode, uri, countName, count));
    }

    public void reportCount(int scode, String uri, String countName, long count, int realTime) {
        Map<String, String> fields = countFields(scode, uri, countName, count);
        // realtime goes last, after count.
        fields.put("realtime", String.valueOf(realTime));
        metrics.send(fields);
    }

    private Map<String, String> returnCodeFields(String act, int scode, String uri, long timeConsumption, String code) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("act", act);
        fields.put("appkey", appKey);
        fields.put("scode", String.valueOf(scode));
        fields.put("uri", uri);
        fields.put("tc", String.valueOf(timeConsumption));
        fields.put("code", code);
        return fields;
    }

    private Map<String, String> countFields(int scode, String uri, String countName, long count) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("act", "count");
        fields.put("appkey", appKey);
        fields.put("scode", String.valueOf(scode));
        fields.put("uri", uri);
        fields.put("counter", countName);
        fields.put("count", String.valueOf(count));
        return fields;
    }

    /**
     * Values become text with String.valueOf, so a null value is sent as "null", and a null map
     * adds nothing.
     */
    private static void putAll(Map<String, String> fields, Map<String, ? extends Object> values) {
        if (values == null) return;
        for (Map.Entry<String, ? extends Object> entry : values.entrySet()) {
            fields.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }
}
