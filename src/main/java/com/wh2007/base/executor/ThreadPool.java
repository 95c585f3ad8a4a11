/*
 * Executor with no core threads and a SynchronousQueue, so each task goes straight to an idle
 * worker or to a new thread up to maxThreadCount, and past that limit to the given rejection
 * handler. Idle workers are kept 30 seconds, or stop as soon as they are idle when
 * AppContext.shouldReleaseIdleThreads() is true. Workers come from NamedThreadFactory.
 */
package com.wh2007.base.executor;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.wh2007.open.AppContext;

public class ThreadPool extends ThreadPoolExecutor {

    /**
     * Static, so numbering runs on across every factory instance; the first thread made is WTM-0,
     * the next WTM-1.
     */
    public static AtomicInteger threadCount = new AtomicInteger();

    ThreadPool(int maxThreadCount, RejectedExecutionHandler rejectedHandler) {
        super(0, maxThreadCount, AppContext.shouldReleaseIdleThreads() ? 0L : 30L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(), rejectedHandler);

    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }

    public static class NamedThreadFactory implements
            ThreadFactory {
        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, "WTM-" + threadCount.getAndIncrement()) {
                @Override
                public void run() {
                    super.run();
                }
            };
        }
    }
}
