/*
 * Stand-in for the service-channel client SDK, written for this project: the listener interfaces
 * the SDK calls back (see YYServiceCore).
 */
package com.yy.platform.baseservice;

import java.util.Map;

public interface IChannelListener {
    interface ITokenProvider {
        // Asked on the SDK's worker thread each time a bind needs the user's token.
        byte[] getToken(long uid);
    }

    interface IServiceUnicastNotify {
        void onUnicast(long uid, String serviceName, String functionName, String protoType, byte[] data);
    }

    interface IServiceBroadcastNotify {
        void onBroadCast(long uid, long grpType, long grpId, String serviceName, String functionName,
                         String protoType, byte[] data);
    }

    interface IServiceStrGroupBroadcastNotify {
        void onBroadCastFromStrGroup(long uid, String grpStr, String serviceName, String functionName,
                                     String protoType, byte[] data);
    }

    interface IForceUnBindNotify {
        void onForceOut(long uid, int status, String desc);
    }

    interface IBindVerifyErrNotify {
        void onBindVerifyError(long uid, int resCode, Map<String, String> srvHeaders);
    }

    interface IChannelStatusNotify {
        // 6 bound, 1 connection dropped, 0 not bound.
        void onStatus(int status);
    }
}
