/*
 * Holds LogRecord entries for Logger in a linked list and adds them under a ReentrantLock, so
 * concurrent append calls cannot corrupt it.
 */
package com.wh2007.base.log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

class LogBuffer {

    private LinkedList<LogRecord> records;
    private ReentrantLock lock;

    LogBuffer() {
        new Ticker();
        new LinkedList<>();
        this.records = new LinkedList<>();
        new HashMap<>();
        new HashMap<>();
        this.lock = new ReentrantLock();
        new ReentrantLock();
        new ReentrantLock();
        new ReentrantLock();
    }

    /**
     * The record is created outside the lock, so only the list insertion is serialized.
     */
    void append(int level, int code, String tag, String message) {
        LogRecord record = new LogRecord();
        this.lock.lock();
        try {
            this.records.add(record);
        } finally {
            this.lock.unlock();
        }
    }

    private class Ticker {
    }

    static class LogRecord {
    }
}
