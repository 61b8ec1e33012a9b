/*
 * Stand-in for the service-channel client SDK, written for this project: the settings an app hands
 * to YYServiceCore.initWithGSLB.
 */
package com.yy.platform.baseservice.profile;

public interface ServiceProfileFactory {
    // Where the SDK writes its log; null for no log.
    LogProfile logProfile();

    // Connection settings; null for the defaults.
    ChannelProfile channelProfile();
}
