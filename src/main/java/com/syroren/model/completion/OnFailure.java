package com.syroren.model.completion;

/**
 * The parameter is written as com.syroren.Error so that it does not resolve to java.lang.Error.
 */
public interface OnFailure {
	/**
	 * When errors occur.
	 */
	void onFailure(com.syroren.Error error);
}
