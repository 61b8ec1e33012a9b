/*
 * Captures every https request opened in the JVM. install registers a URLStreamHandlerFactory
 * whose handler records each URL and answers with an Answer carrying the current status. query
 * splits a URL's query into an ordered map, matching filters the recorded URLs by host and
 * name=value pairs, and await polls matching through TestApp.waitFor. Values are compared as sent,
 * still percent-encoded, so callers write %2F for a slash.
 */
package com.syroren;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the statistics requests in the tests: each https URL opened is recorded and answered with
 * the status set here, without any network. install() once per JVM.
 */
public final class UrlRecorder {
    public static final List<URL> urls = new CopyOnWriteArrayList<>();
    public static volatile int status = 200;
    private static boolean installed;

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, hence the installed flag and the synchronized guard.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null leaves every other protocol to the JDK's own handlers.
                if (!"https".equals(protocol)) return null;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        urls.add(url);
                        // status is read when the connection opens, so changing it affects only
                        // later requests.
                        return new Answer(url, status);
                    }
                };
            }
        });
    }

    /** The query's parameters as sent (values still URL-encoded); the first of a repeated name. */
    public static Map<String, String> query(URL url) {
        Map<String, String> params = new LinkedHashMap<>();
        // Splits on "&", then on the first "=" only, so an "=" inside a value stays part of it; a
        // pair with no "=" maps to an empty value.
        for (String pair : url.getQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            // putIfAbsent keeps the first value of a repeated name.
            params.putIfAbsent(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return params;
    }

    /** The recorded URLs to host whose query holds every given name=value pair (values as sent). */
    public static List<URL> matching(String host, String... pairs) {
        List<URL> found = new ArrayList<>();
        for (URL url : urls) {
            boolean all = host.equals(url.getHost());
            // pairs alternate name and value, and the loop stops at the first mismatch.
            for (int i = 0; all && i < pairs.length; i += 2) {
                all = pairs[i + 1].equals(query(url).get(pairs[i]));
            }
            if (all) found.add(url);
        }
        return found;
    }

    /** Waits for the first such request and gives its query. */
    public static Map<String, String> await(final String host, final String... pairs) {
        try {
            TestApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !matching(host, pairs).isEmpty();
                }
            });
        } catch (AssertionError e) {
            // Rethrown with the host, the pairs and every recorded URL, so the message shows what
            // was sent instead.
            throw new AssertionError("no request to " + host + " with " + Arrays.toString(pairs) + " in " + urls);
        }
        // Returns the earliest match in recording order.
        return query(matching(host, pairs).get(0));
    }

    /**
     * An HttpURLConnection that does no I/O. It gives only a response code, plus an error stream
     * for any code other than 200.
     */
    private static final class Answer extends HttpURLConnection {
        private final int code;

        Answer(URL url, int code) {
            super(url);
            this.code = code;
        }

        @Override public void connect() { connected = true; }
        @Override public int getResponseCode() { return code; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }

        @Override
        public InputStream getErrorStream() {
            // Any code other than 200 gets "refused" as its error body, the text StatisticsTest
            // looks for in the log.
            return code == 200 ? null : new ByteArrayInputStream("refused".getBytes(Charset.forName("UTF-8")));
        }
    }
}
