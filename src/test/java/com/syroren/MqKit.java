/*
 * Shared helpers for the Mq tests: a pull recorder placed in front of the gateway's proxy server,
 * a settle wait, access to the preferences a uid's seqIds are kept in, and a sorting copy. pulls
 * and failNextPull are static, so a test reads and sets them directly while handle runs on the
 * request path.
 */
package com.syroren;

import android.content.Context;
import android.content.SharedPreferences;

import com.syroren._internals.proto.Im;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Gateway;

/**
 * Helpers of the Mq tests. As a Gateway.Server in front of the messaging server stand-in, it
 * records each pull ("private chat 0 from 200 limit 200", "group 500 sys 0 from 2 limit 200") and
 * can fail the next private pull.
 */
final class MqKit implements Gateway.Server {
    static final List<String> pulls = new CopyOnWriteArrayList<>();
    /**
     * Set by a test and cleared by handle just before it throws; volatile, so a test waiting on it
     * sees the reset.
     */
    static volatile boolean failNextPull;
    private final Gateway.Server server;

    private MqKit(Gateway.Server server) {
        this.server = server;
    }

    static void installTap() {
        // The wrapped server is the one found under svc_cn_cim_proxy before this registration, and
        // handle forwards every request to it.
        Gateway.register("svc_.*_cim_proxy", new MqKit(Gateway.find("svc_cn_cim_proxy")));
    }

    /** Lets 500 ms pass, in real time too, so that work in flight ends (before "nothing came"). */
    static void settle() {
        for (int i = 0; i < 50; i++) {
            TestApp.passTime(10);
        }
    }

    /** The seqId PrefStorage keeps under key for app 1001, uid and region cn; -1 when none. */
    static long storedSeqId(long uid, String key) {
        return prefs(uid).getLong(key, -1);
    }

    static SharedPreferences prefs(long uid) {
        // The file name joins the app id 1001, the uid and the proxy name, so the region is fixed
        // to cn.
        return TestApp.context.getSharedPreferences("im_1001_" + uid + "_svc_cn_cim_proxy", Context.MODE_PRIVATE);
    }

    /** A sorted copy, for messages that come on paths whose order is not fixed. */
    static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<>(lines);
        Collections.sort(copy);
        return copy;
    }

    @Override
    public byte[] handle(long uid, String functionName, byte[] request) throws Exception {
        if (functionName.endsWith(".PullPrivateMessages")) {
            Im.PullPrivateMessagesRequest r = Im.PullPrivateMessagesRequest.parseFrom(request);
            pulls.add("private " + r.getTopic() + " " + r.getQueueId() + " from " + r.getFromSeqId() + " limit " + r.getLimit());
            // The pull is recorded before this check, so a failed pull still appears in pulls.
            if (failNextPull) {
                failNextPull = false;
                // Thrown before forwarding, so the server never receives the lost pull.
                throw new IOException("pull lost");
            }
        } else if (functionName.endsWith(".PullSharedMessages")) {
            Im.PullSharedMessagesRequest r = Im.PullSharedMessagesRequest.parseFrom(request);
            pulls.add("group " + r.getGroupId() + " " + r.getTopic() + " " + r.getQueueId() + " from " + r.getFromSeqId() + " limit " + r.getLimit());
        }
        // Every request, recorded or not, is forwarded and its answer returned unchanged.
        return server.handle(uid, functionName, request);
    }
}
