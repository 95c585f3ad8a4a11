/*
 * Buffers the packets of one stream in the inherited frame list and hands them out at a pace set
 * by their timestamps, so playback neither stalls nor runs away. pushFrame goes through
 * storeFrame, which trims the list to a limit chosen by mode, appends the packet and records the
 * interval between the last two timestamps. getPacket goes through popFrame, which lets takeFrame
 * release the head once enough wall time has passed, and after each pop it tells the StateListener
 * when there is room again. A list of lock keys decides which caller may read: while any key is
 * held, only the newest one gets packets or pending ids.
 */
package com.wh2007.media.buffer;

import android.text.TextUtils;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.Packet;
import com.wh2007.include.store.SettingsStore;
import com.wh2007.media.codec.StateListener;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/***
 * 存储帧数据
 */
public final class FrameBuffer extends MessageBuffer implements SettingsStore {
    // The last time when putting a frame into buffer.
    private long lastWallTime, lastFrameTime;
    // The time when the last frame was taken from the buffer.
    private long startWallTime, startFrameTime;
    // The time difference between the last two stored frames.
    private long frameInterval;
    /**
     * keyFrame holds the last pushFrame full argument and is passed to popFrame, so those frames
     * come out unpaced; primed turns true after the first stored frame, and nothing is released
     * before that.
     */
    private boolean keyFrame, primed;
    private final long streamId;
    /**
     * Chooses the cache limit in getCacheLimit: 1 gives 5, 2 gives 20, and 0 or any other value
     * gives 10.
     */
    private volatile int mode = 0;
    private StateListener listener;
    private boolean paused = false;
    private boolean ready;

    /**
     * modeLock guards mode, flagLock guards ready and paused, messageLock2 guards pendingIds,
     * listenerLock guards listener and keyLock guards lockKeys, while the inherited messageLock
     * guards frames.
     */
    private ReentrantLock modeLock = new ReentrantLock();
    private ReentrantLock flagLock = new ReentrantLock();
    private ReentrantLock messageLock2 = new ReentrantLock();
    private ReentrantLock listenerLock = new ReentrantLock();
    private ReentrantLock keyLock = new ReentrantLock();
    /**
     * Ids handed out one at a time by getInt, oldest first.
     */
    private LinkedList<Integer> pendingIds = new LinkedList<>();
    /**
     * The newest locker sits at index 0, and only that name may read while the list is not empty.
     */
    private ArrayList<String> lockKeys;

    FrameBuffer(long streamId, StateListener listener) {
        super("");
        this.listener = listener;
        this.streamId = streamId;
        this.lockKeys = new ArrayList<>();
    }

    private StateListener getListener() {
        listenerLock.lock();
        try {
            return listener;
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Returns null when no key is held, and the callers then let any non-empty key through.
     */
    private String getCurrentKey() {
        String cur = null;
        keyLock.lock();
        try {
            if (!lockKeys.isEmpty()) {
                cur = lockKeys.get(0);
            }
            return cur;
        } finally {
            keyLock.unlock();
        }
    }

    private int getCacheLimit() {
        modeLock.lock();
        try {
            switch (this.mode) {
                default:
                case 0:
                    return 10;
                case 1:
                    return 5;
                case 2:
                    return 20;
            }
        } finally {
            modeLock.unlock();
        }
    }

    /**
     * Takes messageLock and then modeLock inside getCacheLimit, so any other path that needs both
     * must take them in the same order.
     */
    private boolean hasRoom() {
        messageLock.lock();
        try {
            return frames.size() < getCacheLimit();
        } finally {
            messageLock.unlock();
        }
    }

    /**
     * Moves the name to the front, removing it first so it never appears twice, and then lets the
     * locker choose the buffer size through the mode.
     */
    @Override
    public void setInt(String name, int value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        keyLock.lock();
        try {
            lockKeys.remove(name);
            lockKeys.add(0, name);
            LogUtil.error("RA", "adapter lock by: " + name);
        } finally {
            keyLock.unlock();
        }
        setMode(value);
    }

    /**
     * Once 21 ids are queued, the next add drops them all first, so the list never holds more than
     * 21, for example 21 queued plus one more leaves just the new id.
     */
    void addPendingId(int value) {
        messageLock2.lock();
        try {
            if (pendingIds.size() > 20) {
                pendingIds.clear();
            }
            pendingIds.add(value);
        } finally {
            messageLock2.unlock();
        }
    }

    /**
     * An empty key gets null, and so does any key other than the current locker's; otherwise the
     * head frame is popped, unpaced if the last push was marked full.
     */
    @Override
    public Packet getPacket(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String cur = getCurrentKey();
        if (!TextUtils.isEmpty(cur) && !key.equals(cur)) {
            return null;
        }
        return popFrame(keyFrame);
    }

    /**
     * Same front-of-list move as setInt, but the mode is left as it is.
     */
    public void addLockKey(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        keyLock.lock();
        try {
            lockKeys.remove(name);
            lockKeys.add(0, name);
            LogUtil.error("RA", "adapter lock by: " + name);
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public boolean isReady() {
        flagLock.lock();
        try {
            return ready;
        } finally {
            flagLock.unlock();
        }
    }

    /**
     * Returns 0 for an empty name, for a name that is not the current locker, and when no ids are
     * queued.
     */
    @Override
    public int getInt(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        String cur = getCurrentKey();
        if (!TextUtils.isEmpty(cur) && !name.equals(cur)) {
            return 0;
        }
        messageLock2.lock();
        try {
            if (pendingIds != null && !pendingIds.isEmpty()) {
                return pendingIds.remove();
            }
        } finally {
            messageLock2.unlock();
        }
        return 0;
    }

    /**
     * Runs with messageLock held by popFrame. It returns null before the first frame and on an
     * empty list, and a null head is dropped. When nothing stands in the way, a frame is released
     * once the wall time since the last release, scaled by speed, reaches frameInterval.
     */
    private Packet takeFrame(boolean key) {
        Packet peakFrame = null;
        try {
            if (!primed) {
                return null;
            }
            int bufferedFrames = frames.size();
            if (bufferedFrames <= 0) {
                return null;
            }
            peakFrame = frames.getFirst();
            if (peakFrame == null) {
                frames.removeFirst();
                return null;
            }
            if (key) {
                frames.removeFirst();
                return peakFrame;
            }
            // 当start time为0时，start等于当前值，然后移除第一个元素。
            if (0 == startFrameTime && 0 == startWallTime) {
                startFrameTime = peakFrame.header.length;
                startWallTime = System.currentTimeMillis();
                frames.removeFirst();
                return peakFrame;
            }

            // The more frames are buffered, the faster they are released.
            float speed = 1F;
            // Fuller buffers drain faster: 3 to 4 frames give 1.15, 5 to 7 give 1.2, 8 to 9 give
            // 1.35, 10 to 11 give 1.5, 12 to 14 give 1.75, and 15 or more give 2.
            if (bufferedFrames >= 15) {
                speed = 2F;
            } else if (bufferedFrames >= 12) {
                speed = 1.75F;
            } else if (bufferedFrames >= 10) {
                speed = 1.5F;
            } else if (bufferedFrames >= 8) {
                speed = 1.35F;
            } else if (bufferedFrames >= 5) {
                speed = 1.2F;
            } else if (bufferedFrames >= 3) {
                speed = 1.15F;
            }
            // Example with frameInterval 40 and 5 frames buffered: after 30 ms the weight is 36,
            // below 40, so null is returned, and after 34 ms it is 40 (40.8 truncated), so the
            // frame is released.
            int weightValue = (int) ((System.currentTimeMillis() - startWallTime) * speed);

            // A zero or negative interval, as happens when timestamps repeat or go backwards, lets
            // the head through at once.
            if (frameInterval > weightValue) {
                return null;
            }
            // Each release restarts the wall clock, so the next frame again waits roughly one
            // interval.
            frames.removeFirst();
            // 更新开始时间
            startFrameTime = DeviceIds.toMillis(peakFrame.header.length);
            startWallTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return peakFrame;
    }

    void setPaused(boolean value) {
        flagLock.lock();
        try {
            paused = value;
        } finally {
            flagLock.unlock();
        }
    }

    /**
     * Removes the key from any place in the list and resets mode to 0, giving a limit of 10, even
     * while other keys are still held.
     */
    @Override
    public void setString(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        keyLock.lock();
        try {
            lockKeys.remove(key);
            LogUtil.error("RA", "adapter unlock by: " + key);
        } finally {
            keyLock.unlock();
        }
        setMode(0);
    }

    public void setMode(int value) {
        modeLock.lock();
        try {
            mode = value;
        } finally {
            modeLock.unlock();
        }
    }

    void setReady(boolean value) {
        flagLock.lock();
        try {
            ready = value;
        } finally {
            flagLock.unlock();
        }
    }


    /**
     * Reports the stream id, which is also the id passed to the listener.
     */
    @Override
    public long getTimestamp() {
        return streamId;
    }

    @Override
    public boolean isDirty() {
        flagLock.lock();
        try {
            return paused;
        } finally {
            flagLock.unlock();
        }
    }

    /**
     * The flag argument is not used here; full both marks later pops as unpaced and cuts the trim
     * limit to 3. The listener hears false when storeFrame had to drop frames.
     */
    @Override
    void pushFrame(long num, Packet frame, boolean flag, boolean full) {
        keyFrame = full;
        boolean ret = storeFrame(num, frame, full);

        StateListener current = getListener();
        if (current != null) {
            current.onReady(streamId, ret);
        }
    }

    /**
     * The listener is called in finally, after messageLock is released, and only if there is room,
     * so it hears true even when no frame was taken.
     */
    @Override
    Packet popFrame(boolean key) {
        messageLock.lock();
        try {
            return takeFrame(key);
        } finally {
            messageLock.unlock();
            StateListener current = getListener();
            if (current != null && hasRoom()) {
                current.onReady(streamId, true);
            }
        }
    }

    /**
     * Trims only when the size exceeds the limit, and then down to the limit before appending, so
     * the list can hold limit plus one. For example, with a limit of 10 and 12 frames, the 2
     * oldest are removed and the new one brings it to 11. Dropped payloads go back to ByteCache.
     */
    private boolean storeFrame(long num, Packet frame, boolean flag) {
        boolean ret = true;
        int frameLimit = getCacheLimit();
        if (flag) {
            frameLimit = 3;
        }
        messageLock.lock();
        try {
            if (frames.size() > frameLimit) {
                ret = false;
                int removeNum = frames.size() - frameLimit;
                int k = 0;
                while (k < removeNum) {
                    Packet f = frames.removeFirst();
                    if (f != null) {
                        ByteCache.getInstance().putBytes("pool_key_data_draw_" + num, f.payload);
                    }
                    k++;
                }
            }
            frames.add(frame);
        } finally {
            messageLock.unlock();
        }

        // The first stored frame only sets the reference times and primes the buffer; each later
        // frame sets frameInterval, for example timestamps of 1000 and then 1040 give 40.
        if (0 == lastWallTime && 0 == lastFrameTime) {
            lastWallTime = System.currentTimeMillis();
            // 转为毫秒
            lastFrameTime = DeviceIds.toMillis(frame.header.length);
            primed = true;
        } else {
            frameInterval = DeviceIds.toMillis(frame.header.length) - lastFrameTime;
            lastWallTime = System.currentTimeMillis();
            // 转为毫秒
            lastFrameTime = DeviceIds.toMillis(frame.header.length);
        }
        return ret;
    }

}
