/*
 * Stand-in for the messaging proxy server (cim.proto.ProxyService), written for this project: it
 * answers the library's calls from its own in-memory queues, and its static methods play the
 * world outside the app (other senders, the server's pushes, kicks). Nothing leaves the process.
 * Registered with Gateway for the service names svc_<area>_cim_proxy.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.syroren._internals.proto.Im;
import com.syroren._internals.proto.Push;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessagingServer implements Gateway.Server {
    static final MessagingServer PROXY = new MessagingServer();

    private static final String PREFIX = "cim.proto.ProxyService.";
    private static final String PUSH_SERVICE = "service_api_gateway";
    private static final String PUSH_PROTO_TYPE = "yy-rp-pb";

    // One queue of messages (seq ids from 1) and the seqId each user last reported for it.
    private static final class Queue {
        final List<Im.Msg> msgs = new ArrayList<Im.Msg>();
        final Map<Long, Long> reported = new HashMap<Long, Long>();

        long maxSeqId() {
            return msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).getSeqId();
        }
    }

    // Keyed by "<uid> <topic> <queueId>" for a user's queue, "group <groupId> <topic> <queueId>" for a group's.
    private static final Map<String, Queue> QUEUES = new HashMap<String, Queue>();
    private static final Map<Long, Integer> QUEUE_COUNTS = new HashMap<Long, Integer>();
    private static final Map<Long, String> REGIONS = new HashMap<Long, String>();
    private static final Map<Long, List<String>> TAGS = new HashMap<Long, List<String>>();
    private static final List<String> INTEGRITY_REPORTS = new ArrayList<String>();

    private MessagingServer() {
    }

    @Override
    public byte[] handle(long uid, String functionName, byte[] request) throws Exception {
        String name = functionName != null && functionName.startsWith(PREFIX)
                ? functionName.substring(PREFIX.length()) : "";
        synchronized (MessagingServer.class) {
            switch (name) {
                case "GetQueueConfig": {
                    Im.GetQueueConfigRequest.parseFrom(request);
                    Integer count = QUEUE_COUNTS.get(uid);
                    return Im.GetQueueConfigResponse.newBuilder().setQueueCount(count == null ? 1 : count)
                            .build().toByteArray();
                }
                case "ReportUserRegion":
                    REGIONS.put(uid, Im.ReportUserRegionRequest.parseFrom(request).getArea());
                    return ok();
                case "FetchPrivateSeqId":
                case "FetchPrivateMaxSeqId": {
                    Im.FetchPrivateSeqIdRequest r = Im.FetchPrivateSeqIdRequest.parseFrom(request);
                    return fetched(QUEUES.get(userKey(uid, r.getTopic(), r.getQueueId())), uid,
                            name.equals("FetchPrivateMaxSeqId"));
                }
                case "ReportPrivateSeqId": {
                    Im.ReportPrivateSeqIdRequest r = Im.ReportPrivateSeqIdRequest.parseFrom(request);
                    queue(userKey(uid, r.getTopic(), r.getQueueId())).reported.put(uid, r.getSeqId());
                    return ok();
                }
                case "PullPrivateMessages": {
                    Im.PullPrivateMessagesRequest r = Im.PullPrivateMessagesRequest.parseFrom(request);
                    return pull(QUEUES.get(userKey(uid, r.getTopic(), r.getQueueId())), r.getFromSeqId(), r.getLimit());
                }
                case "CheckMsgIntegrity": {
                    Im.CheckMsgIntegrityRequest r = Im.CheckMsgIntegrityRequest.parseFrom(request);
                    INTEGRITY_REPORTS.add(uid + " " + r.getTopic() + " " + r.getQueueId() + " "
                            + r.getLastSeqId() + " " + r.getSeqId());
                    return ok();
                }
                case "FetchSharedSeqId":
                case "FetchSharedMaxSeqId": {
                    Im.FetchSharedSeqIdRequest r = Im.FetchSharedSeqIdRequest.parseFrom(request);
                    return fetched(QUEUES.get(groupKey(r.getGroupId(), r.getTopic(), r.getQueueId())), uid,
                            name.equals("FetchSharedMaxSeqId"));
                }
                case "ReportSharedSeqId": {
                    Im.ReportSharedSeqIdRequest r = Im.ReportSharedSeqIdRequest.parseFrom(request);
                    queue(groupKey(r.getGroupId(), r.getTopic(), r.getQueueId())).reported.put(uid, r.getSeqId());
                    return ok();
                }
                case "PullSharedMessages": {
                    Im.PullSharedMessagesRequest r = Im.PullSharedMessagesRequest.parseFrom(request);
                    return pull(QUEUES.get(groupKey(r.getGroupId(), r.getTopic(), r.getQueueId())),
                            r.getFromSeqId(), r.getLimit());
                }
                case "CheckGrpSysMsgIntegrity": {
                    Im.CheckGrpSysMsgIntegrityRequest r = Im.CheckGrpSysMsgIntegrityRequest.parseFrom(request);
                    INTEGRITY_REPORTS.add(uid + " group " + r.getGroupId() + " " + r.getTopic() + " "
                            + r.getQueueId() + " " + r.getLastSeqId() + " " + r.getSeqId());
                    return ok();
                }
                case "SetUserTags": {
                    List<String> tags = Im.SetUserTagsRequest.parseFrom(request).getTagsList();
                    if (tags.isEmpty()) {
                        TAGS.remove(uid);
                    } else {
                        TAGS.put(uid, new ArrayList<String>(tags));
                    }
                    return ok();
                }
                default:
                    throw new IllegalArgumentException("unknown function " + functionName);
            }
        }
    }

    /** Stores a message in the user's queue, pushes IMPushMsg to the user when bound, returns its seq id. */
    public static long postMessage(long uid, String topic, int queueId, String content) {
        long seqId;
        synchronized (MessagingServer.class) {
            seqId = append(queue(userKey(uid, topic, queueId)), content).getSeqId();
        }
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.unicast(uid, PUSH_SERVICE, "cim.proto.PushService.IMPushMsg", PUSH_PROTO_TYPE,
                    Push.IMPushMsgRequest.newBuilder().setTopic(topic).setQueueId(queueId).setSeqId(seqId)
                            .build().toByteArray());
        }
        return seqId;
    }

    /**
     * Stores a message in the group's queue, broadcasts IMPushGroupSysMsg (with the message) to
     * the string group hummer:<appId>:<topic>:<groupId>, returns its seq id.
     */
    public static long postGroupMessage(long groupId, String topic, int queueId, String content) {
        Im.Msg msg;
        synchronized (MessagingServer.class) {
            msg = append(queue(groupKey(groupId, topic, queueId)), content);
        }
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.strBroadcast("hummer:" + client.appId() + ":" + topic + ":" + groupId, PUSH_SERVICE,
                    "cim.proto.PushService.IMPushGroupSysMsg", PUSH_PROTO_TYPE,
                    Push.IMPushGroupSysMsgRequest.newBuilder().setTopic(topic).setQueueId(queueId)
                            .setGroupId(groupId).setSeqId(msg.getSeqId()).setPrevSeqId(msg.getSeqId() - 1)
                            .setMsg(msg).build().toByteArray());
        }
        return msg.getSeqId();
    }

    public static synchronized void setQueueCount(long uid, int count) {
        QUEUE_COUNTS.put(uid, count);
    }

    /** The client's status becomes 1 and pushes stop reaching it until restoreConnection. */
    public static void dropConnection() {
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.setConnected(false);
        }
    }

    public static void restoreConnection() {
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.setConnected(true);
        }
    }

    /** When uid is bound: IForceUnBindNotify.onForceOut(uid, code, text), then unbind. */
    public static void kick(long uid, int code, String text) {
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.kick(uid, code, text);
        }
    }

    /** When uid is bound: IBindVerifyErrNotify.onBindVerifyError with this code (2003: token expired). */
    public static void rejectToken(long uid, int code) {
        Gateway.Client client = Gateway.client();
        if (client != null) {
            client.rejectToken(uid, Gateway.tokenError(code, code == 2003 ? "token expired" : "token rejected"));
        }
    }

    /** The seqId uid last reported for its queue, null when never. */
    public static synchronized Long reportedSeqId(long uid, String topic, int queueId) {
        Queue q = QUEUES.get(userKey(uid, topic, queueId));
        return q == null ? null : q.reported.get(uid);
    }

    /** The seqId uid last reported for the group's queue, null when never. */
    public static synchronized Long reportedGroupSeqId(long uid, long groupId, String topic, int queueId) {
        Queue q = QUEUES.get(groupKey(groupId, topic, queueId));
        return q == null ? null : q.reported.get(uid);
    }

    public static synchronized String region(long uid) {
        return REGIONS.get(uid);
    }

    /** The user's tags; empty when none. */
    public static synchronized List<String> tags(long uid) {
        List<String> tags = TAGS.get(uid);
        return tags == null ? Collections.<String>emptyList() : new ArrayList<String>(tags);
    }

    /** "<uid> <topic> <queue> <lastSeqId> <seqId>" or "<uid> group <groupId> <topic> <queue> <lastSeqId> <seqId>". */
    public static synchronized List<String> integrityReports() {
        return new ArrayList<String>(INTEGRITY_REPORTS);
    }

    private static String userKey(long uid, String topic, int queueId) {
        return uid + " " + topic + " " + queueId;
    }

    private static String groupKey(long groupId, String topic, int queueId) {
        return "group " + groupId + " " + topic + " " + queueId;
    }

    private static Queue queue(String key) {
        Queue q = QUEUES.get(key);
        if (q == null) {
            q = new Queue();
            QUEUES.put(key, q);
        }
        return q;
    }

    private static Im.Msg append(Queue q, String content) {
        long seqId = q.maxSeqId() + 1;
        Im.Msg msg = Im.Msg.newBuilder().setSeqId(seqId).setTerm(1).setIntegrityCheckSeq((int) seqId)
                .setContent(ByteString.copyFrom(content, Charset.forName("UTF-8"))).build();
        q.msgs.add(msg);
        return msg;
    }

    private static byte[] fetched(Queue q, long uid, boolean newest) {
        Long seqId = q == null ? null : newest ? Long.valueOf(q.maxSeqId()) : q.reported.get(uid);
        return Im.FetchSeqIdResponse.newBuilder().setSeqId(seqId == null ? 0 : seqId).build().toByteArray();
    }

    // Messages after fromSeqId, at most limit of them (no limit when limit <= 0).
    private static byte[] pull(Queue q, long fromSeqId, int limit) {
        Im.PullMessagesResponse.Builder b = Im.PullMessagesResponse.newBuilder().setMaxSeqId(fromSeqId);
        if (q != null) {
            for (Im.Msg m : q.msgs) {
                if (m.getSeqId() <= fromSeqId) {
                    continue;
                }
                if (limit > 0 && b.getMsgsCount() == limit) {
                    b.setHasMore(true);
                    break;
                }
                b.addMsgs(m).setMaxSeqId(m.getSeqId());
            }
        }
        return b.build().toByteArray();
    }

    private static byte[] ok() {
        return Im.CommonResponse.getDefaultInstance().toByteArray();
    }
}
