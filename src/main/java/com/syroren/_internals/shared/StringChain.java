/*
 * Builds one log line by appending pairs to one builder; add returns this so calls chain.
 */
package com.syroren._internals.shared;

/**
 * Joins "key: value" pairs, for example "logId: 7, msg: ok".
 */
public final class StringChain {
    private final StringBuilder chain = new StringBuilder();

    public StringChain add(String key, Object value) {
        // The separator goes only between pairs, never first.
        if (chain.length() > 0) {
            chain.append(", ");
        }
        chain.append(key).append(": ").append(value);
        return this;
    }

    @Override
    public String toString() {
        return chain.toString();
    }
}
