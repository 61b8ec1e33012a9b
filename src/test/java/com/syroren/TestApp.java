/*
 * Shared test harness. init runs HMR.init once per JVM with a listener that appends to events.
 * login and logout start an HMR call and wait for its result, and waitFor drives Robolectric's
 * main looper in 10 ms steps so that callbacks posted there run while the test thread waits.
 * Everything is static, so events and the logged-in user carry over between tests in the same JVM,
 * and every test calls init before login.
 */
package com.syroren;

import android.content.Context;
import android.os.Looper;

import com.syroren.model.RequestId;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app in the tests: one init per JVM, a listener that records what it hears, and waits
 * that keep the main looper running.
 */
public final class TestApp {
    public static final long APP_ID = 1001;
    /** Each state change as "from->to", each kick as "kicked:code:text", "expired" for a token. */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    // Held strongly: HMR keeps the context only weakly.
    public static Context context;

    public static void init() {
        // Later calls return at once, so HMR.init and the listener are set up only once.
        if (context != null) return;
        context = RuntimeEnvironment.getApplication();
        HMR.init(context, APP_ID, "1.0", new HMR.HummerEventListener() {
            @Override
            public void onHummerStateChanged(HMR.State fromState, HMR.State toState, String reason) {
                events.add(fromState + "->" + toState);
            }

            @Override
            public void onHummerKicked(int reason, String message) {
                events.add("kicked:" + reason + ":" + message);
            }

            @Override
            public void onHummerPreviousTokenExpired() {
                events.add("expired");
            }
        });
    }

    /**
     * Records which callback fired. The fields are volatile so the waiting thread sees a write
     * made from another thread.
     */
    public static final class Outcome implements HMR.Completion {
        public volatile RequestId succeeded;
        public volatile Error failed;

        @Override
        public void onSuccess(RequestId hummerRequestId) {
            succeeded = hummerRequestId;
        }

        @Override
        public void onFailed(RequestId hummerRequestId, Error error) {
            failed = error;
        }

        /**
         * Returns once either field is set. A failure is returned rather than thrown, so callers
         * assert on failed.
         */
        public Outcome await() {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return succeeded != null || failed != null;
                }
            });
            return this;
        }
    }

    /** Logs in and waits for the outcome. */
    public static Outcome login(long uid, String region, String token) {
        Outcome outcome = new Outcome();
        HMR.login(uid, region, token, outcome);
        return outcome.await();
    }

    public static void logout() {
        HMR.logout();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, Disconnected and a null getMe, so a state change
                // alone does not end the wait.
                return HMR.getState() == HMR.State.Disconnected && HMR.getMe() == null;
            }
        });
    }

    /** Keeps the main looper and the app's clock going until the condition holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 1000 rounds of 10 ms of app clock give the 10 s limit; each round also sleeps about
            // 10 ms of real time.
            for (int i = 0; i < 1000; i++) {
                if (condition.call()) return;
                passTime(10);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test as an AssertionError that keeps the
            // cause.
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Runs what waits on the main looper, lets the given ms of the app's clock pass and sleeps 10 ms. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again rather than losing it.
            Thread.currentThread().interrupt();
        }
    }
}
