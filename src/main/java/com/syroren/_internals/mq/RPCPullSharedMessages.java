/*
 * Pulls one page of a shared (group) queue: queue id, group id, topic, starting seqId, limit and
 * first-drain flag are always sent, and area only when non-null. A successful reply is wrapped,
 * message list, hasMore and maxSeqId, in an RPCPullingResponse for the completion; errors go to
 * the same completion.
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
 * Pulls one page of a shared (group) queue, starting after fromSeqId.
 */
public final class RPCPullSharedMessages extends IMRPC<Im.PullSharedMessagesRequest, Im.PullSharedMessagesRequest.Builder, Im.PullMessagesResponse> {

    /**
     * Unlike RPCPullPrivateMessages, isFirstDrain comes last and area comes before fromSeqId, so
     * calls cannot be copied across unchanged.
     */
    public RPCPullSharedMessages(int queueId, long groupId, String topic, @Nullable String area, long fromSeqId, int limit,
            boolean isFirstDrain, @Nullable RichCompletionArg<RPCPullingResponse> completion) {
        this.queueId = queueId;
        this.groupId = groupId;
        this.topic = topic;
        this.area = area;
        this.fromSeqId = fromSeqId;
        this.limit = limit;
        this.isFirstDrain = isFirstDrain;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "PullSharedMessages";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.PullSharedMessagesRequest.Builder builder) {
        // topic must be non-null, since protobuf setters reject null strings.
        builder.setQueueId(queueId)
                .setGroupId(groupId)
                .setTopic(topic)
                .setFromSeqId(fromSeqId)
                .setLimit(limit)
                .setIsFirstDrain(isFirstDrain);
        // A null area is simply not sent; setting it would throw.
        if (area != null) {
            builder.setArea(area);
        }
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.PullMessagesResponse response) {
        // The message list, hasMore and maxSeqId are handed on unchanged; the list from protobuf
        // is read-only.
        CompletionUtils.dispatchSuccess(completion, new RPCPullingResponse(
                response.getMsgsList(), response.getHasMore(), response.getMaxSeqId()));
    }

    @Override
    public void handleHummerError(@Nullable Im.PullMessagesResponse response, @NonNull Error error) {
        // Only the Error is forwarded, because the reply may be null.
        CompletionUtils.dispatchFailure(completion, error);
    }

    /**
     * Final fields, set once in the constructor and read when the request is built.
     */
    private final int queueId;
    private final long groupId;
    private final String topic;
    private final String area;
    private final long fromSeqId;
    private final int limit;
    private final boolean isFirstDrain;
    private final RichCompletionArg<RPCPullingResponse> completion;
}
