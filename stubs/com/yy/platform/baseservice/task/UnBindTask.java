/*
 * Stand-in for the service-channel client SDK, written for this project: the result of
 * YYServiceCore.unBind, which carries nothing beyond its success.
 */
package com.yy.platform.baseservice.task;

public final class UnBindTask {
    private UnBindTask() {
    }

    public static final class ResponseParam {
    }
}
