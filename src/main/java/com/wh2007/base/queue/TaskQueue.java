/*
 * Reruns each added Runnable on its own PriorityTask loop, with millisecond sleeps between passes,
 * until the task is cancelled. The queue keeps its live tasks in a list under one ReentrantLock.
 * addTask creates a task and returns its key, removeTask cancels the one matching task, and
 * clearTasks cancels all of them. Each PriorityTask has its own lock around its pending runnables,
 * since callers change them while its loop copies them.
 */
package com.wh2007.base.queue;

import android.os.Process;
import android.text.TextUtils;

import com.wh2007.base.executor.TaskRunner;
import com.wh2007.open.util.ThreadUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 任务队列
 *
 */
public class TaskQueue {

    private LinkedList<PriorityTask> tasks;
    private ReentrantLock lock;

    public TaskQueue() {
        tasks = new LinkedList<>();
        lock = new ReentrantLock();
    }

    public String addTask(Runnable runnable, String pri) {
        if (runnable == null) {
            throw new NullPointerException("Draw Runnable can't be null !");
        }

        // The task goes to TaskRunner.execute before it is recorded, outside the queue lock.
        PriorityTask task = new PriorityTask(pri);
        task.addRunnable(runnable);

        TaskRunner.execute(task);

        String key;
        this.lock.lock();
        try {
            this.tasks.add(task);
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
            Iterator<PriorityTask> it = this.tasks.iterator();
            while (it.hasNext()) {
                PriorityTask task = it.next();
                if (task == null) {
                    it.remove();
                    continue;
                }
                // Only the first match is handled: its runnable leaves the pending work, its loop
                // is told to stop, and its entry leaves the list. Null entries met earlier are
                // pruned.
                if (key.equals(task.getKey())) {
                    task.removeRunnable(runnable);
                    task.cancel();
                    it.remove();
                    break;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void clearTasks() {

        this.lock.lock();
        try {
            Iterator<PriorityTask> it = this.tasks.iterator();
            while (it.hasNext()) {
                PriorityTask task = it.next();
                if (task == null) {
                    it.remove();
                    continue;
                }
                // Cancelling only clears the flag, so each loop ends after it finishes its current
                // pass and sleep.
                task.cancel();
                it.remove();
            }
        } finally {
            this.lock.unlock();
        }
    }

    class PriorityTask implements Runnable {

        private int runCount;
        volatile boolean running;
        LinkedList<Runnable> pendingTasks;
        LinkedList<Runnable> activeTasks;
        ReentrantLock lock;
        volatile String priority;
        final String key;

        {

            this.runCount = 0;
            this.running = true;
            this.pendingTasks = new LinkedList<>();
            this.activeTasks = new LinkedList<>();
            this.lock = new ReentrantLock();
        }

        PriorityTask(String priority) {
            this.priority = priority;
            // The key is the priority text followed by the default Object toString of this task,
            // which is the class name plus the hash code.
            this.key = priority + this.toString();
        }


        String getKey() {
            return this.key;
        }

        void cancel() {
            this.running = false;
        }

        @Override
        public void run() {

            // priority must be non-null, because a switch on a null String throws
            // NullPointerException. The two listed values raise the thread to -19 on the Linux
            // nice scale, where lower is more urgent.
            switch (this.priority) {
                case "PRI_DOUBLE_":
                case "PRI_SINGLE_":
                    Process.setThreadPriority(-19);
                    break;
            }

            while (this.running) {
                this.lock.lock();
                try {
                    // pendingTasks is copied, not drained, so every added runnable stays scheduled
                    // and runs again on each pass until removeRunnable takes it out.
                    this.activeTasks.addAll(this.pendingTasks);
                } finally {
                    this.lock.unlock();
                }

                if (this.activeTasks.isEmpty()) {
                    ThreadUtil.sleep(20L);
                    continue;
                }

                Iterator<Runnable> it = this.activeTasks.iterator();
                while (it.hasNext()) {
                    this.runCount++;
                    Runnable task = it.next();
                    task.run();
                }
                this.activeTasks.clear();

                // runCount counts individual runs across passes. With one runnable, every 20th
                // pass sleeps 3 ms. With 25 runnables, every pass reaches 25 and resets, so every
                // pass sleeps 3 ms.
                if (this.runCount >= 20) {
                    this.runCount = 0;
                    ThreadUtil.sleep(3L);
                    continue;
                }

                // Below that threshold, PRI_DOUBLE_ and PRI_SINGLE_ wait 1 ms between passes and
                // any other priority waits 2 ms.
                switch (this.priority) {
                    case "PRI_DOUBLE_":
                    case "PRI_SINGLE_":
                        ThreadUtil.sleep(1L);
                        break;
                    default:
                        ThreadUtil.sleep(2L);
                        break;
                }

            }
        }

        /**
         * Null runnables are ignored, and the lock keeps this insert from racing with the copy in
         * run.
         */
        void addRunnable(Runnable runnable) {

            if (runnable == null) {
                return;
            }

            this.lock.lock();
            try {
                this.pendingTasks.add(runnable);
            } finally {
                this.lock.unlock();
            }
        }

        void removeRunnable(Runnable runnable) {
            this.lock.lock();
            try {
                this.pendingTasks.remove(runnable);
            } finally {
                this.lock.unlock();
            }
        }
    }
}
