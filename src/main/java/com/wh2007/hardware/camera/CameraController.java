/*
 * Connects camera hardware to one external CameraTransport. findIndexByKey stores the transport,
 * initializes the UsbCameraMonitor with this object as its event listener, gives the session this
 * object as callback and starts the FrameDispatcher on TaskRunner. Frames arriving through
 * sendBuffer go into a single pending slot that the dispatcher thread hands to the transport, or
 * returns to ByteCache when no transport is set. Status events are packed into 10- or 12-byte
 * messages with codes 47004, 47006 and 47007. Three locks each guard one field; start() clears the
 * transport, releases the session and monitor and stops the dispatcher, after which most calls
 * return -5536.
 */
package com.wh2007.hardware.camera;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.executor.TaskRunner;
import com.wh2007.hardware.device.CameraTransport;
import com.wh2007.hardware.device.ChannelTable;
import com.wh2007.hardware.device.DeviceController;
import com.wh2007.hardware.device.EventListener;
import com.wh2007.hardware.device.StreamWriter;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.ThreadUtil;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera 控制器
 */
public class CameraController implements DeviceController, StreamWriter, EventListener {

    /**
     * Guarded by usbLock; set to null by start().
     */
    private UsbCameraMonitor usbMonitor = new UsbCameraMonitor();
    /**
     * Guarded by sessionLock; set to null by start().
     */
    private CameraManager2 session = new CameraManager2();
    private FrameDispatcher dispatcher = new FrameDispatcher();
    /**
     * Read through isInitialized(), checked by CameraConfig.validate and passed to the monitor's
     * initialize to choose Camera2 over the legacy camera list.
     */
    private static boolean initialized = false;

    /**
     * Guarded by listenerLock; at most one transport is set at a time.
     */
    private CameraTransport cameraListener = null;

    private ReentrantLock usbLock = new ReentrantLock();
    private ReentrantLock listenerLock = new ReentrantLock();
    private ReentrantLock sessionLock = new ReentrantLock();

    public static synchronized boolean isInitialized() {
        return initialized;
    }


    /**
     * 相机帧数据
     */
    private static class FrameData {
        /**
         * True while the slot holds a frame not yet delivered or recycled; fill sets it and the
         * dispatcher clears it.
         */
        boolean ready = false;
        byte[] data;
        int cameraId;
        int cameraType;
        int length;
        int fps;
        boolean keyFrame;
        int width;
        int height;

        /**
         * Stores the caller's array itself, not a copy, so the slot owns that buffer until it is
         * delivered or returned to the pool.
         */
        void fill(int aCameraId, int aCameraType, int aLength, int aFps, int aWidth, int aHeight, boolean aKeyFrame, byte[] aData) {
            this.cameraId = aCameraId;
            this.cameraType = aCameraType;
            this.length = aLength;
            this.fps = aFps;
            this.keyFrame = aKeyFrame;
            this.width = aWidth;
            this.height = aHeight;
            this.data = aData;
            this.ready = true;
        }
    }

    /**
     * 帧分发器
     */
    private class FrameDispatcher implements Runnable {

        /**
         * Guards pending between the producer thread calling enqueue and the dispatcher thread
         * running run.
         */
        private ReentrantLock pendingLock = new ReentrantLock();
        /**
         * Volatile so that stop() called from another thread ends the loop at its next check.
         */
        private volatile boolean running = true;
        /**
         * One slot only: a newer frame replaces an undelivered older one instead of queueing
         * behind it.
         */
        private FrameData pending = null;

        boolean isRunning() {
            return this.running;
        }

        void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            // Polls the slot, sleeping 5 ms whenever nothing was delivered and looping again at
            // once after a delivery.
            while (isRunning()) {
                boolean sleep = true;
                // Read before pendingLock is taken, so listenerLock is never held inside
                // pendingLock.
                CameraTransport transport = getCameraListener();
                pendingLock.lock();
                try {
                    if (null != pending && pending.ready) {
                        if (null == transport) {
                            // 无外部监听时把缓冲归还缓冲池
                            String poolKey = "pool_key_camera_data_" + pending.cameraId + pending.cameraType;
                            ByteCache.getInstance().putBytes(poolKey, pending.data);
                            pending.data = null;
                            pending.ready = false;
                        } else {
                            // Runs while pendingLock is held, so enqueue blocks until the
                            // transport returns; afterwards the slot drops its reference and the
                            // buffer belongs to the transport.
                            transport.onCameraData(
                                    pending.cameraId,
                                    pending.cameraType,
                                    pending.data,
                                    pending.length,
                                    pending.width,
                                    pending.height,
                                    pending.keyFrame,
                                    pending.fps
                            );
                            pending.data = null;
                            pending.ready = false;
                            // A frame was delivered, so the loop checks for the next one without
                            // sleeping.
                            sleep = false;
                        }
                    }
                } finally {
                    pendingLock.unlock();
                }

                if (sleep) {
                    ThreadUtil.sleep(5L);
                }
            }
        }

        /**
         * Drops the frame when the dispatcher has stopped or when frameLength differs from the
         * array length; a 100-byte array sent with length 90 is ignored and not returned to the
         * pool.
         */
        void enqueue(int cameraId, int cameraType, byte[] frameData, int frameLength, int width, int height, boolean keyFrame, int fps) {
            if (!isRunning()) {
                return;
            }

            if (frameData.length != frameLength) {
                return;
            }

            pendingLock.lock();
            try {
                if (null == pending) {
                    pending = new FrameData();
                }

                // If two frames arrive before the dispatcher wakes, the first buffer goes back to
                // its pool under the old frame's key and only the second is delivered.
                if (pending.ready) {
                    // 未发送的旧帧归还缓冲池
                    String poolKey = "pool_key_camera_data_" + pending.cameraId + pending.cameraType;
                    ByteCache.getInstance().putBytes(poolKey, pending.data);
                }
                pending.fill(cameraId, cameraType, frameLength, fps, width, height, keyFrame, frameData);
            } finally {
                pendingLock.unlock();
            }
        }
    }


    /**
     * 监听事件相关
     */

    private CameraTransport getCameraListener() {
        // The lock makes a transport set on one thread visible to the dispatcher and notification
        // threads.
        listenerLock.lock();
        try {
            return cameraListener;
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * *****************************************************************************************
     * 以下是控制器实现
     * *****************************************************************************************
     */

    @Override
    public ArrayList<CameraConfig> getRecords() {
        // Returns the monitor's copies of its camera records, or an empty list once start() has
        // released the monitor.
        usbLock.lock();//申请互斥锁
        try {
            return usbMonitor != null ? usbMonitor.getCameras() : new ArrayList<>();//获取当前初始化的USB或者本地摄像头对象
        } finally {
            usbLock.unlock();
        }
    }

    /**
     * 获取通道列表，返回时仍持有锁，需调用 stop() 释放
     */
    @Override
    public ChannelTable getTable() {
        // After start() this returns null, still with the lock held.
        sessionLock.lock();
        return session;
    }

    @Override
    public int openCamera(CameraConfig config) {
        // The lock is taken by hand and released separately on each branch, so sendCommand always
        // runs without sessionLock; only the local-camera path calls into the session while
        // holding it.
        sessionLock.lock();
        if (null == session) {
            sessionLock.unlock();
            // The session is gone after start(), so -5536 is both sent to the transport and
            // returned.
            sendCommand(-5536, config.getCameraId(), config.getCameraType());
            return -5536;
        }

        int cameraType = config.getCameraType();
        // Type 0 goes to the session, type 1 to the USB monitor, and any other type is rejected;
        // type 2 returns -4434.
        if (cameraType != 0) {
            if (cameraType != 1) {//不支持的相机类型
                sessionLock.unlock();
                sendCommand(-4434, config.getCameraId(), config.getCameraType());
                return -4434;
            }
            // Released before usbLock is taken, so this path never holds both locks.
            sessionLock.unlock();
            if (AppContext.isUsbDisabled()) {//USB 不可用
                sendCommand(-4434, config.getCameraId(), config.getCameraType());
                return -4434;
            }

            usbLock.lock();
            try {
                if (null != usbMonitor) {
                    // The monitor returns its own code and reports its own failures through
                    // notifyUpdated.
                    return usbMonitor.openCamera(config);
                }
            } finally {
                usbLock.unlock();
            }
            // Reached only when the monitor was already released by start().
            sendCommand(-5536, config.getCameraId(), config.getCameraType());
            return -5536;
        }

        //本地相机交给会话处理
        int result = session.postCameraInfo(config);
        sessionLock.unlock();
        return result;
    }


    @Override
    public void writeValue(int result, int cameraId, int cameraType) {
        CameraTransport transport = getCameraListener();//获取外部监听的对象
        if (null == transport) {
            return ;
        }

        //写入命令参数
        byte[] buffer = new byte[12];
        ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
        writer.writeInt(result);
        writer.writeInt(cameraId);
        writer.writeInt(cameraType);

        //封装标准命令
        transport.sendMessage(47004, buffer, writer.getPosition());
    }


    @Override
    public void sendCommand(int result, int cameraId, int cameraType) {
        CameraTransport transport = getCameraListener();
        if (null == transport) {
            return ;
        }

        byte[] buffer = new byte[12];
        ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
        writer.writeInt(result);
        writer.writeInt(cameraId);
        writer.writeInt(cameraType);

        //发送数据到外部监听
        transport.sendMessage(47004, buffer, writer.getPosition());
    }

    @Override
    public void sendBuffer(int cameraId, int cameraType, byte[] frameData, int frameLength, int width, int height, boolean keyFrame, int fps) {
        // Frames go through the dispatcher's single slot; see enqueue for when a frame is dropped.
        dispatcher.enqueue(cameraId, cameraType, frameData, frameLength, width, height, keyFrame, fps);
    }

    /**
     * *****************************************************************************************
     * 以下是 Notify 实现
     * *****************************************************************************************
     */

    @Override
    public void notifyError(short result, CameraConfig args) {
        // UsbCameraMonitor.onConnect calls this with code 0 and the pending config, which by then
        // holds the USB device and control block; the session receives that config. The result
        // argument is not used.
        sessionLock.lock();//申请互斥锁
        try {
            if (null != session) {//有相机会话
                session.postCameraInfo(args);//交给会话处理
                return;
            }
        } finally {
            sessionLock.unlock();//解除互斥锁
        }

        // Sent after the lock is released, only when the session is gone.
        sendCommand(-5536, args.getCameraId(), args.getCameraType());//会话不存在，发送错误信息
    }

    @Override
    public void notifyAdded(short result, CameraConfig args) {
        CameraTransport transport = getCameraListener();//获取外部传输层
        if (null == transport) {//没有外部传输层
            return;
        }

        //封装添加命令
        byte[] bytes = new byte[10];//发送数据包10个字节
        ByteWriter writer = new ByteWriter(bytes, bytes.length, false);
        writer.writeShort(result);//写入结果码
        writer.writeInt(args.getCameraId());//写入相机编号
        writer.writeInt(args.getCameraType());//写入相机类型
        // Message 47006 announces an added camera; notifyRemoved uses 47007 with the same layout.
        transport.sendMessage(47006, bytes, writer.getPosition());//发送给外部监听处理
    }

    @Override
    public void notifyRemoved(short result, CameraConfig args) {
        CameraTransport transport = getCameraListener();
        if (null == transport) {
            return;
        }

        byte[] bytes = new byte[10];
        ByteWriter writer = new ByteWriter(bytes, bytes.length, false);
        writer.writeShort(result);
        writer.writeInt(args.getCameraId());
        writer.writeInt(args.getCameraType());
        transport.sendMessage(47007, bytes, writer.getPosition());
    }

    @Override
    public void notifyUpdated(short result, CameraConfig args) {
        // The short code widens to an int and goes out as a 12-byte 47004 message.
        sendCommand(result, args.getCameraId(), args.getCameraType());
    }

    @Override
    public void start() {
        listenerLock.lock();
        try {
            cameraListener = null;
        } finally {
            listenerLock.unlock();
        }

        sessionLock.lock();
        try {
            if (null != session) {
                session.release();
                session = null;
            }
        } finally {
            sessionLock.unlock();
        }

        usbLock.lock();
        try {
            if (null != usbMonitor) {
                usbMonitor.release();
                usbMonitor = null;
            }
        } finally {
            usbLock.unlock();
        }

        // The dispatcher loop exits at its next check, and later enqueue calls drop their frames.
        dispatcher.stop();
    }

    /**
     * 与 getTable() 成对使用，释放其持有的锁
     */
    @Override
    public void stop() {
        // ReentrantLock.unlock throws IllegalMonitorStateException unless the calling thread holds
        // the lock, so call this only on the thread that called getTable().
        sessionLock.unlock();
    }

    /**
     * 设置外部监听并初始化相机
     * @param transport 外部监听
     * @return 状态码
     */
    @Override
    public int findIndexByKey(CameraTransport transport) {
        // Only one transport is accepted: a second call returns -5486 until start() clears the
        // first.
        if (null == transport) {//没有传递外部监听
            return -5536;
        }

        listenerLock.lock();//先申请互斥锁检查是否已经设置了外部监听
        try {
            if (null != cameraListener) {//已经设置了
                return -5486;
            } else {//当前模块没有外部设置的监听
                cameraListener = transport;//设置外部监听
            }
        } finally {
            listenerLock.unlock();//释放之前申请的互斥锁
        }

        int result;
        usbLock.lock();//申请USB摄像头互斥锁
        try {
            // The transport is withdrawn when the monitor is already released; here listenerLock
            // is taken inside usbLock.
            if (null == usbMonitor) {//控制器已释放，撤销外部监听
                listenerLock.lock();
                try {
                    cameraListener = null;
                } finally {
                    listenerLock.unlock();
                }
                return -5536;
            }
            // initialized picks the loader: true lists cameras through Camera2, false through the
            // legacy Camera API.
            result = usbMonitor.initialize(this, initialized);//初始化摄像头
        } finally {
            usbLock.unlock();//释放USB摄像头互斥锁
        }

        // Taken before the branch and released separately in each branch.
        sessionLock.lock();//申请通道列表互斥锁
        if (result == 0) {//初始化成功
            try {
                // The session callback is set only when initialization returned 0.
                result = null != session ? session.setCallback(this) : -5536;//设置会话处理者
            } finally {
                sessionLock.unlock();//释放通道列表互斥锁
            }
        } else {//初始化没有成功
            sessionLock.unlock();//直接释放通道列表互斥锁
        }

        // Reached only when the transport was stored and the monitor existed, so the dispatcher
        // starts even when initialization failed; after start() its running flag stays false and
        // the submitted loop ends at once.
        TaskRunner.execute(dispatcher);
        return result;
    }

}
