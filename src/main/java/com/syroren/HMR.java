/*
 * Static entry point of the SDK, kept as a small state machine over `Disconnected`, `Connecting`,
 * `Reconnecting` and `Connected`. `init` must run first: it sets up logging, stores the listener,
 * the application context and `appId`, registers a default `Channel` if none exists, and loads
 * services. `login` then checks its input and, on the work queue, attaches channel listeners and
 * handlers, refreshes the token and opens services. Success moves the state to `Connected`, and
 * failure undoes the setup and returns to `Disconnected`. Channel events, forced kicks and bind
 * results later change the state or call `logout`. Every state change goes through
 * `setHummerState`, which reports it to the listener on the main dispatch queue.
 */
package com.syroren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.channel.ServiceChannel;
import com.syroren._internals.log.HummerLogger;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren._internals.report.HiidoReporter;
import com.syroren._internals.report.statis.TextUtils;
import com.syroren._internals.utility.CompletionUtils;
import com.syroren._internals.utility.DispatchQueue;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.Objects;
import com.syroren._internals.utility.RequestIdBuilder;
import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;
import com.syroren.model.RequestId;
import com.yy.spidercrab.SCLog;

import java.lang.ref.WeakReference;

public final class HMR {

    private HMR() {

    }

    /**
     * The body runs through `work.sync`, so the setup is done on the work queue. A second call is
     * logged and ignored. `listener` must be non-null, because the notify methods call it without
     * a check.
     */
    public static void init(@NonNull final Context appContext,
                            final long appId,
                            final String appVersion,
                            @NonNull final HummerEventListener listener) {
        HMRContext.work.sync(new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    Log.e(TAG, Trace.method("init").msg("Hummer already been initialized!"));
                    return;
                }

                // Init dependence service
                setupLogger(appContext);
                HMR.listener = listener;
                // Only the application context is kept, and only weakly, so the caller's own
                // context is not retained.
                HMRContext.appContext = new WeakReference<>(appContext.getApplicationContext());
                // Setting `appId` is what `isInitialized` checks, so it marks `init` as done for
                // `login`.
                HMRContext.appId = appId;

                // Register the default channel if none is present
                if (HMR.getService(Channel.class) == null) {
                    ServiceChannel.AutonomousMode mode = new ServiceChannel.AutonomousMode(ServiceChannel.AutonomousMode.THIRD_USER_TOKEN);
                    Channel channel = new ServiceChannel(mode);
                    ServiceProvider.register(Channel.class, channel);
                }


                Log.i(TAG, "init | appVersion: " + appVersion);
                ServiceProvider.loadServicesIfNeeded(appContext, "com.syroren");
            }
        });
    }

    private static void setupLogger(Context context) {
        // Logging is set up at most once. Console output is added only for debuggable apps.
        if (Log.getLogger() == null) {
            if (isApkInDebug(context)) {
                SCLog.enableConsoleLogger(true);
            }
            SCLog.init(context);
            Log.setLogger(new HummerLogger(TAG));
        }
    }

    private static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // The app counts as debuggable when `FLAG_DEBUGGABLE` is set. Any exception while
            // reading the flag gives false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // Nothing to do
        }
        return false;
    }

    /**
     * Returns the request id at once, and the result reaches `completion` later from the
     * asynchronous work. Even validation errors arrive only through `completion`.
     */
    public static RequestId login(final long uid,
                                  @NonNull final String region,
                                  @NonNull final String token,
                                  @Nullable final Completion completion) {
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("login").info("hummerRequestId", hummerRequestId));
        final RichCompletion richCompletion = new RichCompletion(hummerRequestId, completion);

        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                Error error = getLoginError(uid, region);
                if (error != null) {
                    Log.e(TAG, "login | " + error);
                    CompletionUtils.dispatchFailure(richCompletion, error);
                    return;
                }


                // Listeners are attached before services are opened, so channel events during the
                // connect are already tracked.
                getService(Channel.class).addStateListener(channelStateListener);
                getService(Channel.class).addTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                setHummerState(HMR.State.Connecting, "Logging");
                // The token is sent with no completion, so `login` does not wait for the result of
                // the refresh.
                refreshToken(token, null);
                initForceKickHandler(uid);
                initChannelBindResultHandler();

                Log.i(TAG, Trace.method("login").msg("login sdk").info("uid", uid));
                // `me` and the region are set before services open, and `setReportRegion` depends
                // on the region being non-null.
                HMR.me = uid;
                HMRContext.region = HMRContext.Region.make(region);
                setReportRegion();

                // On failure, the listeners attached above are detached and me, region and state
                // are reset to Disconnected, so that a later login starts afresh.
                ServiceProvider.openServices(richCompletion
                        .beforeFailure(new Runnable() {
                            @Override
                            public void run() {
                                getService(Channel.class).removeStateListener(channelStateListener);
                                getService(Channel.class).removeTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                                HMRContext.region = null;
                                HMR.me = null;
                                setHummerState(HMR.State.Disconnected, "Login failure");
                            }
                        })
                        .beforeSuccess(new Runnable() {
                            @Override
                            public void run() {
                                setHummerState(State.Connected, "Login success");
                                Log.i(TAG, Trace.method("login").msg("finish"));
                            }
                        }));
            }
        });

        return hummerRequestId;
    }

    /**
     * Checks run in order and the first failure wins. For example, uid -1 with a blank region
     * reports only the uid error. A uid of 0 passes. Any state other than `Disconnected` rejects
     * the call, including `Connecting`.
     */
    private static Error getLoginError(long uid, String region) {
        Error error = null;
        if (uid < 0) {
            error = new Error(ErrorEnum.INVALID_PARAMETER, "uid cannot be negative");
        } else if (TextUtils.isBlank(region)) {
            error = new Error(ErrorEnum.INVALID_PARAMETER, "region can not been null");
        } else if (!isInitialized()) {
            error = new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "hummer has not been init");
        } else if (getService(Channel.class) == null) {
            error = new Error(ErrorEnum.UNAUTHORIZED_EXCEPTION, "hummer channel has not been init");
        } else if (state != State.Disconnected) {
            error = new Error(ErrorEnum.BAD_USER_ERROR, "Replicated HMR.login");
        }
        return error;
    }

    private static void setReportRegion() {
        // Only the area "cn" selects China, and every other area reports as overseas.
        if ("cn".equals(HMRContext.region.area)) {
            HiidoReporter.setRegion(HiidoReporter.Region.China);
        } else {
            HiidoReporter.setRegion(HiidoReporter.Region.Overseas);
        }
    }

    public static <Service> Service getService(@NonNull Class<Service> serviceClass) {
        return ServiceProvider.get(serviceClass);
    }

    /**
     * No completion is taken here. The returned id only labels the log line, and the work itself
     * runs later on the work queue.
     */
    public static RequestId logout() {
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("logout").info("hummerRequestId", hummerRequestId));
        logout("Logout");
        return hummerRequestId;
    }

    private static void logout(final String reason) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // When already `Disconnected`, nothing happens, so repeated logouts or a kick
                // after a logout do no extra work.
                if (state == HMR.State.Disconnected) {
                    Log.w(TAG, "logout | hummer state is Disconnected");
                    return;
                }
                Log.i(TAG, Trace.method("logout"));

                // The same listener and handler that `login` added are removed before services
                // close, so channel events during the shutdown do not change the state.
                getService(Channel.class).removeStateListener(channelStateListener);
                getService(Channel.class).removeTokenInvalidHandler(TOKEN_INVALID_HANDLER);

                ServiceProvider.closeServices();
                HMR.me = null;
                HMRContext.region = null;

                setHummerState(State.Disconnected, reason);
                Log.i(TAG, Trace.method("logout").msg("finish"));
            }
        });
    }

    public enum State {
        Disconnected, Connecting, Reconnecting, Connected
    }

    /**
     * Changed only through `setHummerState`. `login` accepts only the `Disconnected` value.
     */
    private static State state = State.Disconnected;
    /**
     * Holds the uid of the logged-in user, or null while no one is logged in. Token and kick
     * callbacks are matched against it.
     */
    private static Long me;

    public interface Completion {
        void onSuccess(RequestId hummerRequestId);
        void onFailed(RequestId hummerRequestId, Error error);
    }

    public interface CompletionArg<Argument> {
        void onSuccess(RequestId hummerRequestId, Argument argument);
        void onFailed(RequestId hummerRequestId, Error error);
    }

    public interface HummerEventListener {
        /**
         * onHummerStateChanged
         *
         * @param fromState from state
         * @param toState   target state
         * @param reason    reason
         */
        void onHummerStateChanged(State fromState, State toState, String reason);

        /**
         * 强制用户退出
         *
         * @param reason  退出原因code
         * @param message 退出原因
         */
        void onHummerKicked(int reason, String message);

        /**
         * onHummerPreviousTokenExpired
         */
        void onHummerPreviousTokenExpired();
    }

    @NonNull
    public static State getState() {
        return state;
    }

    /**
     * The version is a fixed string and does not depend on any runtime state.
     */
    public static String getVersion() {
        return "3.1.5";
    }

    public static Long getMe() {
        return me;
    }

    public static boolean isMe(Long uid) {
        return Objects.equals(uid, me);
    }

    private static final String TAG = "HMR";
    private static HummerEventListener listener;

    public static boolean setLoggerFilePath(@NonNull final String logDirPath) {
        // An empty or null path returns false and leaves the `SCLog` path unchanged.
        if (android.text.TextUtils.isEmpty(logDirPath)) return false;
        SCLog.setDefaultFilePath(logDirPath);
        return true;
    }

    /**
     * Without a `Channel`, the failure goes to `completion` straight away on the caller's thread.
     * Otherwise the channel handles the refresh and calls `completion` itself.
     */
    public static RequestId refreshToken(@NonNull final String token, @Nullable Completion completion) {
        final RequestId hummerRequestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, Trace.method("refreshToken").info("hummerRequestId", hummerRequestId));
        final RichCompletion richCompletion = new RichCompletion(hummerRequestId, completion);
        if (getService(Channel.class) == null) {
            Error error = new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "channel service not ready");
            Log.e(TAG, "refreshToken | " + error);
            CompletionUtils.dispatchFailure(richCompletion, error);
            return hummerRequestId;
        }

        getService(Channel.class).refreshToken(token, richCompletion);

        return hummerRequestId;
    }

    /**
     * Maps channel events onto the state. Connecting or disconnecting while `Connected` becomes
     * `Reconnecting`, and a bind while `Reconnecting` becomes `Connected`. `onChannelConnected`
     * changes nothing, because the first move to `Connected` comes from `login` success.
     */
    private static final Channel.StateChangedListener channelStateListener = new Channel.StateChangedListener() {
        @Override
        public void onChannelConnecting() {
            if (getState() == State.Connected) {
                setHummerState(HMR.State.Reconnecting, "Network interruption");
            }
        }

        @Override
        public void onChannelConnected() {

        }

        @Override
        public void onChannelBinded() {
            if (getState() == State.Reconnecting) {
                setHummerState(State.Connected, "Reconnect success");
            }
        }

        @Override
        public void onChannelDisconnected() {
            if (getState() == State.Connected) {
                setHummerState(State.Reconnecting, "Network interruption");
            }
        }
    };

    /**
     * Kept in one final field so that `logout` and the `login` failure path can remove the same
     * instance `login` added.
     */
    private static final Channel.TokenInvalidHandler TOKEN_INVALID_HANDLER = new Channel.TokenInvalidHandler() {
        @Override
        public void onTokenVerifyResult(long uid, Error error) {
            notifyTokenInvalid(uid, error);
        }
    };


    /**
     * The uid from `login` is captured, and kicks for any other uid are ignored. A matching kick
     * queues a logout with reason "Force kicked", then passes the reason's code and description to
     * the listener.
     */
    private static void initForceKickHandler(final long uid) {
        getService(Channel.class).setForceUnbindHandler(new Channel.ForceUnbindHandler() {
            @Override
            public void onForceOut(long fromUid, Error reason) {
                if (fromUid != uid) return;
                logout("Force kicked");
                notifyForceKicked(reason.code, reason.desc);
            }
        });
    }

    /**
     * The bind result's `reason` is not inspected. Every reported result starts a logout with
     * "Login failure".
     */
    private static void initChannelBindResultHandler() {
        getService(Channel.class).setChannelBindResultHandler(new Channel.ChannelBindResultHandler() {
            @Override
            public void onChannelBindResult(Error reason) {
                logout("Login failure");
            }
        });
    }

    /**
     * No notification is sent when the state is unchanged. A null `newState` leaves the state as
     * it is but still notifies. For example, with `Connected` it reports `Connected` to
     * `Connected` with the given reason.
     */
    private static void setHummerState(@Nullable State newState, final String reason) {
        if (newState == state) return;

        final HMR.State oldState = state;
        if (newState != null) {
            state = newState;
        }

        notifyUpdateHummerState(oldState, state, reason);
    }

    private static void notifyUpdateHummerState(final State fromState, final State toState, final String reason) {
        // Both the log line and the listener call run on the main dispatch queue, not on the
        // caller's thread.
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("onHummerStateChanged")
                        .info("fromState", fromState)
                        .info("toState", toState)
                        .info("reason", reason));
                listener.onHummerStateChanged(fromState, toState, reason);
            }
        });
    }

    private static void notifyForceKicked(final int reason, final String message) {
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyForceKicked").info("code", reason).info("desc", message));
                listener.onHummerKicked(reason, message);
            }
        });
    }

    private static void notifyTokenInvalid(final long uid, final Error error) {
        // Ignored when no one is logged in or when the uid is not the current user. Both sides are
        // compared as `long` values.
        if (getMe() == null || getMe() != uid) {
            Log.i(TAG, Trace.method("notifyTokenInvalid").msg("user not login or notify uid is not current user")
                    .info("uid", getMe()).info("notifyUid",uid));
            return;
        }

        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyTokenInvalid").info("uid", uid).info("error", error));
                // Only the expired-token code reaches the listener, and other token errors are
                // just logged.
                if (error.code == ErrorEnum.EXPIRED_TOKEN_EXCEPTION.getCode()) {
                    listener.onHummerPreviousTokenExpired();
                }
            }
        });
    }

    /**
     * True once `init` has stored `appId`. Nothing in this class clears it again.
     */
    private static boolean isInitialized() {
        return HMRContext.appId != null;
    }
}
