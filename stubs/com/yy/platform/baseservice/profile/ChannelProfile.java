/*
 * Stand-in for the service-channel client SDK, written for this project: connection settings.
 * The in-process stand-in has no connection to set up, so there are none; the type exists for
 * ServiceProfileFactory.channelProfile().
 */
package com.yy.platform.baseservice.profile;

public interface ChannelProfile {
}
