/*
 * Declares the contract for a channel service that runs RPC calls and delivers server-side events
 * to registered callbacks. An RPC object carries its service name, proto type, function name and
 * request bytes, and has callbacks for a response payload or an error. Callers register separate
 * handler types for notifications, connection state changes, forced unbinds, bind results and
 * token verification.
 */
package com.syroren._internals.channel;

import android.support.annotation.NonNull;

import com.syroren._internals.utility.RichCompletion;
import com.syroren._internals.utility.ServiceProvider;

public interface Channel extends ServiceProvider.Service {

    interface RPC {
        String serviceName();
        String protoType();

        String getFunctionName();
        /**
         * Encoding the request may fail, so the exception is left to the caller of this method.
         */
        byte[] getRequestBytes() throws Throwable;

        void handleResponse(@NonNull byte[] bytes) throws Throwable;
        void handleError(@NonNull com.syroren.Error error);
    }

    interface NotificationHandler {
        void onNotify(String serviceName, String protoType, byte[] bytes);
    }

    interface ForceUnbindHandler {
        void onForceOut(long uid, com.syroren.Error error);
    }
    interface ChannelBindResultHandler {
        void onChannelBindResult(com.syroren.Error cause);
    }
    interface TokenInvalidHandler {
        void onTokenVerifyResult(long uid, com.syroren.Error error);
    }
    interface StateChangedListener {
        void onChannelConnecting();
        void onChannelConnected();
        void onChannelBinded();
        void onChannelDisconnected();
    }

    void run(RPC rpc);

    void addNotificationHandler(NotificationHandler handler);
    void removeNotificationHandler(NotificationHandler handler);

    /**
     * The outcome of the subscription is reported through the given completion.
     */
    void subscribeGroupcast(String group, RichCompletion completion);
    void unSubscribeGroupcast(String group, RichCompletion completion);

    void addStateListener(StateChangedListener listener);
    void removeStateListener(StateChangedListener listener);

    void setForceUnbindHandler(ForceUnbindHandler handler);
    void setChannelBindResultHandler(ChannelBindResultHandler handler);
    void addTokenInvalidHandler(TokenInvalidHandler handler);
    void removeTokenInvalidHandler(TokenInvalidHandler handler);
    /**
     * The refresh outcome comes back through the completion, while token verification results go
     * to handlers registered with addTokenInvalidHandler.
     */
    void refreshToken(String token, RichCompletion completion);

    long getLastSyncServerTs();
    long getAlignmentServerTs();
}
