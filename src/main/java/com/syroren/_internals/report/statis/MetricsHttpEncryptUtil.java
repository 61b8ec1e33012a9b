/*
 * Sends one report per call as an HTTPS GET to "/c.gif" on the given host, with every field
 * URL-encoded into the query string. Only the response status is read, and the result is returned
 * as a boolean. Failures are logged through Log and Trace, never thrown.
 */
package com.syroren._internals.report.statis;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends reports as one HTTPS GET each to its host, the fields URL-encoded in the query. There is
 * no payload encryption beyond HTTPS.
 */
public class MetricsHttpEncryptUtil {
    private static final String TAG = "HttpReport";
    /**
     * Host name, optionally with a port, put straight into the URL without encoding.
     */
    private final String host;
    private final Proxy proxy;

    /**
     * @param proxy the proxy to connect through; null uses the JVM's own proxy settings
     */
    public MetricsHttpEncryptUtil(String host, Proxy proxy) {
        this.host = host;
        this.proxy = proxy;
    }

    /**
     * True when the host answers 200. Any other status, or a failed request, is logged and nothing
     * is thrown.
     */
    public boolean send(Map<String, String> fields) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Example: {a: "x y", b: null} becomes "a=x+y&b=null"; URLEncoder turns spaces
                // into '+', and String.valueOf turns null into "null". Field order follows the
                // map's iteration order.
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(field.getKey(), "utf-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(field.getValue()), "utf-8"));
            }
            URL url = new URL("https://" + host + "/c.gif?" + query);
            // A null proxy uses openConnection(), which applies the JVM's default proxy selection.
            conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            conn.setRequestMethod("GET");
            // Timeouts are in milliseconds: 10 s to connect, then 6 s for each read.
            conn.setReadTimeout(6000);
            conn.setConnectTimeout(10000);
            // This sends the request and blocks; Android throws NetworkOnMainThreadException if it
            // runs on the main thread.
            int responseCode = conn.getResponseCode();
            // Only exactly 200 counts as success, so 204 is reported as failed; redirects are
            // followed by default, so a redirect that ends in 200 succeeds.
            if (responseCode != 200) {
                Log.w(TAG, Trace.method("send").msg("Failed").info("host", host).info("code", responseCode));
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, Trace.method("send").msg("Exception").info("host", host).info("error", e.getLocalizedMessage()));
            return false;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }
}
