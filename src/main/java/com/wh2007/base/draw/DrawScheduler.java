/*
 * Reruns each submitted Runnable on its own DrawTask loop, with short sleeps between runs, until
 * the task is removed. A single lazily created instance keeps the live tasks in a list under a
 * ReentrantLock. addTask wraps the runnable, records it, passes it to TaskRunner.execute and
 * returns a key. removeTask uses that key to cancel the task and forget it.
 */
package com.wh2007.base.draw;

import android.text.TextUtils;

import com.wh2007.base.executor.TaskRunner;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.ThreadUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class DrawScheduler {

    private static volatile DrawScheduler instance;

    private LinkedList<DrawTask> tasks;
    private ReentrantLock lock;

    private DrawScheduler() {
        tasks = new LinkedList<>();
        lock = new ReentrantLock();
    }

    public static DrawScheduler getInstance() {

        if (instance == null) {
            synchronized (DrawScheduler.class) {
                if (instance == null) {
                    instance = new DrawScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * Null is rejected with NullPointerException. The task is listed and handed to TaskRunner
     * under the same lock, so removeTask can find it as soon as the key is returned.
     */
    public String addTask(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("Draw Runnable can't be null !");
        }

        String key;
        this.lock.lock();
        try {
            DrawTask task = new DrawTask();
            task.setRunnable(runnable);
            this.tasks.add(task);
            TaskRunner.execute(task);
            key = task.getKey();
        } finally {
            this.lock.unlock();
        }

        return key;
    }

    /**
     * 移除任务
     *
     * @param key      绘图任务KEY
     * @param runnable 任务
     */
    public void removeTask(String key, Runnable runnable) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (runnable == null) {
            return;
        }

        this.lock.lock();
        try {
            // Stops at the first task whose key matches and prunes any null entries met on the
            // way. The runnable argument only has to be non-null.
            Iterator<DrawTask> it = this.tasks.iterator();
            while (it.hasNext()) {
                DrawTask task = it.next();
                if (task == null) {
                    it.remove();
                    continue;
                }
                if (key.equals(task.getKey())) {
                    task.cancel();
                    it.remove();
                    break;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * run reads the running flag and the runnable, while cancel and setRunnable write them, hence
     * the volatile flag and the per-task lock.
     */
    class DrawTask implements Runnable {

        private Runnable runnable;
        volatile boolean running;
        final String key;
        private ReentrantLock lock;

        private int runCount;

        {
            this.running = true;
            // The key is the default Object toString, which is the class name plus the hash code.
            this.key = this.toString();
            this.runCount = 0;
            this.lock = new ReentrantLock();
        }

        String getKey() {
            return this.key;
        }

        void cancel() {
            // Clearing the flag ends the loop after its current pass. A pass that reads the
            // runnable after it is nulled only sleeps 30 ms and then exits.
            this.running = false;
            this.lock.lock();
            try {
                this.runnable = null;
            } finally {
                this.lock.unlock();
            }
        }

        @Override
        public void run() {
            while (this.running) {
                Runnable current;
                this.lock.lock();
                try {
                    current = this.runnable;
                } finally {
                    this.lock.unlock();
                }
                if (current == null) {
                    ThreadUtil.sleep(30L);
                    continue;
                }
                current.run();
                this.runCount++;
                // Every 20th run sleeps 20 ms and resets the count. Other runs sleep 10 ms when
                // AndroidVersion.isLegacy() is true and 5 ms otherwise, so 20 runs add 19 × 5 + 20
                // = 115 ms of sleep in the latter case.
                if (this.runCount >= 20) {
                    this.runCount = 0;
                    ThreadUtil.sleep(20L);
                } else {
                    ThreadUtil.sleep(AndroidVersion.isLegacy() ? 10L : 5L);
                }
            }
        }

        void setRunnable(Runnable runnable) {
            this.lock.lock();
            try {
                this.runnable = runnable;
            } finally {
                this.lock.unlock();
            }
        }
    }

}
