/*
 * Holds two string key constants, one documented as the message timestamp key.
 */
package com.syroren._internals.utility;

public class HMRContants {

    /**
     * 消息时间戳常量 key
     */
    public static final String HMR_TIMESTAMP = "hmr_timestamp";
    public static final String HMR_OFFLINE = "hmr_offline";
}
