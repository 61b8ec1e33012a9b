/*
 * Stand-in for the service-channel client SDK, written for this project: the result callbacks of
 * the SDK's calls (see YYServiceCore).
 */
package com.yy.platform.baseservice;

import java.util.Map;

public interface IRPCChannel {
    interface RPCCallback<T> {
        void onSuccess(int reqId, T data);

        // sdkResCode and srvResCode are described by ConstCode; e is never null.
        void onFail(int reqId, int sdkResCode, int srvResCode, Exception e);
    }

    interface RPCCallbackRespHeaders<T> {
        void onSuccess(int reqId, T data);

        // As RPCCallback, plus the headers the server answered with (null when none).
        void onFail(int reqId, int sdkResCode, int srvResCode, Map<String, String> headers, Exception e);
    }
}
