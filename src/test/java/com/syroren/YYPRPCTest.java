/*
 * Registers a YYP echo handler with Gateway under svc_echo, logs in, and runs three EchoRPCs and
 * one CodeOnlyRPC through Channel.run. It checks how the answer's code decides between
 * handleSuccess and handleError, and which error code and text come out. The handler records each
 * request's header in headers, copies the request's code into the answer's res, and fills msg only
 * for non-zero codes. Every Marshallable here keeps marshall and unmarshall in the same field
 * order, so a packet written by one side reads back on the other.
 */
package com.syroren;

import android.support.annotation.NonNull;

import com.syroren._internals.channel.Channel;
import com.syroren._internals.yyp.YYPRPC;
import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.Sender;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Unpack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A caller's own YYP RPC goes through Channel.run to a YYP server registered with
 * the stand-in; res 0 reaches handleSuccess, any other code handleError with the answer's msg, or a
 * default text for an answer with no msg.
 */
@RunWith(RobolectricTestRunner.class)
public class YYPRPCTest {
    /**
     * Both answer types share RESPONSE_URI.
     */
    private static final int REQUEST_URI = 0x0a01;
    private static final int RESPONSE_URI = 0x0a02;

    public static final class EchoRequest implements Marshallable {
        public Uint32 code = new Uint32(0);
        public String text = "";

        @Override public int getUri() { return REQUEST_URI; }
        @Override public void marshall(Pack packet) { packet.push(code).push(text); }

        @Override
        public void unmarshall(Unpack packet) {
            code = packet.popUint32();
            text = packet.popString();
        }
    }

    public static final class EchoResponse implements Marshallable {
        public Uint32 res = new Uint32(0);
        public String msg = "";
        public String echo = "";

        @Override public int getUri() { return RESPONSE_URI; }
        @Override public void marshall(Pack packet) { packet.push(res).push(msg).push(echo); }

        @Override
        public void unmarshall(Unpack packet) {
            res = packet.popUint32();
            msg = packet.popString();
            echo = packet.popString();
        }
    }

    /**
     * Keeps the outcome in volatile fields so the waiting thread sees it. Service "echo" with
     * function "Echo" reaches the handler registered as svc_echo.
     */
    static final class EchoRPC extends YYPRPC<EchoResponse> {
        private final EchoRequest request = new EchoRequest();
        volatile EchoResponse succeeded;
        volatile Error failed;

        EchoRPC(long code, String text) {
            request.code = new Uint32(code);
            request.text = text;
        }

        @Override public Marshallable requestObj() { return request; }
        @Override public void handleSuccess(@NonNull EchoResponse response) { succeeded = response; }
        @Override public String getServiceName() { return "echo"; }
        @Override public String getFunctionName() { return "Echo"; }
        @Override public void handleError(@NonNull Error error) { failed = error; }
    }

    /** An answer whose code is named rescode and that has no msg. */
    public static final class CodeOnlyResponse implements Marshallable {
        public Uint32 rescode = new Uint32(0);

        @Override public int getUri() { return RESPONSE_URI; }
        /**
         * When the echo server's answer is read as this type, only its leading uint32 goes into
         * rescode.
         */
        @Override public void marshall(Pack packet) { packet.push(rescode); }
        @Override public void unmarshall(Unpack packet) { rescode = packet.popUint32(); }
    }

    static final class CodeOnlyRPC extends YYPRPC<CodeOnlyResponse> {
        private final EchoRequest request = new EchoRequest();
        volatile Error failed;

        CodeOnlyRPC(long code) {
            request.code = new Uint32(code);
        }

        @Override public Marshallable requestObj() { return request; }
        @Override public void handleSuccess(@NonNull CodeOnlyResponse response) { }
        @Override public String getServiceName() { return "echo"; }
        @Override public String getFunctionName() { return "Echo"; }
        @Override public void handleError(@NonNull Error error) { failed = error; }
    }

    /** What the server read from each request's header: "length/uri/code". */
    private static final List<String> headers = new CopyOnWriteArrayList<>();

    @Test
    public void answerCodeDecidesBetweenSuccessAndError() {
        // Installed so that the return-code reports sent for each answer can be awaited at the
        // end.
        UrlRecorder.install();
        Gateway.register("svc_echo", new Gateway.Server() {
            @Override
            public byte[] handle(long uid, String functionName, byte[] request) {
                Unpack unpack = new Unpack(request);
                // The header fields in order: length (uint32), uri (uint32), then the uint16 200.
                headers.add(unpack.popUint32() + "/" + unpack.popUint32() + "/" + unpack.popUint16());
                EchoRequest in = new EchoRequest();
                in.unmarshall(unpack);
                EchoResponse out = new EchoResponse();
                // res echoes the request's code, so the caller picks the outcome: 0 succeeds and
                // anything else fails.
                out.res = in.code;
                // msg is empty for code 0; otherwise it names the uid the gateway passed in.
                out.msg = in.code.longValue() == 0 ? "" : "refused by " + uid;
                out.echo = functionName + ": " + in.text;
                Sender sender = new Sender(out);
                sender.endPack();
                return sender.getBytes();
            }
        });
        TestApp.init();
        assertNull(TestApp.login(71, "cn", "token-71").failed);

        EchoRPC ok = run(new EchoRPC(0, "hé"));
        assertNull(ok.failed);
        assertEquals("Echo: hé", ok.succeeded.echo);
        // 4 + 2 + 3 body bytes ("hé" is 3 UTF-8 bytes) behind the 10-byte header.
        assertEquals("19/" + REQUEST_URI + "/200", headers.get(0));

        EchoRPC denied = run(new EchoRPC(ErrorEnum.PERMISSION_DENY.getCode(), "x"));
        assertNull(denied.succeeded);
        // PERMISSION_DENY's code, 3000, is kept, and the server's msg becomes the text.
        assertEquals(3000, denied.failed.code);
        assertEquals("refused by 71", denied.failed.desc);

        EchoRPC odd = run(new EchoRPC(77, "x"));
        // 77 is not a code the test expects to be kept, so it becomes UNKNOWN_ERROR and 77 appears
        // in front of the msg as "[77]".
        assertEquals(ErrorEnum.UNKNOWN_ERROR.getCode(), odd.failed.code);
        assertEquals("[77] refused by 71", odd.failed.desc);
        // The server's answer read as one with no msg: handleError gets the code and a default text.
        CodeOnlyRPC bare = new CodeOnlyRPC(ErrorEnum.PERMISSION_DENY.getCode());
        HMR.getService(Channel.class).run(bare);
        // Waits on failed only, because handleSuccess records nothing for this RPC.
        TestApp.waitFor(() -> bare.failed != null);
        assertEquals(3000, bare.failed.code);
        assertEquals("service error", bare.failed.desc);
        // Each answer reports its return code.
        UrlRecorder.await("klog.hiido.com", "uri", "Echo%2F1001", "code", "77");
    }

    /**
     * Runs the RPC and waits until one of its handlers has set its field.
     */
    private static EchoRPC run(final EchoRPC rpc) {
        HMR.getService(Channel.class).run(rpc);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rpc.succeeded != null || rpc.failed != null;
            }
        });
        return rpc;
    }
}
