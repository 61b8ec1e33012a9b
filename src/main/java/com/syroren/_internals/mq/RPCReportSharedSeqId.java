/*
 * Sends ReportSharedSeqId for a group queue, with queue id, topic, group id and seqId always set
 * and area added only when given. The reply is a CommonResponse with no field read, so the
 * completion only learns whether the call succeeded or which Error it failed with.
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
 * Reports the local seqId of a shared (group) queue.
 */
public final class RPCReportSharedSeqId extends IMRPC<Im.ReportSharedSeqIdRequest, Im.ReportSharedSeqIdRequest.Builder, Im.CommonResponse> {

    /**
     * Arguments run queueId, topic, area, groupId, seqId; groupId and seqId are both long, so
     * swapping them compiles and sends wrong values.
     */
    public RPCReportSharedSeqId(int queueId, String topic, @Nullable String area, long groupId, long seqId,
            @Nullable RichCompletion completion) {
        this.queueId = queueId;
        this.topic = topic;
        this.area = area;
        this.groupId = groupId;
        this.seqId = seqId;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "ReportSharedSeqId";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.ReportSharedSeqIdRequest.Builder builder) {
        // topic must be non-null, because protobuf setters throw NullPointerException on null.
        builder.setQueueId(queueId)
                .setTopic(topic)
                .setGroupId(groupId)
                .setSeqId(seqId);
        // A null area is left out of the request rather than passed to the setter, which would
        // throw.
        if (area != null) {
            builder.setArea(area);
        }
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.CommonResponse response) {
        // Success carries no value; the response body is ignored.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.CommonResponse response, @NonNull Error error) {
        // The reply may be null here, so only the Error is forwarded.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final int queueId;
    private final String topic;
    private final String area;
    private final long groupId;
    private final long seqId;
    private final RichCompletion completion;
}
