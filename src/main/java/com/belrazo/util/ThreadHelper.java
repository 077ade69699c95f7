package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a {@link Task}'s doInBackground on a pool (I/O, CPU, or one single thread) and hands its
 * result or failure to onSuccess / onFail on the main thread. A cancelled task gets onCancel (on the
 * main thread) and none of the other two. A task runs once per execute call; a fixed-rate task runs
 * until it is cancelled.
 */
public final class ThreadHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(factory("io"));
    private static final ScheduledExecutorService CPU_POOL =
            Executors.newScheduledThreadPool(CPU_COUNT + 1, factory("cpu"));
    private static final ExecutorService SINGLE_POOL = Executors.newSingleThreadExecutor(factory("single"));
    private static final Map<Task<?>, Future<?>> RUNNING = new ConcurrentHashMap<>();

    private ThreadHelper() {
    }

    public static <T> void executeByIo(Task<T> task) {
        submit(task, IO_POOL);
    }

    public static <T> void executeByCpu(Task<T> task) {
        submit(task, CPU_POOL);
    }

    public static <T> void executeBySingle(Task<T> task) {
        submit(task, SINGLE_POOL);
    }

    /** Like {@link #executeBySingle(Task)}, the work running at that thread priority (1..10). */
    public static <T> void executeBySingle(Task<T> task, int priority) {
        task.reset();
        track(task, SINGLE_POOL.submit(() -> {
            Thread thread = Thread.currentThread();
            int previous = thread.getPriority();
            thread.setPriority(priority);
            try {
                task.run();
            } finally {
                thread.setPriority(previous);
            }
        }));
    }

    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        task.reset();
        track(task, CPU_POOL.schedule(task, delay, unit));
    }

    public static <T> void executeByCpuAtFixRate(Task<T> task, long initialDelay, long period, TimeUnit unit) {
        task.reset();
        task.repeating = true;
        RUNNING.put(task, CPU_POOL.scheduleAtFixedRate(task, initialDelay, period, unit));
    }

    /**
     * Stops the task if it waits or runs; its onCancel follows. Null or a finished task: nothing.
     */
    public static void cancel(Task<?> task) {
        if (task == null) {
            return;
        }
        task.cancel();
    }

    private static <T> void submit(Task<T> task, ExecutorService pool) {
        task.reset();
        track(task, pool.submit(task));
    }

    private static void track(Task<?> task, Future<?> future) {
        RUNNING.put(task, future);
        if (task.isDone()) {
            RUNNING.remove(task, future);
        }
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "thread-helper-" + name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Work for ThreadHelper: doInBackground runs off the main thread, the callbacks on it.
     */
    public abstract static class Task<T> implements Runnable {
        private volatile boolean cancelled;
        private volatile boolean repeating;
        private volatile boolean done;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onFail(Throwable t);

        public abstract void onCancel();

        public boolean isCanceled() {
            return cancelled;
        }

        /** The task has run (to success or failure) or was cancelled. */
        public boolean isDone() {
            return done || cancelled;
        }

        void reset() {
            cancelled = false;
            repeating = false;
            done = false;
        }

        void cancel() {
            if (cancelled || (done && !repeating)) {
                return;
            }
            cancelled = true;
            Future<?> future = RUNNING.remove(this);
            if (future != null) {
                future.cancel(true);
            }
            MAIN.post(this::onCancel);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                final T result = doInBackground();
                done = true;
                if (!repeating) {
                    RUNNING.remove(this);
                }
                MAIN.post(() -> {
                    if (!cancelled) {
                        onSuccess(result);
                    }
                });
            } catch (final Throwable t) {
                done = true;
                if (!repeating) {
                    RUNNING.remove(this);
                }
                MAIN.post(() -> {
                    if (!cancelled) {
                        onFail(t);
                    }
                });
            }
        }
    }
}
