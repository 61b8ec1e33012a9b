/*
 * Carries RPC calls, server pushes and connection state between the service core library and the
 * rest of the program. A Mode decides how opening, closing and token refresh happen: DelegateMode
 * reports success without binding, while AutonomousMode binds the current user with a token and
 * can bind again when the token changes. openService registers the push, force-out and
 * bind-verification listeners, then opens through the mode on the work queue, and undoes the
 * registrations if opening fails; closeService unregisters them and then closes the mode. run
 * sends a request and hands either the response or a mapped Error back to the RPC on the work
 * queue. The handler lists, the single handlers and the state-listener map are static fields, so
 * every instance shares them.
 */
package com.syroren._internals.channel;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.Error;
import com.syroren.ErrorEnum;
import com.syroren.HMR;
import com.syroren._internals.log.Log;
import com.syroren._internals.report.StatisticsReporter;
import com.syroren._internals.user.UserService;
import com.syroren._internals.utility.HMRContext;
import com.syroren._internals.utility.HummerException;
import com.syroren._internals.utility.IMRPC;
import com.syroren._internals.utility.RichCompletion;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccess;
import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupTypeString;
import com.yy.spidercrab.SCLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.syroren._internals.log.trace.Trace.method;
import static com.syroren._internals.utility.CompletionUtils.dispatchFailure;
import static com.syroren._internals.utility.CompletionUtils.dispatchSuccess;

public class ServiceChannel implements Channel {
    //通道的工作模式，决定 bind、unbind 与刷新 token 的处理方式
    public interface Mode {
        /**
         * Implementations must end by dispatching success or failure to the completion, because
         * openService only unregisters its listeners from the failure branch.
         */
        void performOpening(@NonNull Long me, @NonNull RichCompletion completion);
        void performClosing();
        void refreshToken(@NonNull String token, RichCompletion completion);
    }

    /**
     * Opening succeeds at once without binding anything, and closing and token refresh do nothing,
     * so a completion passed to refreshToken is never dispatched in this mode.
     */
    public static final class DelegateMode implements Mode {
        @Override
        public void performOpening(@NonNull Long me, @NonNull RichCompletion completion) {
            dispatchSuccess(completion);
        }

        @Override
        public void performClosing() {
        }

        @Override
        public void refreshToken(@NonNull String token, RichCompletion completion) {
        }
    }

    /**
     * Binds the user to the service core itself. tokenType goes to bind unchanged, and the token
     * field is read by the provider each time the core asks for it, so a token stored by
     * refreshToken is used by the next bind.
     */
    public static final class AutonomousMode implements Mode {
        public final static int NEW_UDB_TOKEN = 0;
        public static final int THIRD_USER_TOKEN = 1;
        public static final int YY_UDB_TOKEN = 2;


        /**
         * Without a token the provider hands back an empty byte array until refreshToken stores
         * one.
         */
        public AutonomousMode(int tokenType) {
            this.tokenType = tokenType;
        }

        public AutonomousMode(int tokenType, String token) {
            this.token = token;
            this.tokenType = tokenType;
        }

        @Override
        public void performOpening(@NonNull Long me, @NonNull RichCompletion completion) {
            Log.i(TAG, method("performOpening").msg("bind service start"));
            // The flag is set before the bind result arrives and stays true even if the bind
            // fails; only performClosing clears it, and refreshToken checks it.
            hasBindService = true;
            bindService(me, completion);

        }

        private void bindService(Long me, @NonNull final RichCompletion completion) {
            // The provider is an anonymous class reading the enclosing token field at call time,
            // not a copy taken when bind is called.
            YYServiceCore.getInstance().bind(me, tokenType, new IChannelListener.ITokenProvider() {
                @Override
                public byte[] getToken(long uid) {
                    // Only the token length is logged, never its content.
                    if (token == null) {
                        Log.i(TAG, method("getToken").msg("token: null"));
                        return "".getBytes();
                    } else {
                        Log.i(TAG, method("getToken").msg("token: " + token.length()));
                        return token.getBytes();
                    }
                }
            }, new IRPCChannel.RPCCallbackRespHeaders<BindTask.ResponseParam>() {
                @Override
                public void onSuccess(int reqId, BindTask.ResponseParam data) {
                    Log.i(TAG, method("bindService").msg("bind service done"));
                    dispatchSuccess(completion);
                }

                @Override
                public void onFail(int reqId, int sdkResCode, int srvResCode, Map<String, String> map, Exception e) {
                    Log.i(TAG, method("bindService").msg("bind service fail").info("reqId", reqId)
                            .info("sdkResCode", sdkResCode).info("srvResCode", srvResCode).info("srvHeaders", map));
                    Error error = getError(sdkResCode, srvResCode, map);
                    dispatchFailure(completion, error);
                }
            });
        }

        @Override
        public void performClosing() {
            Log.i(TAG, method("performClosing").msg("unbind service start"));
            // The flag is cleared before the unbind answer arrives, and the unbind outcome is only
            // logged, never reported to a caller.
            hasBindService = false;
            YYServiceCore.getInstance().unBind(new IRPCChannel.RPCCallback<UnBindTask.ResponseParam>() {
                @Override
                public void onSuccess(int reqId, UnBindTask.ResponseParam data) {
                    Log.i(TAG, method("performClosing").msg("unbind service done"));
                }

                @Override
                public void onFail(int reqId, int sdkResCode, int srvResCode, Exception e) {
                    Log.i(TAG, method("performClosing").msg("unbind service fail"));
                }
            });
        }

        @Override
        public void refreshToken(@NonNull String token, final RichCompletion completion) {
            // The token is stored before the state check, so even when the rebind is refused
            // below, a later performOpening binds with this new token.
            Log.i(TAG, method("refreshToken").msg("token.size: " + (token == null ? null : token.length())));
            this.token = token;
            if (HMR.getState() == HMR.State.Connected && hasBindService) {
                // The channel status is read only for the log line below.
                int status = YYServiceCore.getInstance().getChannelStatus();
                if (HMR.getMe() == null) {
                    Error error = new Error(ErrorEnum.BAD_USER_ERROR, "user is null");
                    Log.e(TAG, method("refreshToken").msg("error: %s", error.toString()));
                    dispatchFailure(completion, error);
                    return;
                }
                Log.i(TAG, method("refreshToken").info("status", status));

                // Rebinding goes through the same bind call as opening. On failure the shared
                // bind-result handler hears the error before the caller's completion does.
                bindService(HMR.getMe(), new RichCompletion()
                        .onSuccess(new OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.i(TAG, method("refreshToken").msg("refresh token success"));
                                dispatchSuccess(completion);
                            }
                        })
                        .onFailure(new OnFailure() {
                            @Override
                            public void onFailure(Error error) {
                                Log.e(TAG, method("refreshToken").msg("refresh token failed").info("error", error.toString()));
                                channelBindResultHandler.onChannelBindResult(error);
                                dispatchFailure(completion, error);
                            }
                        }));
            } else {
                // Reached when the HMR state is not Connected or when no bind happened since the
                // last close; for example, after performClosing the call fails here even while
                // connected.
                Error error = new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "hmr state has not connected");
                Log.e(TAG, method("refreshToken")
                        .msg("error: %s | ", error.toString()).info("state", HMR.getState()));
                dispatchFailure(completion, error);
            }
        }

        private boolean hasBindService = false;
        private final int tokenType;
        private String token;
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    /**
     * UserService is the only declared dependency, as an inherent dynamic one; the static and
     * planting lists are returned as null, not as empty arrays.
     */
    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{UserService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }


    /**
     * A null mode is logged but still stored.
     */
    public ServiceChannel(Mode mode) {
        if (mode == null) {
            Log.e(TAG, method("ServiceChannel").info("mode", "null"));
        }
        this.mode = mode;
    }

    @Override
    public void initService() {
        // The service core is initialized and torn down only for AutonomousMode; in DelegateMode
        // initService and deInitService do nothing.
        if (mode instanceof AutonomousMode) {
            SCLog.addLogger("Service");
            // The profile's log sink forwards each core log line to SCLog under the "Service" tag
            // added on the line above; the log path, the channel profile and the last argument are
            // left null, and logcat output is turned off.
            YYServiceCore.initWithGSLB(HMRContext.getAppContext(), HMRContext.appId, "",
                    new ServiceProfileFactory() {
                        @Override
                        public LogProfile logProfile() {
                            return new LogProfile() {
                                @Override
                                public ILog getLog() {
                                    return new ILog() {
                                        @Override
                                        public void outputLog(String s) {
                                            SCLog.i("Service", s);
                                        }
                                    };
                                }

                                @Override
                                public String logPath() {
                                    return null;
                                }

                                @Override
                                public boolean isLogCat() {
                                    return false;
                                }
                            };
                        }

                        @Override
                        public ChannelProfile channelProfile() {
                            return null;
                        }
                    }, null);
        }
    }

    @Override
    public void deInitService() {
        if (mode instanceof AutonomousMode) {
            YYServiceCore.deInit();
        }
    }

    @Override
    public void refreshToken(String token, RichCompletion completion) {
        // In DelegateMode this does nothing, so the completion is never called.
        mode.refreshToken(token, completion);
    }

    /**
     * An IMRPC supplies its own short name; the result is used for log lines and for return-code
     * statistics, while the request itself carries getFunctionName.
     */
    private static String shortFunctionName(RPC rpc) {
        if (rpc instanceof IMRPC) {
            return ((IMRPC) rpc).getHummerFunction();
        } else {
            return rpc.getFunctionName();
        }
    }

    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // Listeners are registered before opening starts, so pushes that arrive while the bind is
        // in flight already reach onNotify.
        YYServiceCore.getInstance().registUnicastListener(unicastNotifyHandler);
        YYServiceCore.getInstance().registBroadcastListener(bcNotifyHandler);
        YYServiceCore.getInstance().registBroadcastListener(strGroupBroadcastNotifyHandler);
        YYServiceCore.getInstance().setForceUnBindListener(mIforceUnBindNotify);
        // new Handler() takes the Looper of the calling thread, so openService has to be called on
        // a thread that has one; verification errors are posted there.
        YYServiceCore.getInstance().registBindVerifyErrNotify(bindVerifyErrNotify, new Handler());


        // Opening runs on the work queue, and the current user is read there, when the task runs,
        // not when openService is called.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                mode.performOpening(HMR.getMe(), new RichCompletion()
                        .onSuccess(new OnSuccess() {
                            @Override
                            public void onSuccess() {
                                dispatchSuccess(completion);
                            }
                        })
                        .onFailure(new OnFailure() {
                            @Override
                            public void onFailure(Error error) {
                                // Each registration made at the top of openService is undone
                                // before the failure reaches the caller.
                                YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);
                                YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);
                                YYServiceCore.getInstance().unregistBroadcastListener(strGroupBroadcastNotifyHandler);
                                YYServiceCore.getInstance().setForceUnBindListener(null);
                                YYServiceCore.getInstance().unregistBindVerifyErrNotify(bindVerifyErrNotify);
                                dispatchFailure(completion, error);
                            }
                        })
                );
            }
        });
    }

    @Override
    public void closeService() {
        // Unregisters in the same set as openService registered, then closes the mode last.
        YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);
        YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);
        YYServiceCore.getInstance().unregistBroadcastListener(strGroupBroadcastNotifyHandler);
        YYServiceCore.getInstance().setForceUnBindListener(null);
        YYServiceCore.getInstance().unregistBindVerifyErrNotify(bindVerifyErrNotify);
        mode.performClosing();
    }

    @Override
    public void run(final RPC rpc) {
        // The user is captured now so that the callbacks can tell whether the logged-in user
        // changed while the call was in flight.
        final Long currentMe = HMR.getMe();
        Error error = null;
        // Both checks always run; when there is no user and no payload, the payload error replaces
        // the user error.
        if (currentMe == null) {
            error = new Error(ErrorEnum.INVALID_PARAMETER, "Missing login user!");
        }
        byte[] requestPayLoad = null;
        try {
            // Any Throwable from serialization is logged and handled like a null payload.
            requestPayLoad = rpc.getRequestBytes();
        } catch (Throwable e) {
            Log.e(TAG, method("run").info("requestBytes error: ", e.getMessage()));
        }

        if (requestPayLoad == null) {
            error = new Error(ErrorEnum.INVALID_PARAMETER, "Failed parsing data from request");
        }

        if (error != null) {
            Log.e(TAG, method("runRPC").msg(error.toString()));
            rpc.handleError(error);
            return;
        }
        // Two fixed headers are sent with every call.
        Map<String, String> clientHeaders = new HashMap<String, String>(1, 1.0f);
        clientHeaders.put("SCKDeviceOS", "android");
        clientHeaders.put("APIVersion", "v2");
        final RPCTask.RequestParam param = new RPCTask.RequestParam("", rpc.serviceName(), rpc.getFunctionName(), requestPayLoad, rpc.protoType(), null, clientHeaders, null);

        // The timestamp is used only in the log lines before and after the call.
        final long ts = System.currentTimeMillis();
        final String shortFunctionName = shortFunctionName(rpc);
        Log.i(TAG, method("rpcCall").msg("start call rpc timestamp:%s, shortFunctionName:%s, SCKDeviceOS:%s",
                ts, shortFunctionName, clientHeaders.get("SCKDeviceOS")));

        // The request id from rpcCall is only logged. Both callbacks move their work onto the work
        // queue before touching the RPC.
        int requestId = YYServiceCore.getInstance().rpcCall(param, null, new IRPCChannel.RPCCallback<RPCTask.ResponseParam>() {

            @Override
            public void onSuccess(final int rpcRequestId, final RPCTask.ResponseParam response) {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, method("rpcCall response").msg("Success")
                                .info("rpcRequestId", rpcRequestId).info("traceId", response.mTraceId).info("funcName", response.mFuncName));
                        Error error = null;
                        try {
                            // If another user has logged in since the call started, the response
                            // is dropped and the RPC gets BAD_USER_ERROR "RPC overdue!".
                            if (!HMR.isMe(currentMe)) {
                                error = new Error(ErrorEnum.BAD_USER_ERROR, "RPC overdue!");
                            } else {
                                rpc.handleResponse(response.mResponseData);
                            }
                        } catch (InvalidProtocolBufferException e) {
                            error = new Error(ErrorEnum.INTERNAL_SERVER_ERROR, "Protocol exceptions: " + e.getMessage());
                        } catch (HummerException e) {
                            error = e.error;
                        } catch (Throwable e) {
                            error = new Error(ErrorEnum.UNKNOWN_ERROR, "Undefined exceptions: " + e.getMessage());
                            e.printStackTrace();
                        }

                        // Statistics are reported only for errors here; a successful response is
                        // reported nowhere in this method.
                        if (error != null) {
                            rpc.handleError(error);
                            StatisticsReporter.batchReportReturnCode(shortFunctionName, 0, error.code);
                        }
                    }
                });
            }

            @Override
            public void onFail(final int rpcRequestId, final int sdkResCode, final int srvResCode, Exception e) {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, method("rpcCall response").msg("Fail")
                                .info("rpcRequestId", rpcRequestId).info("sdkResCode", sdkResCode).info("srvResCode", srvResCode));

                        // An overdue failure goes to the RPC but, unlike other failures, is not
                        // reported to statistics.
                        if (!HMR.isMe(currentMe)) {
                            Error err = new Error(ErrorEnum.BAD_USER_ERROR, "RPC overdue!");
                            Log.w(TAG, err.desc);
                            rpc.handleError(err);
                        } else {
                            // Headers are null here, so getError never reads a token-service code.
                            // For example, sdkResCode -3 gives OPERATION_TIMEOUT, while sdkResCode
                            // 1 falls through to INTERNAL_SERVER_ERROR with the description of
                            // srvResCode.
                            Error error = getError(sdkResCode, srvResCode, null);
                            rpc.handleError(error);
                            StatisticsReporter.batchReportReturnCode(shortFunctionName, 0, error.code);
                        }

                    }
                });
            }
        });

        Log.i(TAG, method("run").msg("after call rpc timestamp:%s, shortFunctionName:%s, requestId:%d", ts, shortFunctionName, requestId));
    }

    @Override
    public void addNotificationHandler(Channel.NotificationHandler handler) {
        // Handlers go into the static LinkedList, so adding the same handler twice makes it
        // receive each push twice, and remove drops only its first occurrence.
        notifyHandlers.add(handler);
    }

    @Override
    public void removeNotificationHandler(Channel.NotificationHandler handler) {
        notifyHandlers.remove(handler);
    }

    @Override
    public void subscribeGroupcast(String group, final RichCompletion completion) {
        // The single group string is wrapped in a one-element set, the form the subscribe call
        // takes.
        Set<UserGroupTypeString> grps = new HashSet<UserGroupTypeString>();
        grps.add(new UserGroupTypeString(group));
        YYServiceCore.getInstance().subscribeStrBroadcast(grps, new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {
            @Override
            public void onSuccess(int requestId, BroadSubOrUnSubTaskV2.ResponseParam responseParam) {
                dispatchSuccess(completion);
            }

            @Override
            public void onFail(int requestId, int sdkResCode, int srvResCode, Exception e) {
                // The raw sdkResCode becomes the Error code directly, without the mapping that RPC
                // failures go through in errorFromServiceFailure.
                dispatchFailure(completion, new Error(sdkResCode, e.getLocalizedMessage()));
            }
        });
    }

    @Override
    public void unSubscribeGroupcast(String group, final RichCompletion completion) {
        Set<UserGroupTypeString> grps = new HashSet<UserGroupTypeString>();
        grps.add(new UserGroupTypeString(group));
        YYServiceCore.getInstance().unSubscribeStrBroadcast(grps, new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {
            @Override
            public void onSuccess(int requestId, BroadSubOrUnSubTaskV2.ResponseParam responseParam) {
                dispatchSuccess(completion);
            }

            @Override
            public void onFail(int requestId, int sdkResCode, int srvResCode, Exception e) {
                // As with subscribing, the raw sdkResCode is used as the Error code.
                dispatchFailure(completion, new Error(sdkResCode, e.getLocalizedMessage()));
            }
        });
    }

    @Override
    public void addStateListener(final Channel.StateChangedListener listener) {
        // channel status: 6 binded, 3 connected, 1 connecting, anything else is treated as disconnected
        IChannelListener.IChannelStatusNotify stateHandler = new IChannelListener.IChannelStatusNotify() {
            @Override
            public void onStatus(int status) {
                if (status == 6) {
                    listener.onChannelBinded();
                } else if (status == 3) {
                    listener.onChannelConnected();
                } else if (status == 1) {
                    listener.onChannelConnecting();
                } else {
                    listener.onChannelDisconnected();
                }
            }
        };
        // The wrapper is kept under its listener because removeStateListener needs it to
        // unregister; adding the same listener again replaces the stored wrapper.
        stateListeners.put(listener, stateHandler);
        // Status changes are posted on the Looper of the thread that calls addStateListener.
        YYServiceCore.getInstance().registChannelStatusListener(stateHandler, new Handler());
    }

    @Override
    public void removeStateListener(Channel.StateChangedListener listener) {
        IChannelListener.IChannelStatusNotify stateHandler = stateListeners.get(listener);

        // A listener that was never added, or was already removed, is ignored.
        if (stateHandler == null) {
            return;
        }

        YYServiceCore.getInstance().unregistChannelStatusListener(stateHandler);

        stateListeners.remove(listener);
    }

    @Override
    public void setForceUnbindHandler(Channel.ForceUnbindHandler handler) {
        // Only one handler is kept, and setting another replaces it; with none set, onForceOut
        // only logs.
        forceUnbindHandler = handler;
    }

    @Override
    public void setChannelBindResultHandler(Channel.ChannelBindResultHandler handler) {
        // Read only by AutonomousMode.refreshToken when a rebind fails.
        channelBindResultHandler = handler;
    }

    @Override
    public void addTokenInvalidHandler(Channel.TokenInvalidHandler handler) {
        tokenInvalidHandlers.add(handler);
    }

    @Override
    public void removeTokenInvalidHandler(Channel.TokenInvalidHandler handler) {
        tokenInvalidHandlers.remove(handler);
    }

    @Override
    public long getLastSyncServerTs() {
        // Both timestamp getters pass straight through to the service core.
        return YYServiceCore.getInstance().getLastSyncServerTS();
    }

    @Override
    public long getAlignmentServerTs() {
        return YYServiceCore.getInstance().getAlignmentServerTS();
    }

    /**
     * All three push listeners funnel into onNotify with only service name, function name and
     * payload; uid, group and protoType are dropped.
     */
    private final IChannelListener.IServiceBroadcastNotify bcNotifyHandler = new IChannelListener.IServiceBroadcastNotify() {
        @Override
        public void onBroadCast(long uid, long grpType, long grpId, String serviceName, String functionName, String protoType, byte[] data) {
            onNotify(serviceName, functionName, data);
        }
    };

    private final IChannelListener.IServiceUnicastNotify unicastNotifyHandler = new IChannelListener.IServiceUnicastNotify() {
        @Override
        public void onUnicast(long uid, String serviceName, String functionName, String protoType, byte[] data) {
            onNotify(serviceName, functionName, data);
        }
    };

    private final IChannelListener.IServiceStrGroupBroadcastNotify strGroupBroadcastNotifyHandler =
            new IChannelListener.IServiceStrGroupBroadcastNotify() {
                @Override
                public void onBroadCastFromStrGroup(long uid, String grpStr, String serviceName, String functionName, String protoType, byte[] data) {
                    onNotify(serviceName, functionName, data);
                }
            };

    private final IChannelListener.IForceUnBindNotify mIforceUnBindNotify = new IChannelListener.IForceUnBindNotify() {

        @Override
        public void onForceOut(long uid, int status, String desc) {
            // Without a handler, a force-out is only logged.
            if (forceUnbindHandler == null) {
                Log.i(TAG, method("onForceOut").info("uid", uid).info("code", status).info("desc", desc));
                return;
            }
            forceUnbindHandler.onForceOut(uid, com.syroren.Error.ofError(status, desc));
        }
    };

    private final IChannelListener.IBindVerifyErrNotify bindVerifyErrNotify = new IChannelListener.IBindVerifyErrNotify() {
        @Override
        public void onBindVerifyError(long uid, int resCode, Map<String, String> srvHeaders) {
            Log.i(TAG, method("onBindVerifyError").info("uid", uid).info("resCode", resCode).info("srvHeaders", srvHeaders));
            // Header codes from a failed bind verification are turned into an Error and sent to
            // every token-invalid handler.
            Error error = getErrorByParseHeader(resCode, srvHeaders);
            if (error != null) {
                notifyTokenVerifyResult(uid, error);
            }
        }
    };

    /**
     * Delivery moves to the work queue; handlers are called in the order they were added, each
     * with the same payload array.
     */
    private void onNotify(final String serviceName, final String functionName, final byte[] data) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                for (NotificationHandler handler : notifyHandlers) {
                    handler.onNotify(serviceName, functionName, data);
                }
            }
        });
    }

    /**
     * Like onNotify, this runs on the work queue and calls the handlers in the order they were
     * added.
     */
    private void notifyTokenVerifyResult(final long uid, final Error error) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                for (TokenInvalidHandler handler : tokenInvalidHandlers) {
                    handler.onTokenVerifyResult(uid, error);
                }
            }
        });
    }

    /**
     * These are static, so state listeners and handlers registered through one ServiceChannel are
     * seen by every other instance.
     */
    private static Map<StateChangedListener, IChannelListener.IChannelStatusNotify> stateListeners =
            new HashMap<>();
    private static List<NotificationHandler> notifyHandlers = new LinkedList<>();
    private static ForceUnbindHandler forceUnbindHandler;
    private static ChannelBindResultHandler channelBindResultHandler;
    private static List<TokenInvalidHandler> tokenInvalidHandlers = new LinkedList<>();

    private static final String TAG = "ServiceChannel";
    /**
     * Header keys that getErrorByParseHeader looks for in server response headers.
     */
    private static final String TOKEN_SERVICE_ERROR_CODE = "tokenservice-errorCode";
    private static final String TOKEN_SERVICE_ERROR_MSG = "tokenservice-errorMsg";

    /**
     * Any sdkResCode other than 1 is treated as a failure on the SDK side and the server data is
     * ignored; with 1, the server code and headers decide the error.
     */
    private static Error getError(int sdkResCode, int srvResCode, Map<String, String> srvHeaders) {
        Error error;
        if (sdkResCode != 1) {
            error = errorFromServiceFailure(true, sdkResCode);
        } else {
            error = getErrorByParseHeader(srvResCode, srvHeaders);
        }
        return error;
    }

    private static Error errorFromServiceFailure(boolean isSdkResCode, int code) {
        String desc;
        if (isSdkResCode) {
            // The table is built on every call. Codes missing from it map to UNKNOWN_ERROR, and
            // the description is looked up from the code before it is replaced; for example, -4
            // keeps the description of -4 but gets the OPERATION_TIMEOUT code.
            SparseIntArray codeMapping = new SparseIntArray() {
                        {
                            put(-1,
                                    ErrorEnum.CONNECTION_EXCEPTION.getCode());
                            put(-2,
                                    ErrorEnum.UNAUTHORIZED_EXCEPTION.getCode());
                            put(-3,
                                    ErrorEnum.OPERATION_TIMEOUT.getCode());
                            put(-4,
                                    ErrorEnum.OPERATION_TIMEOUT.getCode());
                        }
                    };
            desc = ConstCode.SdkResCode.desc(code);
            code = codeMapping.get(code, ErrorEnum.UNKNOWN_ERROR.getCode());
        } else {
            // Every server code collapses to INTERNAL_SERVER_ERROR, and only the description keeps
            // the original code's meaning.
            desc = ConstCode.SrvResCode.desc(code);
            code = ErrorEnum.INTERNAL_SERVER_ERROR.getCode();
        }
        return new Error(code, desc);
    }

    private static Error getErrorByParseHeader(int srvResCode, Map<String, String> header) {
        Error error;
        // With non-empty headers, a token-service code in them overrides srvResCode and the
        // message defaults to empty. For example, srvResCode 7 with a header code of "12" and no
        // message gives Error(12, ""). A non-numeric header code makes Integer.parseInt throw
        // NumberFormatException out of this method.
        if (header != null && header.size() > 0) {
            int code = srvResCode;
            String msg = "";
            if (header.containsKey(TOKEN_SERVICE_ERROR_CODE)) {
                code = Integer.parseInt(header.get(TOKEN_SERVICE_ERROR_CODE));
            }
            if (header.containsKey(TOKEN_SERVICE_ERROR_MSG)) {
                msg = header.get(TOKEN_SERVICE_ERROR_MSG);
            }
            error = new Error(code, msg);
        } else {
            // Null or empty headers fall back to the generic server-code mapping.
            error = errorFromServiceFailure(false, srvResCode);
        }
        return error;
    }


    /**
     * Set only in the constructor; every mode-dependent call delegates to it.
     */
    private Mode mode;
}
