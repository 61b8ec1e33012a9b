/*
 * Holds the sender and receiver uids, uuid, time text and offline flag of one message, without
 * change or checks, for report code to read back through the getters.
 */
package com.syroren._internals.report.statis;

/**
 * What a report of a sent or received message needs.
 */
public final class ReportMessage {
    /**
     * The uids are boxed Long, so either may be null and callers must check before unboxing.
     */
    private final Long fromUid;
    private final Long toUid;
    private final String uuid;
    private final String timestamp;
    private final String offline;

    /**
     * @param timestamp the message's time in ms, as text
     * @param offline   "yes" or "no"
     */
    public ReportMessage(Long fromUid, Long toUid, String uuid, String timestamp, String offline) {
        this.fromUid = fromUid;
        this.toUid = toUid;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.offline = offline;
    }

    public Long getFromUid() {
        return fromUid;
    }

    public Long getToUid() {
        return toUid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getOffline() {
        return offline;
    }
}
