/*
 * Holds the result of one pull: the messages, whether more remain, and the highest sequence id.
 * The id is a boxed Long, so it can be null.
 */
package com.syroren._internals.mq;

import com.syroren._internals.proto.Im;

import java.util.List;

public final class RPCPullingResponse {

    public RPCPullingResponse(List<Im.Msg> messages, boolean hasMore, Long maxSeqId) {
        this.messages = messages;
        this.maxSeqId = maxSeqId;
        this.hasMore = hasMore;
    }

    public final List<Im.Msg> messages;
    public final boolean hasMore;
    public final Long maxSeqId;
}
