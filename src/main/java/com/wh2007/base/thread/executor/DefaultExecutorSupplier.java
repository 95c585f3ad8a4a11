/*
 * Wraps one static scheduled executor behind helpers that take milliseconds, so every caller
 * shares its worker threads.
 */
package com.wh2007.base.thread.executor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared timer: delayed and periodic tasks, times in milliseconds.
 */
public final class DefaultExecutorSupplier {
    /**
     * With a core size of 2, at most two tasks run at once and the rest wait in its queue.
     */
    private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(2);

    private DefaultExecutorSupplier() {
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delayMs) {
        return SCHEDULER.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelayMs, long periodMs) {
        // A run that takes longer than the period delays the next run rather than overlapping it.
        return SCHEDULER.scheduleAtFixedRate(runnable, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }
}
