/*
 * Checks a completion for null and forwards success or failure to it. The overload is picked by
 * the static type, RichCompletion or RichCompletionArg, and the arg form also passes a result.
 */
package com.syroren._internals.utility;

import android.support.annotation.Nullable;

import com.syroren.Error;

/**
 * Hands results to completions. A null completion is allowed and does nothing, since callers pass
 * null when they do not need the result.
 */
public final class CompletionUtils {

	public static void dispatchSuccess(@Nullable RichCompletion completion) {
		if (completion != null) {
			completion.dispatchSuccess();
		}
	}

	public static void dispatchFailure(@Nullable RichCompletion completion, Error error) {
		if (completion != null) {
			completion.dispatchFailure(error);
		}
	}

	/**
	 * RichCompletionArg's dispatch methods are package-private, so code in other packages reaches
	 * them through here.
	 */
	public static <T> void dispatchSuccess(@Nullable RichCompletionArg<T> completion, T result) {
		if (completion != null) {
			completion.dispatchSuccess(result);
		}
	}

	public static <T> void dispatchFailure(@Nullable RichCompletionArg<T> completion, Error error) {
		if (completion != null) {
			completion.dispatchFailure(error);
		}
	}
}
