package com.wh2007.base.executor;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static face of ThreadPool. The pool has no thread limit, because draw, decode, encode and
 * camera tasks each loop on their own thread for as long as they live.
 */
public final class TaskRunner {
    private static final ThreadPool POOL = new ThreadPool(Integer.MAX_VALUE, new ThreadPoolExecutor.AbortPolicy());

    private TaskRunner() {
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
