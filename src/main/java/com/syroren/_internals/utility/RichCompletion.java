/*
 * Collects callbacks for one asynchronous outcome and runs them on a dispatch queue chosen at
 * construction. Each dispatch runs the before-actions in insertion order, then the single handler.
 * It then forwards the same outcome to an optional decorated completion and finally runs the
 * after-actions, newest first. The queue is the main looper, the shared worker queue, or a direct
 * queue, depending on the thread that creates the completion.
 */
package com.syroren._internals.utility;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren.model.RequestId;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccess;

import java.util.LinkedList;
import java.util.List;

public final class RichCompletion {
	private static final String TAG = "RichCompletion";

	public RichCompletion() {
		this.dispatchQueue = queueOfCurrentThread();
	}

	/**
	 * The queue that callbacks of a completion created on this thread run on; RichCompletionArg
	 * uses it too.
	 */
	static DispatchQueue queueOfCurrentThread() {
		// myLooper is null on a thread without a looper, so such threads fall through to the
		// direct queue.
		Looper looper = Looper.myLooper();
		if (looper == Looper.getMainLooper()) {
			// Builds a new main-looper queue for each completion, rather than sharing one.
			return new DispatchQueue(new DispatchQueue.LooperHandlerProvider(Looper.getMainLooper()));

		} else if (looper == HMRContext.work.getHandler().getLooper()) {
			return HMRContext.work;
		} else {
			// Fallback
			return DispatchQueue.direct;
		}
	}

	/**
	 * Wraps an HMR.Completion: each outcome is logged with the request id and forwarded with it,
	 * and a null completion makes both callbacks do nothing.
	 */
	public RichCompletion(@NonNull final RequestId requestId, @Nullable final HMR.Completion completion) {
		this();
		this.onSuccess(new OnSuccess() {
			@Override
			public void onSuccess() {
				if (completion != null) {
					Log.i(TAG, Trace.method("RichCompletion")
							.msg("Success")
							.info("hummerRequestId", requestId)

					);
					completion.onSuccess(requestId);
				}
			}
		}).onFailure(new OnFailure() {
			@Override
			public void onFailure(Error error) {
				if (completion != null) {
					Log.i(TAG, Trace.method("RichCompletion")
							.msg("Fail")
							.info("hummerRequestId", requestId)
							.info("Error", error.toString())

					);
					completion.onFailed(requestId, error);
				}
			}
		});
	}

	/**
	 * Callbacks are posted to the given handler's looper, whatever the creating thread.
	 */
	public RichCompletion(@NonNull Handler handler) {
		this.dispatchQueue = new DispatchQueue(new DispatchQueue.LooperHandlerProvider(handler.getLooper()));
	}

	private List<Runnable> preSuccess = new LinkedList<>();
	private OnSuccess successHandler;
	private List<Runnable> postSuccess = new LinkedList<>();


	private List<Runnable> preFailure = new LinkedList<>();
	private OnFailure failureHandler;
	private List<Runnable> postFailure = new LinkedList<>();

	private RichCompletion decorated;

	private final DispatchQueue dispatchQueue;

	/**
	 * Only the first non-null decoration sticks; a later call is logged and ignored. A first call
	 * with null leaves the slot open.
	 */
	public RichCompletion decorate(@Nullable RichCompletion decorated) {
		if (this.decorated != null) {
			Log.e(TAG, Trace.method("decorate")
					.info("只允许对Completion进行一次装饰", this.decorated)
			);
			return this;
		}

		this.decorated = decorated;
		return this;
	}

	public RichCompletion beforeSuccess(@NonNull Runnable runnable) {
		preSuccess.add(runnable);
		return this;
	}

	/**
	 * Replaces any earlier handler, including the one installed by the request-id constructor.
	 */
	public RichCompletion onSuccess(@NonNull OnSuccess success) {
		this.successHandler = success;
		return this;
	}

	public RichCompletion afterSuccess(@NonNull Runnable runnable) {
		// Inserting at the front makes registration order reversed, so registering A then B runs B
		// before A.
		postSuccess.add(0, runnable); // LIFO
		return this;
	}

	public RichCompletion beforeFailure(@NonNull Runnable runnable) {
		preFailure.add(runnable);
		return this;
	}

	public RichCompletion onFailure(@NonNull OnFailure failure) {
		this.failureHandler = failure;
		return this;
	}

	public RichCompletion afterFailure(@NonNull Runnable runnable) {
		postFailure.add(0, runnable); // LIFO
		return this;
	}

	void dispatchSuccess() {
		dispatchQueue.async(new Runnable() {
			@Override
			public void run() {
				dispatchActions(preSuccess);
				if (successHandler != null) {
					successHandler.onSuccess();
				} else {
					Log.i(TAG, Trace.method("dispatchSuccess")
							.msg("dispatchSuccess, successHandler == null")

					);
				}
				// Forwarding sits between this handler and the after-actions, so outer cleanup
				// runs after the decorated completion has been handed the outcome.
				CompletionUtils.dispatchSuccess(decorated);
				dispatchActions(postSuccess);
			}
		});
	}

	void dispatchFailure(@NonNull final Error error) {
		dispatchQueue.async(new Runnable() {
			@Override
			public void run() {
				dispatchActions(preFailure);
				if (failureHandler != null) {
					failureHandler.onFailure(error);
				} else {
					Log.i(TAG, Trace.method("dispatchFailure")
							.msg("dispatchFailure, failureHandler == null")

					);
				}
				// Passes the same error object to the decorated completion.
				CompletionUtils.dispatchFailure(decorated, error);
				dispatchActions(postFailure);
			}
		});
	}

	/**
	 * An exception from one action stops the rest of the list and every later step of that
	 * dispatch.
	 */
	private static void dispatchActions(@NonNull List<Runnable> actions) {
		for (Runnable r : actions) {
			r.run();
		}
	}
}
