/*
 * setTags logs the tags, then posts a task to the HMRContext.work queue. That task looks up the
 * Channel and runs an RPCSetUserTags with the same tags and completion. The call returns before
 * anything is sent, and the result reaches the caller only through the completion. The lifecycle
 * methods have no work, and openService reports success at once.
 */
package com.syroren._internals.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.HMR;
import com.syroren._internals.channel.Channel;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;

import java.util.Set;

/**
 * Sends the user's tags to the server. The service keeps no state of its own.
 */
public final class UserServiceImpl implements UserService, ServiceProvider.Service {
	private static final String TAG = "UserService";

	@Override
	public Class[] staticDependencies() {
		// null declares no dependencies of any of the three kinds.
		return null;
	}

	@Override
	public Class[] inherentDynamicDependencies() {
		return null;
	}

	@Override
	public Class[] plantingDynamicDependencies() {
		return null;
	}

	@Override
	public void initService() {
		// nothing to prepare
	}

	@Override
	public void deInitService() {
		// nothing to release
	}

	@Override
	public void openService(@NonNull RichCompletion completion) {
		// nothing to open; ready at once
		CompletionUtils.dispatchSuccess(completion);
	}

	@Override
	public void closeService() {
		// nothing to close
	}

	@Override
	public void setTags(@Nullable final Set<String> tags, @Nullable final RichCompletion completion) {
		Log.i(TAG, Trace.method("setTags").info("tags", tags));
		HMRContext.work.async(new Runnable() {
			@Override
			public void run() {
				// The channel is looked up when the task runs, not when setTags is called.
				HMR.getService(Channel.class).run(new RPCSetUserTags(tags, completion));
			}
		});
	}
}
