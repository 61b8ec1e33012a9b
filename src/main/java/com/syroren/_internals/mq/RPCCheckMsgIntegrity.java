/*
 * Wraps CheckMsgIntegrity for a private queue: topic, the two seqIds and the queue id are fixed at
 * construction and copied into the request. It differs from the group version only in having no
 * group id. Success carries no data to the completion; failure forwards the Error through
 * CompletionUtils.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletion;

/**
 * Reports a gap between two integrity sequences of a private queue.
 */
public final class RPCCheckMsgIntegrity extends IMRPC<Im.CheckMsgIntegrityRequest, Im.CheckMsgIntegrityRequest.Builder, Im.CommonResponse> {

    /**
     * The seqIds are stored unchecked; their order is left to the caller.
     */
    public RPCCheckMsgIntegrity(String topic, long lastSeqId, long seqId, int queueId, @Nullable RichCompletion completion) {
        this.topic = topic;
        this.lastSeqId = lastSeqId;
        this.seqId = seqId;
        this.queueId = queueId;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "CheckMsgIntegrity";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.CheckMsgIntegrityRequest.Builder builder) {
        // topic must be non-null, because protobuf string setters reject null with
        // NullPointerException.
        builder.setTopic(topic)
                .setLastSeqId(lastSeqId)
                .setSeqId(seqId)
                .setQueueId(queueId);
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.CommonResponse response) {
        // Only the fact of success is passed on; the CommonResponse body is not read.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.CommonResponse response, @NonNull Error error) {
        // Used for failures; the response may be null here, so only the Error is forwarded.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final String topic;
    private final long lastSeqId;
    private final long seqId;
    private final int queueId;
    private final RichCompletion completion;
}
