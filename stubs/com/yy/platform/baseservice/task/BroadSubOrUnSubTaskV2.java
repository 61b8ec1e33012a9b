/*
 * Stand-in for the service-channel client SDK, written for this project: the result of
 * YYServiceCore.subscribeStrBroadcast and unSubscribeStrBroadcast, which carries nothing beyond its success.
 */
package com.yy.platform.baseservice.task;

public final class BroadSubOrUnSubTaskV2 {
    private BroadSubOrUnSubTaskV2() {
    }

    public static final class ResponseParam {
    }
}
