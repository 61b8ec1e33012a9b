/*
 * Defines the SDK's fixed error codes, each with a Chinese description, and lets callers check
 * whether an integer is an accepted error code. When the enum loads, a static block copies every
 * constant's code into a set. `contains` answers from that set, and it also accepts any code from
 * 10000 upward.
 */
package com.syroren;

import java.util.HashSet;
import java.util.Set;

public enum ErrorEnum {

    OK(0, "成功"),
    UNKNOWN_ERROR(1, "未知错误"),
    LOGIN_KICK_OUT(100, "登录互踢"),
    UNINITIALIZED_EXCEPTION(1001, "没有初始化"),
    DB_ERROR(1003, "访问本地数据库错误"),
    OPERATION_TIMEOUT(1005, "操作超时"),
    CONNECTION_EXCEPTION(1007, "连接异常"),
    UNAUTHORIZED_EXCEPTION(1009, "鉴权失败"),
    BAD_USER_ERROR(1011, "未正确切换用户上下文"),


    INVALID_PARAMETER(2001, "无效参数"),
    INVALID_TOKEN_EXCEPTION(2002, "Token校验错误"),
    EXPIRED_TOKEN_EXCEPTION(2003, "Token过期"),
    RESOURCE_NOT_FOUND_EXCEPTION(2004, "资源不存在"),

    MSG_SIZE_LIMIT_EXCEEDED(2007, "消息长度超上限"),
    APP_ID_UNAVAILABLE(2018, "无效的appId"),

    PERMISSION_DENY(3000, "权限验证失败"),
    CONTENT_CENSORSHIP_DENY(3007, "内容审查失败"),
    USER_CHAT_DISABLED(3009, "用户被禁言"),

    INTERNAL_SERVER_ERROR(4000, "服务器错误"),
    OPERATION_TOO_OFTEN(4003, "操作过于频繁"),

    USER_NOT_IN_ROOM(5101, "用户不在频道"),
    ROOM_USER_LIMIT_EXCEEDED(5102, "频道人数超过上限"),
    ROOM_USER_INFO_ITEMS_OVER_FLOW(5103, "频道用户信息个数超过上限"),
    ROOM_USER_INFO_SIZE_OVER_FLOW(5104, "频道用户信息长度超过上限"),
    ROOM_INFO_ITEMS_OVER_FLOW(5105, "频道信息个数超过上限"),
    ROOM_INFO_SIZE_OVER_FLOW(5106, "频道信息长度超过上限"),
    ROOM_PROPS_NOT_EXIST(5108, "频道属性不存在"),
    ROOM_COUNT_LIMIT_EXCEEDED(5109, "请求频道数量超过上线");



    private int code;
    private String desc;
    /**
     * This field is declared before the static block, so it already holds an empty set when the
     * block fills it.
     */
    private static Set<Integer> codeSet = new HashSet<>();

    ErrorEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    static {
        for (ErrorEnum errorEnum: ErrorEnum.values()) {
            codeSet.add(errorEnum.getCode());
        }
    }


    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Codes from this value upward are always accepted as custom codes.
     */
    private static final int CUSTOM_ERROR_START = 10000;

    /**
     * For example, 10001 returns true without a lookup, 2007 returns true from the set, and 1002
     * or -5 return false.
     */
    public static boolean contains(int errorCode) {
        if (errorCode >= CUSTOM_ERROR_START) return true;
        return codeSet.contains(errorCode);
    }
}
