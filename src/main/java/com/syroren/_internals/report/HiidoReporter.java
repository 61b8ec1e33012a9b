/*
 * Sends analytics events to remote statistics hosts from a background queue. setRegion picks the
 * event host and the metrics host and builds the MetricsWorker, so it has to run before any report
 * call can reach a server. report turns a map of Field values into a signed query string and sends
 * it as a GET to /c.gif. The query carries the act, a timestamp in seconds and a key hashed from
 * both. reportAct and the return-code and count helpers instead hand their data to the
 * MetricsWorker. Every network call runs as a task on reportQueue, and its failures are logged
 * rather than thrown to the caller.
 */
package com.syroren._internals.report;

import android.text.TextUtils;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.report.statis.MetricsHttpEncryptUtil;
import com.syroren._internals.report.statis.MetricsWorker;
import com.syroren._internals.report.statis.StatisHttpEncryptUtil;
import com.syroren._internals.utility.DispatchQueue;
import com.syroren._internals.utility.HMRContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HiidoReporter {

    public static String TAG = "Reporter";

    /**
     * Every upload in this class is posted here with async, so the caller's thread never waits on
     * the network.
     */
    public static final DispatchQueue reportQueue = new DispatchQueue(
            new DispatchQueue.WorkerHandler("hmr_report")
    );

    public enum Region {
        China,
        Overseas
    }

    /**
     * Both hosts are null until setRegion assigns them; report builds its URL from host each time
     * a task runs.
     */
    private static String host;
    private static String metricsHost;

    /**
     * Rebuilt on every setRegion call, so the reporting helpers use whichever hosts were current
     * at the last call.
     */
    private static MetricsWorker metricsWorker;

    /**
     * Both regions share the same metrics host and differ only in the event host. After the
     * switch, the worker is always rebuilt from the current host values.
     */
    public static void setRegion(Region region) {
        switch (region) {
            case China: {
                host = "mlog.hiido.com";
                metricsHost = "klog.hiido.com";
            } break;
            case Overseas: {
                host = "hlog.hiido.com";
                metricsHost = "klog.hiido.com";
            } break;
            default: {
                Log.e("HiidoReporter",
                        Trace.method("setRegion").info("hiido.Reporter | Unknown region: ", region)
                );
            } break;
        }
        metricsWorker = new MetricsWorker(
                "YOUR_HIIDO_APP_KEY",
                new MetricsHttpEncryptUtil(metricsHost, null),
                new StatisHttpEncryptUtil(host, null));
    }

    /**
     * Holds a value as text. A null Integer or Long becomes the string "null", not a null Field,
     * so it passes isAcceptableField and is sent as that text. A null String gives a Field with no
     * value, which isAcceptableField rejects.
     */
    public static class Field {
        private String value;

        public static Field from(Integer value) {
            return new Field(String.valueOf(value));
        }

        public static Field from(Long value) {
            return new Field(String.valueOf(value));
        }

        public static Field from(String value) {
            return new Field(value);
        }

        @Override
        public String toString() {
            return value;
        }

        private Field(String value) {
            this.value = value;
        }
    }

    /**
     * Copies the three typed maps into one map of text Fields. They are copied in the order ints,
     * longs, strings, so on a duplicate key the later map wins: a key in both ints and strings
     * keeps the string value.
     */
    public static Map<String, Field> makeFields(Map<String, Integer> ints, Map<String, Long> longs, Map<String, String> strings) {
        HashMap<String, Field> map = new HashMap<>();

        for (Map.Entry<String, Integer> entry : ints.entrySet()) {
            map.put(entry.getKey(), Field.from(entry.getValue()));
        }

        for (Map.Entry<String, Long> entry : longs.entrySet()) {
            map.put(entry.getKey(), Field.from(entry.getValue()));
        }

        for (Map.Entry<String, String> entry : strings.entrySet()) {
            map.put(entry.getKey(), Field.from(entry.getValue()));
        }

        return map;
    }

    /**
     * Fields are logged on the caller's thread. The query is built and the request sent later, on
     * reportQueue.
     */
    public static void report(String act, Map<String, Field> fields) {
        Log.i(TAG, "report | " + String.valueOf(fields));

        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;

                try {
                    // A null query means no key could be hashed, and the event is then dropped
                    // without a request.
                    String query = queryString(act, fields);
                    if (query == null) {
                        return;
                    }

                    URL url = new URL(String.format(Locale.US, "https://%s/c.gif?%s", host, query));
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");
                    // The request waits up to 10 s to connect and 6 s for a read.
                    conn.setReadTimeout(6000);
                    conn.setConnectTimeout(10000);

                    int responseCode = conn.getResponseCode();
                    if (responseCode != 200) {
                        // On a non-200 code, the server's error body is read into the log. No
                        // retry is made.
                        String failure = getStringFromInputStream(conn.getErrorStream());
                        Log.w(TAG, "report | Failed: [" + responseCode + "] " + failure);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "report | Exception: " + e.getLocalizedMessage());

                } finally {
                    if (conn != null) {
                        // Runs on success, failure and early return alike, so each task releases
                        // its connection.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Defers the whole call to reportQueue. Any Throwable from the worker is caught and logged, so
     * nothing reaches the caller.
     */
    public static void reportAct(String act, Map<String, Integer> ints, Map<String, Long> longs, Map<String, String> strings) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {

                    metricsWorker.reportHiidoTemporary(act, ints, longs, strings);

                } catch (Throwable t) {
                    Log.e(TAG, String.format(Locale.US, "reportStatisticContentTemporary error:%s", t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * report Link_return_code
     * @param scode
     * @param uri       uri
     * @param timeConsumption request time consumption
     * @param code      code
     */
    private static void reportReturnCode(final int scode, final String uri, final long timeConsumption, final String code) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportReturnCode(scode, uri, timeConsumption, code);
                } catch (Throwable t) {
                    Log.e(TAG, String.format(Locale.US, "reportReturnCode error:%s", t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * report Link_return_code Temporary
     * @param scode
     * @param uri       uri
     * @param timeConsumption request time consumption
     * @param code      code
     */
    private static void reportReturnCodeTemporary(final int scode, final String uri, final long timeConsumption, final String code) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportReturnCodeTemporary(scode, uri, timeConsumption, code);
                } catch (Throwable t) {
                    Log.e(TAG, String.format(Locale.US, "reportReturnCodeTemporary error:%s", t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * @param funcName The function name
     * @param timeConsumption The time duration
     * @param code The result
     *
     */
    public static void batchReportReturnCode(String funcName, long timeConsumption, int code) {
        if (timeConsumption < 0) {
            return;
        }
        String uri = funcName + "/" + HMRContext.appId;
        reportReturnCode(50216, uri, timeConsumption, String.valueOf(code));
    }

    private static void reportCount(final int scode, final String uri, final String countName, final long count) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportCount(scode, uri, countName, count);
                } catch (Throwable t) {
                    Log.e(TAG, String.format(Locale.US, "report count error:%s", t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Same as the four-argument form, but passes realTime through to the worker.
     */
    private static void reportCount(final int scode, final String uri, final String countName, final long count, final int realTime) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportCount(scode, uri, countName, count, realTime);
                } catch (Throwable t) {
                    Log.e(TAG, String.format(Locale.US, "reportCount error:%s", t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * The timestamp is whole seconds, and the same value goes into both time= and the key, so the
     * two always match. The act, time and key come first; the fields follow in the HashMap's
     * iteration order, which is not fixed. Only values are URL-encoded, so keys must already be
     * safe in a query.
     */
    private static String queryString(String act, Map<String, Field> fields) throws InvalidParameterException {
        long now = System.currentTimeMillis() / 1000;
        String key = actionKey(act, now);
        if (key == null) { return null; }

        List<String> components = new ArrayList<>();

        components.add(String.format(Locale.US, "act=%s", act));
        components.add(String.format(Locale.US, "time=%d", now));
        components.add(String.format(Locale.US, "key=%s", key));

        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            Field field = entry.getValue();

            // A null Field or one with no value is skipped; a Field holding the text "null" is
            // still sent.
            if (!isAcceptableField(field)) {
                Log.w(TAG, Trace.method("queryString").msg("Null Field: %s", entry.getKey()));
                continue;
            }

            try {
                String encodedValue = URLEncoder.encode(entry.getValue().toString(), "utf-8");
                components.add(String.format(Locale.US, "%s=%s", entry.getKey(), encodedValue));

            } catch (UnsupportedEncodingException e) {
                // A value that fails to encode is logged and left out; the rest of the query is
                // still sent.
                Log.w(TAG, Trace.method("queryString").msg("Invalid Field: %s = %s", entry.getKey(), field));
            }
        }

        return TextUtils.join("&", components);
    }

    /**
     * Reads 1024-byte chunks until end of stream and closes the input. The bytes are decoded with
     * the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();

        String state = os.toString();
        os.close();

        return state;
    }

    /**
     * An empty act is only logged and is still hashed. The key is the MD5 of act, the seconds
     * value and a fixed suffix, written as hex.
     */
    public static String actionKey(String act, long now) {
        if (TextUtils.isEmpty(act)) {
            Log.e("HiidoReporter",
                    Trace.method("actionKey").info("act", act)
            );
        }

        // getBytes uses the platform default charset, so a non-ASCII act hashes differently under
        // different defaults.
        String combine = act + String.valueOf(now) + "YOUR_HIIDO_KEY_SALT";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(combine.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff makes a negative byte such as -1 print as "ff" instead of a
                // sign-extended int. With the padding below, each of the 16 digest bytes gives two
                // characters, 32 in all.
                String temp =Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {// 优化 防止b < 0x10的情况 只有一位的情况
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            return sb.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A null key makes queryString return null, which cancels the report.
            return null;
        }
    }

    private static boolean isAcceptableField(Field field) {
        return field != null && field.value != null;
    }
}
