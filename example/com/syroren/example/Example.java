/*
 * Runs the library end to end under Robolectric: init with a state listener, login, a private
 * "chat" source with a message parser, two posted messages, then logout. The listener stores each
 * new state in heard, and the parser counts into parsed. waitUntil and the loop after posting poll
 * those fields between calls to passTime, which runs queued main-looper work. Each step starts
 * only after the state or count it depends on has been seen, or after the polling gives up.
 */
package com.syroren.example;

import android.content.Context;
import android.os.Looper;

import com.syroren.Error;
import com.syroren.HMR;
import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.Source;
import com.syroren._internals.proto.Im;
import com.syroren.model.RequestId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.MessagingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's part: init, login, a private queue "chat" with a parser, two messages from the
 * messaging server stand-in, logout. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Number of messages handed to the parser so far; the pumping loop after posting reads it to
     * know when both have arrived.
     */
    private int parsed;
    /**
     * Last toState the listener reported, read by waitUntil; volatile so the test thread sees
     * writes made on whichever thread calls the listener.
     */
    private static volatile HMR.State heard = HMR.State.Disconnected;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The listener is installed before login because it is the only writer of heard, which
        // every waitUntil call polls.
        HMR.init(context, 1001, "1.0", new HMR.HummerEventListener() {
            @Override
            public void onHummerStateChanged(HMR.State fromState, HMR.State toState, String reason) {
                System.out.println("state: " + fromState + " -> " + toState + " (" + reason + ")");
                heard = toState;
            }

            @Override
            public void onHummerKicked(int reason, String message) {
                System.out.println("kicked: " + reason + " " + message);
            }

            @Override
            public void onHummerPreviousTokenExpired() {
                System.out.println("token expired");
            }
        });

        HMR.login(42, "cn", "token-of-42", new HMR.Completion() {
            @Override
            public void onSuccess(RequestId hummerRequestId) {
                System.out.println("login succeeded: " + hummerRequestId);
            }

            @Override
            public void onFailed(RequestId hummerRequestId, Error error) {
                System.out.println("login failed: " + error);
            }
        });
        // Polls for up to 1000 rounds of 100 ms, which is 100 s of app clock; after that the test
        // carries on even if Connected was never heard.
        waitUntil(HMR.State.Connected);

        MQService mq = HMR.getService(MQService.class);
        mq.registerMsgParser(new MQService.MsgParser() {
            @Override
            public void parse(Im.Msg msg, Source fromSoure) {
                System.out.println("message " + msg.getSeqId() + " from " + fromSoure + ": "
                        + msg.getContent().toStringUtf8());
                parsed++;
            }
        });
        mq.addSource(new Source(new Source.Private("chat")));

        // The posts use the same 42 as the login and the same "chat" topic as the source added
        // above.
        MessagingServer.postMessage(42, "chat", 0, "Hello");
        MessagingServer.postMessage(42, "chat", 0, "How are you?");
        // Ends once both posted messages are parsed, or after 1000 rounds; nothing here asserts
        // the final count.
        for (int i = 0; i < 1000 && parsed < 2; i++) {
            passTime();
        }

        HMR.logout();
        // Because heard keeps the last state reported, this returns once the listener reports
        // Disconnected after the logout.
        waitUntil(HMR.State.Disconnected);
    }

    /**
     * Waits until the listener has heard the state.
     */
    private static void waitUntil(HMR.State state) {
        // Enum constants are compared by identity, so != is enough to tell states apart.
        for (int i = 0; i < 1000 && heard != state; i++) {
            passTime();
        }
    }

    /**
     * Runs what waits on the main looper and lets 100 ms of the app's clock pass.
     */
    private static void passTime() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // idleFor advances only the main looper's clock; this real sleep gives wall-clock time
            // to work running on other threads.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later code can still see it; the polling loop itself
            // goes on.
            Thread.currentThread().interrupt();
        }
    }
}
