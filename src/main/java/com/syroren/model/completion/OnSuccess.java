package com.syroren.model.completion;

/**
 * Completion callback that carries no result; OnSuccessArg is the variant that passes one.
 */
public interface OnSuccess {
	/**
	 * When the operation succeeds.
	 */
	void onSuccess();
}
