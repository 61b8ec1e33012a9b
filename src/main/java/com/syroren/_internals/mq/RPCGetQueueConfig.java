/*
 * Calls GetQueueConfig, which needs no arguments of its own, and passes the queueCount of the
 * reply to a RichCompletionArg<Integer>. Failures reach the same completion with the Error through
 * CompletionUtils.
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
 * Asks for the number of message queues of the current user.
 */
public final class RPCGetQueueConfig extends IMRPC<Im.GetQueueConfigRequest, Im.GetQueueConfigRequest.Builder, Im.GetQueueConfigResponse> {

    /**
     * The completion is the only state; each instance serves one request.
     */
    public RPCGetQueueConfig(@Nullable RichCompletionArg<Integer> completion) {
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "GetQueueConfig";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.GetQueueConfigRequest.Builder builder) {
        // The request carries only the common fields.
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.GetQueueConfigResponse response) {
        // The int queueCount is boxed to Integer; if the server omits it, the completion sees
        // protobuf's default of 0.
        CompletionUtils.dispatchSuccess(completion, response.getQueueCount());
    }

    @Override
    public void handleHummerError(@Nullable Im.GetQueueConfigResponse response, @NonNull Error error) {
        // Only the Error is forwarded; the response may be null.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final RichCompletionArg<Integer> completion;
}
