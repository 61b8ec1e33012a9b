/*
 * Pulls one page of a private queue: queue id, topic, first-drain flag, starting seqId and page
 * limit are always sent, and area only when given. On success the three reply fields, the message
 * list, hasMore and maxSeqId, are wrapped in an RPCPullingResponse for the completion; failure
 * forwards the Error.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletionArg;

/**
 * Pulls one page of a private queue, starting after fromSeqId.
 */
public final class RPCPullPrivateMessages extends IMRPC<Im.PullPrivateMessagesRequest, Im.PullPrivateMessagesRequest.Builder, Im.PullMessagesResponse> {

    /**
     * The argument order differs from RPCPullSharedMessages, which takes area before fromSeqId and
     * isFirstDrain last; take care when copying a call between them.
     */
    public RPCPullPrivateMessages(int queueId, String topic, boolean isFirstDrain, long fromSeqId, int limit,
            @Nullable String area, @Nullable RichCompletionArg<RPCPullingResponse> completion) {
        this.queueId = queueId;
        this.topic = topic;
        this.isFirstDrain = isFirstDrain;
        this.fromSeqId = fromSeqId;
        this.limit = limit;
        this.area = area;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "PullPrivateMessages";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.PullPrivateMessagesRequest.Builder builder) {
        // Every required field is set each time; a null topic makes the protobuf setter throw
        // NullPointerException.
        builder.setQueueId(queueId)
                .setTopic(topic)
                .setIsFirstDrain(isFirstDrain)
                .setFromSeqId(fromSeqId)
                .setLimit(limit);
        // area is optional; skipping null keeps the protobuf setter from throwing, and the field
        // is left unset.
        if (area != null) {
            builder.setArea(area);
        }
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.PullMessagesResponse response) {
        // The three reply fields are passed through unchanged; getMsgsList returns protobuf's
        // read-only list, so the receiver cannot add to it.
        CompletionUtils.dispatchSuccess(completion, new RPCPullingResponse(
                response.getMsgsList(), response.getHasMore(), response.getMaxSeqId()));
    }

    @Override
    public void handleHummerError(@Nullable Im.PullMessagesResponse response, @NonNull Error error) {
        // The response may be null here, so only the Error is passed to the completion.
        CompletionUtils.dispatchFailure(completion, error);
    }

    /**
     * All fields are final and set only in the constructor.
     */
    private final int queueId;
    private final String topic;
    private final boolean isFirstDrain;
    private final long fromSeqId;
    private final int limit;
    private final String area;
    private final RichCompletionArg<RPCPullingResponse> completion;
}
