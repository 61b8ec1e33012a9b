/*
 * Fills a SetUserTagsRequest with the given tags when the channel runs this call, and forwards the
 * outcome to the completion through CompletionUtils, so a null completion is simply ignored. The
 * response body is not read, so success only means the call succeeded.
 */
package com.syroren._internals.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren._internals.proto.Im;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletion;

import java.util.Set;

/**
 * Replaces the tags of the current user. A null set sends no tags.
 */
public final class RPCSetUserTags extends IMRPC<Im.SetUserTagsRequest, Im.SetUserTagsRequest.Builder, Im.CommonResponse> {

	public RPCSetUserTags(@Nullable Set<String> tags, @Nullable RichCompletion completion) {
		this.tags = tags;
		this.completion = completion;
	}

	@Override
	public String getHummerFunction() {
		return "SetUserTags";
	}

	@Override
	public void buildHummerRequest(@NonNull Im.SetUserTagsRequest.Builder builder) {
		if (tags != null) {
			// Tags are added in the set's iteration order; an empty set also adds none.
			builder.addAllTags(tags);
		}
	}

	@Override
	public void handleHummerSuccess(@NonNull Im.CommonResponse response) {
		CompletionUtils.dispatchSuccess(completion);
	}

	@Override
	public void handleHummerError(@Nullable Im.CommonResponse response, @NonNull Error error) {
		CompletionUtils.dispatchFailure(completion, error);
	}

	private final Set<String> tags;
	private final RichCompletion completion;
}
