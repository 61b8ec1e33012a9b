/*
 * Stand-in for the service-channel client SDK, written for this project: a call made through
 * YYServiceCore.rpcCall and its answer.
 */
package com.yy.platform.baseservice.task;

import java.util.Map;

public final class RPCTask {
    private RPCTask() {
    }

    public static final class RequestParam {
        public final String traceId;
        public final String serviceName;
        public final String functionName;
        public final byte[] data;
        public final String protoType;
        public final Map<String, String> routeArgs;
        public final Map<String, String> headers;

        /**
         * traceId: empty or null lets the SDK make one. routeArgs and headers go with the call
         * (the stand-in logs them; its servers route by service name only). timeoutMillis: not
         * enforced by the stand-in, whose servers answer at once.
         */
        public RequestParam(String traceId, String serviceName, String functionName, byte[] data,
                            String protoType, Map<String, String> routeArgs, Map<String, String> headers,
                            Long timeoutMillis) {
            this.traceId = traceId;
            this.serviceName = serviceName;
            this.functionName = functionName;
            this.data = data;
            this.protoType = protoType;
            this.routeArgs = routeArgs;
            this.headers = headers;
        }
    }

    public static final class ResponseParam {
        public final String mTraceId;
        public final String mFuncName;
        public final byte[] mResponseData;

        public ResponseParam(String traceId, String funcName, byte[] responseData) {
            mTraceId = traceId;
            mFuncName = funcName;
            mResponseData = responseData;
        }
    }
}
