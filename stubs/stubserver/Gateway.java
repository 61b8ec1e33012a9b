/*
 * Stand-in for the server side of the service channel, written for this project: routes the
 * SDK stand-in's calls (com.yy.platform.baseservice.YYServiceCore) to in-process servers, signs
 * users in, and keeps the connected client so servers can push to it. Nothing leaves the process.
 */
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class Gateway {
    /** A server behind the channel. uid is the bound user who made the call. */
    public interface Server {
        byte[] handle(long uid, String functionName, byte[] request) throws Exception;
    }

    /** The connected client (the SDK), as the servers see it. */
    public interface Client {
        // The appId the SDK was initialised with (0 before init).
        long appId();

        // Reaches the client only while uid is bound and the connection is up.
        void unicast(long uid, String serviceName, String functionName, String protoType, byte[] data);

        // Reaches the client only while the group is subscribed and the connection is up.
        void strBroadcast(String group, String serviceName, String functionName, String protoType, byte[] data);

        void setConnected(boolean connected);

        // Force-out and unbind, when uid is bound.
        void kick(long uid, int code, String text);

        // Bind-verify error with these headers, when uid is bound.
        void rejectToken(long uid, Map<String, String> headers);
    }

    private static final String TOKEN_ERROR_CODE = "tokenservice-errorCode";
    private static final String TOKEN_ERROR_MSG = "tokenservice-errorMsg";

    // Service-name regex -> server, in registration order. Registering a regex again replaces its server.
    private static final Map<String, Server> SERVERS = new LinkedHashMap<String, Server>();
    private static volatile Client client;

    static {
        register("svc_.*_cim_proxy", MessagingServer.PROXY);
    }

    private Gateway() {
    }

    public static synchronized void register(String serviceNameRegex, Server server) {
        SERVERS.put(serviceNameRegex, server);
    }

    /** The first registered server whose regex matches the whole service name, or null. */
    public static synchronized Server find(String serviceName) {
        for (Map.Entry<String, Server> e : SERVERS.entrySet()) {
            if (serviceName != null && Pattern.matches(e.getKey(), serviceName)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Called by the SDK when it comes up. */
    public static void connect(Client connected) {
        client = connected;
    }

    static Client client() {
        return client;
    }

    /** Sign-in: null when the token is accepted, else the refusal's headers. Empty tokens are refused. */
    public static Map<String, String> signIn(long uid, byte[] token) {
        if (token != null && token.length > 0) {
            return null;
        }
        return tokenError(2002, "empty token for uid " + uid);
    }

    static Map<String, String> tokenError(int code, String text) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(TOKEN_ERROR_CODE, String.valueOf(code));
        headers.put(TOKEN_ERROR_MSG, text);
        return headers;
    }
}
