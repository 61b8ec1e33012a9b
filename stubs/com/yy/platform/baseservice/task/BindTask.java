/*
 * Stand-in for the service-channel client SDK, written for this project: the result of
 * YYServiceCore.bind, which carries nothing beyond its success.
 */
package com.yy.platform.baseservice.task;

public final class BindTask {
    private BindTask() {
    }

    public static final class ResponseParam {
    }
}
