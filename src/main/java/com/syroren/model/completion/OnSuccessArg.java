package com.syroren.model.completion;

/**
 * 表示操作成功时调用, 并携带结果.
 */
public interface OnSuccessArg<T> {
	/**
	 * 操作成功
	 */
	void onSuccess(T result);
}
