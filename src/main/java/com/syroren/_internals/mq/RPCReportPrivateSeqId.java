/*
 * Sends ReportPrivateSeqId, telling the server the local seqId of one private queue and topic. The
 * three values are fixed at construction and copied into the request. Success carries no data to
 * the RichCompletion; failure passes the Error.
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
 * Reports the local seqId of a private queue.
 */
public final class RPCReportPrivateSeqId extends IMRPC<Im.ReportPrivateSeqIdRequest, Im.ReportPrivateSeqIdRequest.Builder, Im.CommonResponse> {

    /**
     * The seqId is stored as given; nothing here compares it with earlier reports.
     */
    public RPCReportPrivateSeqId(int queueId, String topic, long seqId, @Nullable RichCompletion completion) {
        this.queueId = queueId;
        this.topic = topic;
        this.seqId = seqId;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "ReportPrivateSeqId";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.ReportPrivateSeqIdRequest.Builder builder) {
        // Queue id, topic and seqId are always set; topic must be non-null for the protobuf
        // setter.
        builder.setQueueId(queueId)
                .setTopic(topic)
                .setSeqId(seqId);
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.CommonResponse response) {
        // The CommonResponse body is not read; only success is signalled.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.CommonResponse response, @NonNull Error error) {
        // The response may be null, so the Error alone is forwarded.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final int queueId;
    private final String topic;
    private final long seqId;
    private final RichCompletion completion;
}
