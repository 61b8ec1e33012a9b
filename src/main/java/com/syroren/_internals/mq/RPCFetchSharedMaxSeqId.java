/*
 * Runs FetchSharedMaxSeqId for a group queue: queue id, topic and group id are always sent, and
 * area only when one was given. The reply's seqId is delivered to a RichCompletionArg<Long>;
 * errors go to the same completion through CompletionUtils.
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
 * Fetches the newest seqId of a shared (group) queue.
 */
public final class RPCFetchSharedMaxSeqId extends IMRPC<Im.FetchSharedSeqIdRequest, Im.FetchSharedSeqIdRequest.Builder, Im.FetchSeqIdResponse> {

    /**
     * Takes groupId before area, the reverse of RPCFetchSharedSeqId's constructor; a long and a
     * String cannot be swapped silently, but a caller porting between them must reorder.
     */
    public RPCFetchSharedMaxSeqId(int queueId, String topic, long groupId, @Nullable String area, @Nullable RichCompletionArg<Long> completion) {
        this.queueId = queueId;
        this.topic = topic;
        this.area = area;
        this.groupId = groupId;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "FetchSharedMaxSeqId";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.FetchSharedSeqIdRequest.Builder builder) {
        // Required fields are set unconditionally; topic must be non-null, because protobuf
        // setters throw on null.
        builder.setQueueId(queueId)
                .setTopic(topic)
                .setGroupId(groupId);
        // A null area is skipped rather than passed, since the setter would throw; the field then
        // stays unset in the request.
        if (area != null) {
            builder.setArea(area);
        }
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.FetchSeqIdResponse response) {
        // seqId is boxed to Long; a missing field yields 0.
        CompletionUtils.dispatchSuccess(completion, response.getSeqId());
    }

    @Override
    public void handleHummerError(@Nullable Im.FetchSeqIdResponse response, @NonNull Error error) {
        // The reply may be null, so only the Error is forwarded.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final int queueId;
    private final String topic;
    private final String area;
    private final long groupId;
    private final RichCompletionArg<Long> completion;
}
