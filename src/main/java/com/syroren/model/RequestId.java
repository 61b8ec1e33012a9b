/*
 * Wraps a request id string; toString returns it unchanged, so it can be logged or sent as text.
 */
package com.syroren.model;

/**
 * Identifies one call of the public API, as made by RequestIdBuilder.generateRequestId().
 */
public final class RequestId {
    private final String id;

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
