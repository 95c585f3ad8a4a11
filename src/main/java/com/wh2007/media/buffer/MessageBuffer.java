/*
 * Holds two separate queues: Android Messages guarded by frameLock and Packets guarded by
 * messageLock. Messages are added one by one and drained in bulk. Frames are pushed and popped in
 * FIFO order, and FrameBuffer overrides both frame calls with its own trimming and pacing.
 */
package com.wh2007.media.buffer;

import android.os.Message;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.Packet;
import com.wh2007.include.store.Persistable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

class MessageBuffer implements Persistable {
    LinkedList<Message> messages;
    LinkedList<Packet> frames;
    String name;
    /**
     * Note the pairing: frameLock guards messages and messageLock guards frames, so every method
     * must use the lock that matches the list it touches.
     */
    ReentrantLock frameLock, messageLock;

    MessageBuffer(String name) {
        frameLock = new ReentrantLock();
        messageLock = new ReentrantLock();
        this.name = name;
        messages = new LinkedList<>();
        frames = new LinkedList<>();
    }

    void enqueueMessage(Message message) {
        frameLock.lock();
        try {
            messages.add(message);
        } finally {
            frameLock.unlock();
        }
    }

    void clearFrames() {
        messageLock.lock();
        try {
            if (frames != null) {
                frames.clear();
            }
        } finally {
            messageLock.unlock();
        }

    }

    /**
     * Copies and clears under one lock, so no message is seen twice or lost between the two steps;
     * an empty queue gives null rather than an empty list.
     */
    LinkedList<Message> drainMessages() {
        frameLock.lock();
        try {
            if (messages == null || messages.isEmpty()) {
                return null;
            }
            LinkedList<Message> pendingMsgs = new LinkedList<>();
            pendingMsgs.addAll(messages);
            messages.clear();
            return pendingMsgs;
        } finally {
            frameLock.unlock();
        }
    }

    String getName() {
        return name;
    }

    /**
     * Scans the whole queue for a message whose what field matches, without removing it.
     */
    boolean hasMessage(int code) {
        frameLock.lock();
        try {
            if (messages == null || messages.isEmpty()) {
                return false;
            }
            Iterator<Message> itr = messages.iterator();
            while (itr.hasNext()) {
                if (itr.next().what == code) {
                    return true;
                }
            }
            return false;
        } finally {
            frameLock.unlock();
        }
    }

    /**
     * When flag is set, every buffered frame is removed first and its payload goes back to
     * ByteCache, with null entries just dropped; full is ignored here.
     */
    void pushFrame(long num, Packet frame, boolean flag, boolean full) {
        messageLock.lock();
        try {
            if (flag) {
                Iterator<Packet> itr = frames.iterator();
                while (itr.hasNext()) {
                    Packet old = itr.next();
                    if (old == null) {
                        itr.remove();
                    } else {
                        ByteCache.getInstance().putBytes("pool_key_data_h264_" + num, old.payload);
                        itr.remove();
                    }
                }
            }
            frames.add(frame);
        } finally {
            messageLock.unlock();
        }
    }

    /**
     * Takes the oldest frame, or returns null when none is queued; the key argument has no effect
     * here.
     */
    Packet popFrame(boolean key) {
        messageLock.lock();
        try {
            if (frames == null || frames.isEmpty()) {
                return null;
            }
            return frames.remove();
        } finally {
            messageLock.unlock();
        }
    }

}
