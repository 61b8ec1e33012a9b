/*
 * Runs FetchPrivateSeqId for one private queue: the queue id and topic fill an
 * Im.FetchPrivateSeqIdRequest, and the reply's seqId reaches the completion as a Long. The request
 * and reply types are the same as in RPCFetchPrivateMaxSeqId, so the function name alone separates
 * the two calls.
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
 * Fetches the seqId stored on the server for a private queue.
 */
public final class RPCFetchPrivateSeqId extends IMRPC<Im.FetchPrivateSeqIdRequest, Im.FetchPrivateSeqIdRequest.Builder, Im.FetchSeqIdResponse> {

    /**
     * All arguments are stored as given for the single request this object builds.
     */
    public RPCFetchPrivateSeqId(int queueId, String topic, @Nullable RichCompletionArg<Long> completion) {
        this.queueId = queueId;
        this.topic = topic;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "FetchPrivateSeqId";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.FetchPrivateSeqIdRequest.Builder builder) {
        // topic must be non-null; generated protobuf setters throw on null strings.
        builder.setQueueId(queueId)
                .setTopic(topic);
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.FetchSeqIdResponse response) {
        // The long is boxed to Long; if the field is absent the completion receives 0, protobuf's
        // default.
        CompletionUtils.dispatchSuccess(completion, response.getSeqId());
    }

    @Override
    public void handleHummerError(@Nullable Im.FetchSeqIdResponse response, @NonNull Error error) {
        // Only the Error is forwarded, since the response may be null.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final int queueId;
    private final String topic;
    private final RichCompletionArg<Long> completion;
}
