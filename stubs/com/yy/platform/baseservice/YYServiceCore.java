/*
 * Stand-in for the service-channel client SDK, written for this project: an in-process channel
 * that binds a user, makes calls and delivers pushes through stubserver.Gateway. No network.
 *
 * Threads: work (binds, calls) runs on the SDK's own HandlerThread "yyservice". A callback goes to
 * the Handler given with the call or listener, else to the Handler given to initWithGSLB, else to
 * that worker thread. A posted listener callback is dropped if the listener is no longer
 * registered when it runs.
 */
package com.yy.platform.baseservice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.yy.platform.baseservice.ConstCode.SdkResCode;
import com.yy.platform.baseservice.ConstCode.SrvResCode;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupTypeString;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import stubserver.Gateway;

public final class YYServiceCore {
    private static final int STATUS_NOT_BOUND = 0;
    private static final int STATUS_DROPPED = 1;
    private static final int STATUS_BOUND = 6;

    private static final YYServiceCore INSTANCE = new YYServiceCore();

    private long appId;
    private Handler callbackHandler;
    private LogProfile.ILog log;
    private boolean logCat;
    private Handler worker;
    private int lastRequestId;

    private boolean bound;
    private long boundUid;
    private boolean connected = true;
    private int toldStatus = STATUS_NOT_BOUND;
    private final Set<UserGroupTypeString> subscribed = new HashSet<UserGroupTypeString>();

    // Listener -> the Handler to call it on (null: the default).
    private final Map<IChannelListener.IServiceUnicastNotify, Handler> unicastListeners =
            new LinkedHashMap<IChannelListener.IServiceUnicastNotify, Handler>();
    private final Map<IChannelListener.IServiceStrGroupBroadcastNotify, Handler> strGroupListeners =
            new LinkedHashMap<IChannelListener.IServiceStrGroupBroadcastNotify, Handler>();
    private final Map<IChannelListener.IForceUnBindNotify, Handler> forceUnBindListener =
            new LinkedHashMap<IChannelListener.IForceUnBindNotify, Handler>();
    private final Map<IChannelListener.IBindVerifyErrNotify, Handler> bindVerifyListeners =
            new LinkedHashMap<IChannelListener.IBindVerifyErrNotify, Handler>();
    private final Map<IChannelListener.IChannelStatusNotify, Handler> statusListeners =
            new LinkedHashMap<IChannelListener.IChannelStatusNotify, Handler>();

    private interface Call<L> {
        void on(L listener);
    }

    private YYServiceCore() {
        Gateway.connect(new Gateway.Client() {
            @Override
            public long appId() {
                synchronized (YYServiceCore.this) {
                    return appId;
                }
            }

            @Override
            public void unicast(final long uid, final String serviceName, final String functionName,
                                final String protoType, final byte[] data) {
                synchronized (YYServiceCore.this) {
                    if (!connected || !bound || boundUid != uid) {
                        return;
                    }
                }
                log("unicast " + functionName + " to " + uid);
                tell(unicastListeners, new Call<IChannelListener.IServiceUnicastNotify>() {
                    @Override
                    public void on(IChannelListener.IServiceUnicastNotify l) {
                        l.onUnicast(uid, serviceName, functionName, protoType, data);
                    }
                });
            }

            @Override
            public void strBroadcast(final String group, final String serviceName, final String functionName,
                                     final String protoType, final byte[] data) {
                final long uid;
                synchronized (YYServiceCore.this) {
                    if (!connected || !subscribed.contains(new UserGroupTypeString(group))) {
                        return;
                    }
                    uid = boundUid;
                }
                log("broadcast " + functionName + " to " + group);
                tell(strGroupListeners, new Call<IChannelListener.IServiceStrGroupBroadcastNotify>() {
                    @Override
                    public void on(IChannelListener.IServiceStrGroupBroadcastNotify l) {
                        l.onBroadCastFromStrGroup(uid, group, serviceName, functionName, protoType, data);
                    }
                });
            }

            @Override
            public void setConnected(boolean up) {
                synchronized (YYServiceCore.this) {
                    connected = up;
                }
                log(up ? "connection restored" : "connection dropped");
                tellStatusIfChanged();
            }

            @Override
            public void kick(final long uid, final int code, final String text) {
                synchronized (YYServiceCore.this) {
                    if (!bound || boundUid != uid) {
                        return;
                    }
                }
                log("forced out " + uid + " code " + code);
                tell(forceUnBindListener, new Call<IChannelListener.IForceUnBindNotify>() {
                    @Override
                    public void on(IChannelListener.IForceUnBindNotify l) {
                        l.onForceOut(uid, code, text);
                    }
                });
                unbindNow();
            }

            @Override
            public void rejectToken(final long uid, final Map<String, String> headers) {
                synchronized (YYServiceCore.this) {
                    if (!bound || boundUid != uid) {
                        return;
                    }
                }
                log("token of " + uid + " rejected " + headers);
                tell(bindVerifyListeners, new Call<IChannelListener.IBindVerifyErrNotify>() {
                    @Override
                    public void on(IChannelListener.IBindVerifyErrNotify l) {
                        l.onBindVerifyError(uid, SdkResCode.SERVER_ERROR, headers);
                    }
                });
            }
        });
    }

    /**
     * config: extra configuration, only logged. callbackHandler: where callbacks go when a call or
     * listener brings no Handler of its own; null for the SDK's worker thread.
     */
    public static void initWithGSLB(Context context, long appId, String config, ServiceProfileFactory profiles,
                                    Handler callbackHandler) {
        LogProfile logProfile = profiles == null ? null : profiles.logProfile();
        synchronized (INSTANCE) {
            INSTANCE.appId = appId;
            INSTANCE.callbackHandler = callbackHandler;
            INSTANCE.log = logProfile == null ? null : logProfile.getLog();
            INSTANCE.logCat = logProfile != null && logProfile.isLogCat();
        }
        INSTANCE.log("init appId " + appId + " config '" + config + "'");
    }

    /** Unbinds, forgets the subscriptions and settings, and stops the worker thread. Listeners stay registered. */
    public static void deInit() {
        INSTANCE.log("deInit");
        INSTANCE.unbindNow();
        synchronized (INSTANCE) {
            INSTANCE.connected = true;
            INSTANCE.appId = 0;
            INSTANCE.callbackHandler = null;
            INSTANCE.log = null;
            INSTANCE.logCat = false;
            if (INSTANCE.worker != null) {
                INSTANCE.worker.getLooper().quitSafely();
                INSTANCE.worker = null;
            }
        }
    }

    /** The one instance; usable before initWithGSLB. */
    public static YYServiceCore getInstance() {
        return INSTANCE;
    }

    public void bind(final long uid, final int tokenType, final IChannelListener.ITokenProvider tokenProvider,
                     final IRPCChannel.RPCCallbackRespHeaders<BindTask.ResponseParam> callback) {
        final int reqId = nextRequestId();
        log("bind " + reqId + " uid " + uid + " tokenType " + tokenType);
        work(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> refusal = Gateway.signIn(uid, tokenProvider.getToken(uid));
                final boolean up;
                synchronized (YYServiceCore.this) {
                    up = connected;
                    if (up && refusal == null) {
                        bound = true;
                        boundUid = uid;
                    }
                }
                if (!up || refusal != null) {
                    log("bind " + reqId + " failed " + (up ? refusal : "connection lost"));
                    post(null, new Runnable() {
                        @Override
                        public void run() {
                            if (up) {
                                callback.onFail(reqId, SdkResCode.SERVER_ERROR, SrvResCode.UNAUTHORIZED, refusal,
                                        new Exception(SrvResCode.desc(SrvResCode.UNAUTHORIZED)));
                            } else {
                                callback.onFail(reqId, SdkResCode.CONNECTION_LOST, 0, null,
                                        new Exception(SdkResCode.desc(SdkResCode.CONNECTION_LOST)));
                            }
                        }
                    });
                    return;
                }
                log("bind " + reqId + " done");
                tellStatusIfChanged();
                post(null, new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(reqId, new BindTask.ResponseParam());
                    }
                });
            }
        });
    }

    public void unBind(final IRPCChannel.RPCCallback<UnBindTask.ResponseParam> callback) {
        final int reqId = nextRequestId();
        log("unbind " + reqId);
        work(new Runnable() {
            @Override
            public void run() {
                unbindNow();
                post(null, new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(reqId, new UnBindTask.ResponseParam());
                    }
                });
            }
        });
    }

    public int getChannelStatus() {
        synchronized (this) {
            return status();
        }
    }

    /** Hands the call to the server registered for its service name; returns the request id. */
    public int rpcCall(final RPCTask.RequestParam param, final Handler handler,
                       final IRPCChannel.RPCCallback<RPCTask.ResponseParam> callback) {
        final int reqId = nextRequestId();
        final String traceId = param.traceId == null || param.traceId.isEmpty() ? "yys-" + reqId : param.traceId;
        log("rpcCall " + reqId + " trace " + traceId + " " + param.serviceName + " " + param.functionName
                + " " + param.protoType + " headers " + param.headers + " routeArgs " + param.routeArgs);
        work(new Runnable() {
            @Override
            public void run() {
                final long uid;
                final int sdkCode;
                synchronized (YYServiceCore.this) {
                    uid = boundUid;
                    sdkCode = !connected ? SdkResCode.CONNECTION_LOST : !bound ? SdkResCode.NOT_BOUND : 0;
                }
                if (sdkCode != 0) {
                    fail(sdkCode, 0, new Exception(SdkResCode.desc(sdkCode)));
                    return;
                }
                Gateway.Server server = Gateway.find(param.serviceName);
                if (server == null) {
                    fail(SdkResCode.SERVER_ERROR, SrvResCode.NO_SUCH_SERVICE,
                            new Exception(SrvResCode.desc(SrvResCode.NO_SUCH_SERVICE) + ": " + param.serviceName));
                    return;
                }
                final byte[] answer;
                try {
                    answer = server.handle(uid, param.functionName, param.data);
                } catch (Exception e) {
                    fail(SdkResCode.SERVER_ERROR, SrvResCode.SERVER_FAILED, e);
                    return;
                }
                log("rpcCall " + reqId + " done");
                post(handler, new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(reqId, new RPCTask.ResponseParam(traceId, param.functionName, answer));
                    }
                });
            }

            private void fail(final int sdkResCode, final int srvResCode, final Exception e) {
                log("rpcCall " + reqId + " failed " + sdkResCode + "/" + srvResCode + " " + e);
                post(handler, new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(reqId, sdkResCode, srvResCode, e);
                    }
                });
            }
        });
        return reqId;
    }

    /** Broadcasts to these groups reach the string-group listeners until unsubscribed, unbound or deInit. */
    public void subscribeStrBroadcast(Set<UserGroupTypeString> groups,
                                      IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        synchronized (this) {
            subscribed.addAll(groups);
        }
        log("subscribe " + groups);
        answerSubscription(callback);
    }

    public void unSubscribeStrBroadcast(Set<UserGroupTypeString> groups,
                                        IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        synchronized (this) {
            subscribed.removeAll(groups);
        }
        log("unsubscribe " + groups);
        answerSubscription(callback);
    }

    public void registUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        add(unicastListeners, listener, null);
    }

    public void unregistUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        remove(unicastListeners, listener);
    }

    // Numeric-group broadcasts: no server of this stand-in sends any, so these listeners are never called.
    public void registBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        log("numeric-group broadcast listener registered (none are sent)");
    }

    public void unregistBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        log("numeric-group broadcast listener unregistered");
    }

    public void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        add(strGroupListeners, listener, null);
    }

    public void unregistBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        remove(strGroupListeners, listener);
    }

    /** One listener at most; null clears it. */
    public void setForceUnBindListener(IChannelListener.IForceUnBindNotify listener) {
        synchronized (this) {
            forceUnBindListener.clear();
            if (listener != null) {
                forceUnBindListener.put(listener, null);
            }
        }
    }

    public void registBindVerifyErrNotify(IChannelListener.IBindVerifyErrNotify notify, Handler handler) {
        add(bindVerifyListeners, notify, handler);
    }

    public void unregistBindVerifyErrNotify(IChannelListener.IBindVerifyErrNotify notify) {
        remove(bindVerifyListeners, notify);
    }

    /** Told each time the status changes (not of the status at registration). */
    public void registChannelStatusListener(IChannelListener.IChannelStatusNotify listener, Handler handler) {
        add(statusListeners, listener, handler);
    }

    public void unregistChannelStatusListener(IChannelListener.IChannelStatusNotify listener) {
        remove(statusListeners, listener);
    }

    public long getLastSyncServerTS() {
        return System.currentTimeMillis();
    }

    public long getAlignmentServerTS() {
        return System.currentTimeMillis();
    }

    private int status() {
        return !connected ? STATUS_DROPPED : bound ? STATUS_BOUND : STATUS_NOT_BOUND;
    }

    private synchronized int nextRequestId() {
        return ++lastRequestId;
    }

    private void unbindNow() {
        synchronized (this) {
            bound = false;
            boundUid = 0;
            subscribed.clear();
        }
        tellStatusIfChanged();
    }

    private void tellStatusIfChanged() {
        final int status;
        synchronized (this) {
            status = status();
            if (status == toldStatus) {
                return;
            }
            toldStatus = status;
        }
        log("status " + status);
        tell(statusListeners, new Call<IChannelListener.IChannelStatusNotify>() {
            @Override
            public void on(IChannelListener.IChannelStatusNotify l) {
                l.onStatus(status);
            }
        });
    }

    private void answerSubscription(final IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        final int reqId = nextRequestId();
        post(null, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(reqId, new BroadSubOrUnSubTaskV2.ResponseParam());
            }
        });
    }

    private synchronized <L> void add(Map<L, Handler> listeners, L listener, Handler handler) {
        listeners.put(listener, handler);
    }

    private synchronized <L> void remove(Map<L, Handler> listeners, L listener) {
        listeners.remove(listener);
    }

    // Posts call for each listener to its Handler; it runs only if the listener is still registered then.
    private <L> void tell(final Map<L, Handler> listeners, final Call<L> call) {
        Map<L, Handler> now;
        synchronized (this) {
            now = new LinkedHashMap<L, Handler>(listeners);
        }
        for (final Map.Entry<L, Handler> entry : now.entrySet()) {
            post(entry.getValue(), new Runnable() {
                @Override
                public void run() {
                    synchronized (YYServiceCore.this) {
                        if (!listeners.containsKey(entry.getKey())) {
                            return;
                        }
                    }
                    call.on(entry.getKey());
                }
            });
        }
    }

    // Runs a callback on handler, else on the init's callback Handler, else on the worker thread.
    private void post(Handler handler, Runnable callback) {
        Handler target;
        synchronized (this) {
            target = handler != null ? handler : callbackHandler;
        }
        if (target != null) {
            target.post(callback);
        } else {
            work(callback);
        }
    }

    // Runs on the worker thread, starting it when needed (also after deInit or a quit looper).
    private synchronized void work(Runnable r) {
        if (worker == null || !worker.post(r)) {
            HandlerThread thread = new HandlerThread("yyservice");
            thread.start();
            worker = new Handler(thread.getLooper());
            worker.post(r);
        }
    }

    private void log(String msg) {
        LogProfile.ILog out;
        boolean toLogCat;
        synchronized (this) {
            out = log;
            toLogCat = logCat;
        }
        if (out != null) {
            out.outputLog("[yyservice] " + msg);
        }
        if (toLogCat) {
            android.util.Log.i("yyservice", msg);
        }
    }
}
