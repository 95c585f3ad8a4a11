package com.wh2007.base.util.thread;

import com.wh2007.base.thread.executor.DefaultExecutorSupplier;

import java.util.concurrent.ScheduledFuture;

/**
 * Periodic checks on the shared timer of DefaultExecutorSupplier.
 */
public final class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * Runs the task every periodMs until the returned future is cancelled.
     */
    public static ScheduledFuture<?> schedule(Runnable runnable, long periodMs) {
        return DefaultExecutorSupplier.scheduleAtFixedRate(runnable, periodMs, periodMs);
    }
}
