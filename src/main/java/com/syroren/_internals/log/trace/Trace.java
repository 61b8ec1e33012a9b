/*
 * Builds a single pipe-separated log line by chaining msg and info calls onto a method name;
 * toString gives the finished text. Flow adds one logId from LogId.generate in front of every
 * method it starts, so the lines of one request share a tag such as "[7] login".
 */
package com.syroren._internals.log.trace;

import com.syroren._internals.utility.LogId;

import java.util.Locale;

/**
 * Builds one log line: the method, then messages and key-value pairs, for example
 * "login | finish | uid: 42".
 */
public final class Trace {
    private final StringBuilder line = new StringBuilder();

    private Trace(String method) {
        line.append(method);
    }

    public static Trace method(String method) {
        return new Trace(method);
    }

    /**
     * The text is formatted with Locale.US only when arguments are given, so a plain message may
     * hold a '%'.
     */
    public Trace msg(String format, Object... args) {
        // Example: msg("50%") keeps "50%" unchanged, while msg("%d ms", 30) gives "30 ms". A null
        // args array counts as no arguments.
        String text = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        line.append(" | ").append(text);
        return this;
    }

    public Trace info(String key, Object value) {
        // The value goes through StringBuilder.append(Object), so a null value prints as "null".
        line.append(" | ").append(key).append(": ").append(value);
        return this;
    }

    @Override
    public String toString() {
        return line.toString();
    }

    /**
     * A flow of calls that share one logId, so the lines of one request can be found together.
     */
    public static final class Flow {
        /**
         * Generated once when the Flow is created; every Trace made from this flow carries the
         * same id.
         */
        public final long logId = LogId.generate();

        public Trace method(String method) {
            return new Trace("[" + logId + "] " + method);
        }
    }
}
