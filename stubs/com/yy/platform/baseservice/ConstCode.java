/*
 * Stand-in for the service-channel client SDK, written for this project: the result codes the
 * SDK stand-in (YYServiceCore) reports, with their texts.
 */
package com.yy.platform.baseservice;

public final class ConstCode {
    private ConstCode() {
    }

    // Codes of the SDK itself. SERVER_ERROR means the server answered and srvResCode says why.
    public static final class SdkResCode {
        public static final int SERVER_ERROR = 1;
        public static final int CONNECTION_LOST = -1;
        public static final int NOT_BOUND = -2;

        private SdkResCode() {
        }

        public static String desc(int code) {
            switch (code) {
                case SERVER_ERROR:
                    return "the server answered with an error";
                case CONNECTION_LOST:
                    return "the connection is lost";
                case NOT_BOUND:
                    return "the channel is not bound to a user";
                default:
                    return "unknown sdk code " + code;
            }
        }
    }

    // Codes the server answers with.
    public static final class SrvResCode {
        public static final int UNAUTHORIZED = 401;
        public static final int NO_SUCH_SERVICE = 404;
        public static final int SERVER_FAILED = 500;

        private SrvResCode() {
        }

        public static String desc(int code) {
            switch (code) {
                case UNAUTHORIZED:
                    return "the token was refused";
                case NO_SUCH_SERVICE:
                    return "no server for this service";
                case SERVER_FAILED:
                    return "the server failed";
                default:
                    return "server code " + code;
            }
        }
    }
}
