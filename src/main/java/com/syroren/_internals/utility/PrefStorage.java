/*
 * Binds one SharedPreferences file to the logged-in user while the service is open, and runs reads
 * and edits against it. openService captures the current user and opens a file named from the app
 * id, that user and the regional proxy name; closeService drops both. Before running a Query or
 * applying an Edit, execute checks that the binding still belongs to the current user, and
 * otherwise returns null or does nothing. The open and close counters feed only the log snapshots.
 */
package com.syroren._internals.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.syroren.Error;
import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.user.UserService;

import java.util.Locale;

public final class PrefStorage implements ServiceProvider.Service {
	private static final String TAG = "PrefStorage";
	/**
	 * Created on the first storage() call and reused afterwards.
	 */
	private static PrefStorage sharedStorage;
	private static int NumberOfClosing = 0;
	private static int NumberOfOpening = 0;
	private SharedPreferences preferences = null;
	/**
	 * User captured at open; each execute compares it against the current user.
	 */
	private Long me = null;

	private PrefStorage() {
	}

	public static PrefStorage storage() {
		if (sharedStorage == null) sharedStorage = new PrefStorage();
		return sharedStorage;
	}

	@Override
	public Class[] staticDependencies() {
		return null;
	}

	@Override
	public Class[] inherentDynamicDependencies() {
		return new Class[]{
				UserService.class
		};
	}

	@Override
	public Class[] plantingDynamicDependencies() {
		return new Class[0];
	}

	@Override
	public void initService() {
	}

	@Override
	public void deInitService() {
	}

	@Override
	public void openService(@NonNull RichCompletion completion) {
		++NumberOfOpening;

		// While a binding exists, a further open only logs, keeps the current binding and answers
		// success.
		if (me != null || preferences != null) {
			Log.w(TAG, Trace.method("login").msg("Nonsense opening: " + serviceSnapshot()));
			CompletionUtils.dispatchSuccess(completion);
			return;
		}

		me = HMR.getMe();

		// Leaves preferences null, so the service stays unbound and a later open can retry.
		if (me == null) {
			Log.e(TAG, Trace.method("openService").info("无效的Me对象:" + HMR.getMe() + ", " + serviceSnapshot(), null));
			CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.BAD_USER_ERROR, "User not login."));
			return;
		}

		String serviceName = String.format(Locale.US, "svc_%s_cim_proxy", HMRContext.region.area);
		// With app id 7, user 42 and area "cn", the name is "im_7_42_svc_cn_cim_proxy".
		String prefName = String.format(Locale.US, "im_%d_%d_%s", HMRContext.getAppId(), me, serviceName);
		preferences = HMRContext.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Log.i(TAG, Trace.method("login").info("prefName", prefName));
		if (preferences == null) Log.e(TAG, Trace.method("openService").info("无法创建Preferences文件 | " + serviceSnapshot(), null));
		CompletionUtils.dispatchSuccess(completion);
	}

	@Override
	public void closeService() {
		++NumberOfClosing;
		Log.i(TAG, Trace.method("logout"));

		// A binding left from another user is released too, so the next open can bind anew.
		if (me == null && preferences == null) {
			Log.w(TAG, Trace.method("logout").msg("Nonsense closing: ", serviceSnapshot()));
			return;
		}

		preferences = null;
		me = null;
	}

	public <ResultType> ResultType execute(Query<ResultType> query) {
		if (!isValidContext()) {
			Log.w(TAG, Trace.method("execute").msg("Bad Context : %s ", serviceSnapshot()));
			return null;
		}
		// The query receives the bound preferences directly, and its result is returned as is.
		return query.run(preferences);
	}

	public void execute(Edit edit) {
		if (!isValidContext()) {
			Log.w(TAG, Trace.method("execute").msg("Bad Context : %s ", serviceSnapshot()));
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		edit.run(editor);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	private boolean isValidContext() {
		// Refuses work when the user changed without a close, so one user's data is not read or
		// written for another.
		return preferences != null && HMR.isMe(me);
	}

	private String serviceSnapshot() {
		return "me: " + HMR.getMe() + ", isRunning: " + (preferences != null)
				+ ", opening: " + NumberOfOpening + ", closing: " + NumberOfClosing;
	}

	public interface Query<ResultType> {
		ResultType run(SharedPreferences preferences);
	}


	public interface Edit {
		void run(SharedPreferences.Editor edit);
	}
}
