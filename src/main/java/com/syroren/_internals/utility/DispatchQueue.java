/*
 * Wraps an optional Handler that is taken once in the constructor. async and asyncAfter post to
 * it, and sync posts and blocks until the work has run. With no handler, all three run the work at
 * once on the caller's thread.
 */
package com.syroren._internals.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on one Handler's thread. main runs on the main looper, and direct runs on the
 * caller's thread.
 */
public final class DispatchQueue {

    public interface HandlerProvider {
        Handler getHandler();
    }

    /**
     * A handler on a newly started HandlerThread of the given name.
     */
    public static final class WorkerHandler implements HandlerProvider {
        private final Handler handler;

        public WorkerHandler(String name) {
            // The thread must be started before getLooper, which waits for the started thread's
            // looper and gives null for a thread not started.
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    }

    public static final class LooperHandlerProvider implements HandlerProvider {
        private final Handler handler;

        public LooperHandlerProvider(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    }

    public static final DispatchQueue main = new DispatchQueue(new LooperHandlerProvider(Looper.getMainLooper()));
    public static final DispatchQueue direct = new DispatchQueue(null);

    private final Handler handler;

    /**
     * A null provider makes a queue that runs everything on the caller's thread.
     */
    public DispatchQueue(HandlerProvider provider) {
        this.handler = provider == null ? null : provider.getHandler();
    }

    public Handler getHandler() {
        return handler;
    }

    public void async(Runnable runnable) {
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void asyncAfter(long millis, Runnable runnable) {
        if (handler == null) {
            // No handler means no delay: the work runs now, whatever millis is.
            runnable.run();
        } else {
            handler.postDelayed(runnable, millis);
        }
    }

    /**
     * Runs at once when already on this queue's thread; otherwise posts and waits until it has
     * run.
     */
    public void sync(final Runnable runnable) {
        // Running inline on the queue's own looper avoids posting and then waiting on the very
        // thread that would have to run the work, a wait that would never end.
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // The finally lets the caller go on even when the work throws; the exception
                    // itself is thrown on the handler's thread, not to the caller.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag; the posted work may still
            // run later.
            Thread.currentThread().interrupt();
        }
    }
}
