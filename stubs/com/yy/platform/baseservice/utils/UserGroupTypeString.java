/*
 * Stand-in for the service-channel client SDK, written for this project: a string-named broadcast
 * group, as subscribed through YYServiceCore.subscribeStrBroadcast.
 */
package com.yy.platform.baseservice.utils;

public final class UserGroupTypeString {
    private final String group;

    public UserGroupTypeString(String group) {
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroupTypeString
                && (group == null ? ((UserGroupTypeString) o).group == null : group.equals(((UserGroupTypeString) o).group));
    }

    @Override
    public int hashCode() {
        return group == null ? 0 : group.hashCode();
    }

    @Override
    public String toString() {
        return group;
    }
}
