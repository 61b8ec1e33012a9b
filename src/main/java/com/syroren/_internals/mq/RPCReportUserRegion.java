/*
 * Sends ReportUserRegion with the area of the region held in HMRContext. The area is read when the
 * request is built, not when the object is made. The CommonResponse reply carries nothing used
 * here, so the completion gets success or the Error.
 */
package com.syroren._internals.mq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletion;

/**
 * Reports the area of the configured region for the current user.
 */
public final class RPCReportUserRegion extends IMRPC<Im.ReportUserRegionRequest, Im.ReportUserRegionRequest.Builder, Im.CommonResponse> {

    /**
     * Only the completion is stored; the area is taken later from HMRContext.
     */
    public RPCReportUserRegion(@Nullable RichCompletion completion) {
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "ReportUserRegion";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.ReportUserRegionRequest.Builder builder) {
        // Read at build time, so a region changed after construction is still picked up;
        // HMRContext.region and its area must both be non-null here, or this throws.
        builder.setArea(HMRContext.region.area);
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.CommonResponse response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.CommonResponse response, @NonNull Error error) {
        // Only the Error goes to the completion, since the response may be null.
        CompletionUtils.dispatchFailure(completion, error);
    }

    private final RichCompletion completion;
}
