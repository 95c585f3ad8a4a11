/*
 * Buffers frames for one camera, keyed by poolKey, and lets devices read them in turn. push adds a
 * frame, and frames dropped from the front give their payload back to ByteCache. getPacket takes
 * the oldest frame, but only for the device at the head of activeLocks, or for any non-empty
 * device when nobody holds the lock. setInt makes a device the owner and setString releases it.
 * dataLock guards frames and lockLock guards activeLocks, and the two locks are never nested.
 */
package com.wh2007.hardware.camera;

import android.text.TextUtils;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.Packet;
import com.wh2007.include.store.SettingsStore;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Frame queue for one camera (id and type), identified by poolKey. Readers take frames through
 * getPacket, gated by a device lock list whose head is the current owner.
 */
public class FrameQueue implements SettingsStore {

    /**
     * Built from camera id and type by UsbCameraMonitor.encodeKey; getTimestamp returns it and
     * addFrame uses it in the ByteCache key.
     */
    private final long poolKey;

    private LinkedList<Packet> frames;
    private ReentrantLock dataLock = new ReentrantLock();
    /**
     * Ordered device names, guarded by lockLock; index 0 is the device allowed to read and later
     * entries take over as earlier ones unlock.
     */
    private ArrayList<String> activeLocks;
    private ReentrantLock lockLock = new ReentrantLock();

    private int cameraId, cameraType;
    /**
     * Set true by the first push and never cleared, so pollFrame returns null until a frame has
     * arrived.
     */
    private boolean ready;

    private long lastFrameInterval, lastPushTime;

    FrameQueue(int cameraId, int cameraType) {
        this.poolKey = UsbCameraMonitor.encodeKey(cameraId, cameraType);
        this.cameraId = cameraId;
        this.cameraType = cameraType;
        frames = new LinkedList<>();
        activeLocks = new ArrayList<>();
    }

    private void addFrame(Packet packet) {
        dataLock.lock();
        try {
            // Trims to the newest 3 frames before appending, so at most 4 stay queued; e.g. size 5
            // gives start 2, two oldest frames are recycled, 3 remain, then 4 after the add.
            if (frames.size() > 3) {
                int start = frames.size() - 3;
                while (start > 0) {
                    start--;
                    Packet p = frames.removeFirst();
                    if (p != null) {
                        ByteCache.getInstance().putBytes("pool_key_data_draw_" + poolKey, p.payload);
                    }
                }
            }
            frames.add(packet);
        } finally {
            dataLock.unlock();
        }
        // Timing fields are written outside dataLock; both branches record the same values, and
        // the first also marks the queue ready.
        if (0 == lastPushTime && 0 == lastFrameInterval) {
            lastPushTime = System.currentTimeMillis();
            lastFrameInterval = DeviceIds.toMillis(packet.header.length);
            ready = true;
        } else {
            lastPushTime = System.currentTimeMillis();
            lastFrameInterval = DeviceIds.toMillis(packet.header.length);
        }
    }

    private String currentLock() {
        lockLock.lock();
        try {
            return activeLocks.isEmpty() ? null : activeLocks.get(0);
        } finally {
            lockLock.unlock();
        }
    }

    /**
     * Caller must hold dataLock (see takeFrameLocked); a null entry at the head is discarded and
     * reported as no frame.
     */
    private Packet pollFrame() {
        Packet packet = null;
        try {
            if (!ready) {
                return null;
            }
            if (frames.size() <= 0) {
                return null;
            }
            packet = frames.getFirst();
            if (packet == null) {
                frames.removeFirst();
                return null;
            }
            frames.removeFirst();
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packet;
    }

    boolean matches(int cameraId, int cameraType) {
        return cameraId == this.cameraId && cameraType == this.cameraType;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public Packet getPacket(String device) {
        //调用线程锁判定
        if (TextUtils.isEmpty(device)) {
            return null;
        }
        // An empty lock list means no owner, so any non-empty device may read.
        String lock = currentLock();
        if (!TextUtils.isEmpty(lock) && !device.equals(lock)) {
            return null;
        }
        return takeFrameLocked();
    }

    Packet takeFrameLocked() {
        dataLock.lock();
        try {
            return pollFrame();
        } finally {
            dataLock.unlock();
        }
    }

    @Override
    public void setInt(String device, int width) {
        if (TextUtils.isEmpty(device)) {
            return;
        }
        lockLock.lock();
        try {
            // Removing first keeps each device in the list once, so a repeated lock just moves it
            // back to the head.
            activeLocks.remove(device);
            activeLocks.add(0, device);
            LogUtil.error("PA", "adapter lock by: " + device);
        } finally {
            lockLock.unlock();
        }
    }

    @Override
    public int getInt(String device) {
        return 0;
    }

    @Override
    public void setString(String device) {
        if (TextUtils.isEmpty(device)) {
            return;
        }
        lockLock.lock();
        try {
            // The next device in the list, if any, becomes owner; unlocking a device that is not
            // listed changes nothing.
            activeLocks.remove(device);
            LogUtil.error("PA", "adapter unlock by: " + device);
        } finally {
            lockLock.unlock();
        }
    }

    @Override
    public long getTimestamp() {
        return this.poolKey;
    }

    void push(Packet packet) {
        addFrame(packet);
    }
}
