/*
 * Stores one success handler and one failure handler. The package-private dispatch methods post a
 * task to the queue captured in the constructor, and that task calls the matching handler. A
 * missing handler only logs.
 */
package com.syroren._internals.utility;

import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccessArg;

/**
 * Like RichCompletion, but the success carries a result. Callbacks run on the queue of the thread
 * that created it.
 */
public final class RichCompletionArg<T> {
	private static final String TAG = "RichCompletionArg";

	/**
	 * Each onSuccess or onFailure call replaces the handler set before, so only the last one is
	 * called.
	 */
	private OnSuccessArg<T> successHandler;
	private OnFailure failureHandler;
	private final DispatchQueue dispatchQueue;

	public RichCompletionArg() {
		this.dispatchQueue = RichCompletion.queueOfCurrentThread();
	}

	public RichCompletionArg<T> onSuccess(@NonNull OnSuccessArg<T> success) {
		this.successHandler = success;
		return this;
	}

	public RichCompletionArg<T> onFailure(@NonNull OnFailure failure) {
		this.failureHandler = failure;
		return this;
	}

	void dispatchSuccess(final T result) {
		dispatchQueue.async(new Runnable() {
			@Override
			public void run() {
				// The handler is read when the task runs, not when dispatch is called, so a
				// handler set in between is still used.
				if (successHandler != null) {
					successHandler.onSuccess(result);
				} else {
					Log.i(TAG, Trace.method("dispatchSuccess").msg("successHandler == null"));
				}
			}
		});
	}

	void dispatchFailure(@NonNull final Error error) {
		dispatchQueue.async(new Runnable() {
			@Override
			public void run() {
				if (failureHandler != null) {
					failureHandler.onFailure(error);
				} else {
					Log.i(TAG, Trace.method("dispatchFailure").msg("failureHandler == null"));
				}
			}
		});
	}
}
