/*
 * Controls built-in and USB cameras by sending control requests as messages to one handler thread,
 * where CameraCore opens, reconfigures and closes CameraStream devices. setCallback has to run
 * first: it stores the StreamWriter and runs CameraCore on TaskRunner, which creates the
 * CameraHandler, and until then the post methods return -4424. Streams send frames to encodeFrame,
 * which checks each frame, converts it to rotated I420 in pooled buffers and may mirror it. It may
 * also pass a copy on for bitmap snapshots, then hands the frame to the StreamWriter or to a
 * per-channel FrameQueue. A start succeeds on the fifth frame from the starting camera or fails
 * through a five-second timeout message, and release queues a message that closes everything and
 * quits a looper the handler owns.
 */
package com.wh2007.hardware.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.wh2007.base.executor.TaskRunner;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.thread.ui.UiThread;
import com.wh2007.base.log.Logger;
import com.wh2007.hardware.device.BitmapListener;
import com.wh2007.hardware.device.CameraStream;
import com.wh2007.hardware.device.ChannelTable;
import com.wh2007.hardware.device.FrameWriter;
import com.wh2007.hardware.device.StreamWriter;
import com.wh2007.include.BaseRecord;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.stream.ImageConvert;
import com.wh2007.open.AppContext;
import com.wh2007.open.display.DisplayHelper;
import com.wh2007.open.util.LogUtil;
import com.wh2007.hardware.device.CameraLifecycle;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager to control camera and usb camera.
 */
public class CameraManager2 extends BaseRecord implements ChannelTable, CameraLifecycle {

    /**
     * Holds all device and per-channel state, and is also the Runnable that creates the handler
     * and the FrameWriter that each opened stream calls back into.
     */
    private final CameraCore core;
    /**
     * Null until CameraCore.run sets it and again after release; read and written only under
     * handlerLock.
     */
    private CameraHandler handler;
    /**
     * Set by setCallback; while it is non-null a second setCallback returns -5486, and release
     * clears it.
     */
    private StreamWriter callback;

    /**
     * Each lock is held only for a single read or write of its field, never while a message or
     * callback runs.
     */
    private ReentrantLock handlerLock, callbackLock;

    public CameraManager2() {
        // The flag decides, in startCamera, whether a type-0 camera gets a Camera2Stream, limited
        // to one at a time, or a CameraVideoStream.
        core = new CameraCore(CameraController.isInitialized());
        handler = null;
        callback = null;
        handlerLock = new ReentrantLock();
        callbackLock = new ReentrantLock();
    }

    @Override
    public ArrayList<CameraConfig> getItems() {
        // Built under deviceLock as a new list, one config per listed device.
        return core.getCameraList();
    }

    @Override
    public int getCount(int cameraId, int cameraType) {
        // Returns the open device's fps, or -1 when no device matches the id and type.
        return core.getDeviceStatus(cameraId, cameraType);
    }

    @Override
    public ArrayList<Integer> getIndexList(int cameraId, int cameraType) {
        // Returns an empty list when the camera is not open.
        return core.getSupportedSizes(cameraId, cameraType);
    }

    @Override
    public int getLevel(int cameraId, int cameraType) {
        // Closing is asynchronous: message 103 is queued and 0 only means it was sent; -4424 means
        // no handler exists yet or release already ran.
        CameraHandler handler = getHandler();

        if (null == handler) {
            return -4424;
        }

        Bundle data = new Bundle();
        data.putInt("camera_id", cameraId);
        data.putInt("camera_type", cameraType);

        Message message = handler.obtainMessage();
        message.what = 103;
        message.setData(data);

        handler.sendMessage(message);

        return 0;
    }

    @Override
    public int getLevelAt(int cameraId, int cameraType, int mode) {
        // Only the size id is given; fps and rotation are passed as -1 to the device's
        // reconfigure.
        return postPreviewConfig(cameraId, cameraType, mode, -1, -1);
    }

    @Override
    public int getStatus(int cameraId, int cameraType, int fps) {
        // Only the fps is given; size id and rotation are passed as -1.
        return postPreviewConfig(cameraId, cameraType, -1, fps, -1);
    }

    @Override
    public int getCountAt(int cameraId, int cameraType, int angle) {
        // Runs on the caller's thread, not the handler thread, and returns -4425 when the camera
        // is not open.
        return core.setRotation(cameraId, cameraType, angle);
    }

    /**
     * The writer is cleared first so no more status or frames reach it, then message 101 is queued
     * and the handler dropped so later posts return -4424. Messages queued before 101 still run
     * first, since the handler works in order.
     */
    void release() {
        callbackLock.lock();
        try {
            callback = null;
        } finally {
            callbackLock.unlock();
        }

        handlerLock.lock();
        try {
            if (null != handler) {
                handler.requestRelease();
                handler = null;
            }
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * Called only from CameraCore.run, which makes the handler visible to every poster.
     */
    private void setHandler(CameraHandler h) {
        handlerLock.lock();
        try {
            handler = h;
        } finally {
            handlerLock.unlock();
        }
    }

    private CameraHandler getHandler() {
        handlerLock.lock();
        try {
            return handler;
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * Null gives -5536 and an already set writer gives -5486. On success core runs on TaskRunner,
     * and the handler exists only once run finishes, so a post made right after this returns may
     * still get -4424.
     */
    int setCallback(StreamWriter c) {
        if (null == c) {
            return -5536;
        }

        callbackLock.lock();
        try {
            if (null != callback) {
                return -5486;
            }

            callback = c;
        } finally {
            callbackLock.unlock();
        }

        TaskRunner.execute(core);

        return 0;
    }

    /**
     * Auto-start sends 102, which starts with currentIsReal true; otherwise 110 starts with false
     * and also registers a FrameQueue for the channel. The result comes later through
     * notifyStatus; 0 only means queued.
     */
    public int postCameraInfo(CameraConfig info) {
        CameraHandler handler = getHandler();

        if (null == handler) {
            return -4424;
        }

        Message message = handler.obtainMessage();
        message.what = info.isAutoStart() ? 102 : 110;
        message.obj = info;

        handler.sendMessage(message);

        return 0;
    }

    /**
     * The size id and the fps go to configurePreview. A return of 0 means only that the message
     * was queued.
     */
    public int postPreviewConfig(int cameraId, int cameraType, int sizeId, int fps, int rotateType) {
        CameraHandler handler = getHandler();
        if (null == handler) {
            return -4424;
        }

        // These keys must match the ones read in handleMessage case 105; a Bundle returns 0 for a
        // missing key, so a mismatch would quietly pass 0.
        Bundle data = new Bundle();
        data.putInt("camera_id", cameraId);
        data.putInt("camera_type", cameraType);
        data.putInt("camera_size", sizeId);
        data.putInt("camera_fps", fps);
        data.putInt("camera_preview_rotate", rotateType);

        Message message = handler.obtainMessage();
        message.what = 105;
        message.setData(data);

        handler.sendMessage(message);

        return 0;
    }

    /**
     * Reports start and stop results through sendCommand; with no writer, as after release, the
     * result is dropped.
     */
    private void notifyStatus(int result, int cameraId, int cameraType) {
        StreamWriter writer = getCallback();
        if (null == writer) {
            return;
        }

        writer.sendCommand(result, cameraId, cameraType);
    }

    /**
     * Taken fresh on each use so a writer cleared by release is not called again.
     */
    private StreamWriter getCallback() {
        callbackLock.lock();
        try {
            return callback;
        } finally {
            callbackLock.unlock();
        }
    }

    /**
     * Static and holding the core only through a weak reference, so after message 101 clears that
     * reference, every later message is ignored.
     */
    private static class CameraHandler extends Handler {

        WeakReference<CameraCore> coreRef;
        /**
         * True only when run created a dedicated HandlerThread; only then does message 101 quit
         * the looper.
         */
        boolean ownsLooper;

        CameraHandler(CameraCore core, Looper looper) {
            super(looper);

            coreRef = new WeakReference<>(core);
        }

        void requestRelease() {
            sendEmptyMessage(101);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A message sent without data gets an empty Bundle here, so its getInt reads 0.
            Bundle data = msg.getData();

            CameraCore core = coreRef.get();

            // Once the reference is cleared by message 101 or the core is collected, messages do
            // nothing.
            if (null == core) {
                return;
            }

            switch (msg.what) {
                case 101:
                    // Release closes every device and clears any pending start. It removes all
                    // queued messages, including a pending 109 timeout, then clears the core so
                    // stray messages are ignored.
                    core.closeAll();
                    core.resetState();
                    removeCallbacksAndMessages(null);
                    coreRef.clear();
                    if (ownsLooper) {
                        getLooper().quit();
                    }
                    break;

                case 103:
                    int cameraId = data.getInt("camera_id");
                    int cameraType = data.getInt("camera_type");

                    // Closing the camera that is still starting cancels that start and its
                    // timeout, so no start status is reported for it; only one start can be
                    // pending, so removing every 109 is enough.
                    if (core.isStarting(cameraId, cameraType)) {
                        core.resetState();
                        removeMessages(109);
                    }

                    core.closeDevice(cameraId, cameraType);

                    break;

                case 104:
                    core.closeAll();
                    break;

                case 105:
                    // Reconfigures an open device; configurePreview refuses while that camera is
                    // still starting.
                    core.configurePreview(data.getInt("camera_id"), data.getInt("camera_type"), data.getInt("camera_size"), data.getInt("camera_fps"), data.getInt("camera_preview_rotate"));
                    break;

                case 106:
                    // The surface travels in msg.obj, while the ids are in the data Bundle.
                    core.setPreviewSurface(data.getInt("camera_id"), data.getInt("camera_type"), (WHSurfaceView) msg.obj);
                    break;

                case 107:
                    core.startPreview(data.getInt("camera_id"), data.getInt("camera_type"));
                    break;

                case 108:
                    core.stopPreview(data.getInt("camera_id"), data.getInt("camera_type"));
                    break;

                case 102:
                    // Start with currentIsReal true, sent by postCameraInfo for auto-start
                    // configs.
                    core.startCamera((CameraConfig) msg.obj, true);
                    break;

                case 109:
                    // The start timeout fires only if finishStop has not already removed it; -1
                    // makes finishStop close the device and report failure.
                    core.finishStop(-1, data.getInt("camera_id"), data.getInt("camera_type"));
                    break;

                case 110:
                    // Start with currentIsReal false, which also registers a FrameQueue for the
                    // channel.
                    core.startCamera((CameraConfig) msg.obj, false);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * State is split between the handler thread (messages) and callers' threads (setRotation,
     * getCameraList and the other public reads), so each shared collection has its own
     * ReentrantLock.
     */
    private class CameraCore implements Runnable, FrameWriter {

        boolean camera2Api;
        /**
         * running, currentCameraId and currentCameraType describe the single pending start;
         * frameCounter counts that camera's frames since markStarting.
         */
        boolean running = false;

        int currentCameraId = -1;
        int currentCameraType = -1;
        int frameCounter = 0;
        /**
         * Scratch output of updateRotation: index 0 is the total rotation, index 1 is 1 when the
         * rotation changed.
         */
        int[] rotationState = new int[2];

        /**
         * At most one FrameQueue per channel, because addListener reuses an existing match.
         */
        LinkedList<FrameQueue> listeners = new LinkedList<>();
        LinkedList<CameraStream> devices = new LinkedList<>();

        /**
         * Every map is keyed by UsbCameraMonitor.makeKey(id, type); the three frame maps share
         * frameLock, rotations use rotationLock and mirrors use mirrorLock.
         */
        Map<String, BitmapTask> frameTasks = new HashMap<>();
        Map<String, Long> frameIntervals = new HashMap<>();
        Map<String, Long> lastFrameTimes = new HashMap<>();
        Map<String, Integer> rotations = new HashMap<>();
        /**
         * Last total rotation per channel, touched only in updateRotation and clearState.
         */
        Map<String, Integer> lastRotations = new HashMap<>();
        Map<String, Boolean> mirrors = new HashMap<>();

        ReentrantLock listenerLock = new ReentrantLock();
        ReentrantLock deviceLock = new ReentrantLock();
        ReentrantLock rotationLock = new ReentrantLock();
        ReentrantLock frameLock = new ReentrantLock();
        ReentrantLock mirrorLock = new ReentrantLock();

        CameraCore(boolean onApi) {
            camera2Api = onApi;
        }

        /**
         * For non-negative inputs the result stays in 0..359, e.g. 270 + 180 = 450 gives 90.
         */
        private int addRotation(int current, int delta) {
            return (current + delta) % 360;
        }

        /**
         * Only one start may be pending at a time. Every rejection reports
         * its own code: -4430 busy, -4424 no handler, -4429 already open, -4428 second USB or
         * camera2 device, -4427 USB restricted or unknown type.
         */
        void startCamera(CameraConfig info, boolean currentIsReal) {
            // Checked first, so a second start while one is pending reports -4430 and leaves the
            // first untouched.
            if (isRunning()) {
                LogUtil.error("CameraCore", "there is another camera starting now!");
                notifyStatus(-4430, info.getCameraId(), info.getCameraType());
                return;
            }

            // No handler means release already ran; finishStop also closes any device listed under
            // these ids.
            if (null == getHandler()) {
                LogUtil.error("CameraCore", "camera task is already stopped!");
                finishStop(-4424, info.getCameraId(), info.getCameraType());
                return;
            }

            // Marked before opening so frames and results that arrive during startStream count
            // toward this start.
            markStarting(info.getCameraId(), info.getCameraType());

            deviceLock.lock();
            try {
                // With preview enabled, selectDevice first closes and removes every other open
                // device and keeps only a match; without preview findDevice only looks. Either way
                // a match means the camera is already open, and the pending start is cleared with
                // -4429.
                if ((info.isPreviewEnabled() ? selectDevice(info.getCameraId(), info.getCameraType()) : findDevice(info.getCameraId(), info.getCameraType())) != null) {
                    LogUtil.error("CameraCore", "camera with id: " + info.getCameraId() + " & type: " + info.getCameraType() + " already started!");
                    resetState();
                    notifyStatus(-4429, info.getCameraId(), info.getCameraType());
                    return;
                }

                CameraStream stream;

                switch (info.getCameraType()) {
                    case 1:
                        // From here on failures go through finishStop, which clears the pending
                        // start and reports the code; countDevices runs under the deviceLock held
                        // here.
                        if (countDevices(1) > 0) {
                            LogUtil.error("CameraCore", "can not run double usb camera!");
                            finishStop(-4428, info.getCameraId(), info.getCameraType());
                            return;
                        }

                        if (AppContext.isUsbRestricted()) {
                            finishStop(-4427, info.getCameraId(), info.getCameraType());
                            return;
                        }

                        stream = new UvcVideoStream(getHandler());
                        break;

                    case 0:
                        // Only the camera2 path limits built-in devices to one; the older API
                        // allows several.
                        if (camera2Api) {
                            if (countDevices(0) > 0) {
                                LogUtil.error("CameraCore", "can not run double camera2!");
                                finishStop(-4428, info.getCameraId(), info.getCameraType());
                                return;
                            }
                            stream = new Camera2Stream(getHandler());
                        } else {
                            stream = new CameraVideoStream(getHandler());
                        }
                        break;

                    default:
                        finishStop(-4427, info.getCameraId(), info.getCameraType());
                        return;
                }

                // Listed before startStream so findDevice sees it while frames arrive, and given
                // this core as callback so its frames and results reach encodeFrame and
                // onCameraResult.
                devices.add(stream);
                stream.setPreviewCallback(this);

                stream.startStream(info.getResolution(), info.getFps(), info.getPageRotation(), info.getSurfaceView(), info.getCameraId(), info.getCameraType(), info.getUsbControlBlock(), currentIsReal);

            } finally {
                deviceLock.unlock();
            }

            // Both calls return -4425 without storing anything if the device is no longer listed;
            // the return values are ignored here.
            setRotation(info.getCameraId(), info.getCameraType(), info.getDataAngle());
            setMirror(info.getCameraId(), info.getCameraType(), info.isMirror());

            // Only the currentIsReal false path creates the FrameQueue that offerFrame later
            // fills.
            if (!currentIsReal) {
                addListener(info.getCameraId(), info.getCameraType());
            }
        }

        /**
         * Closes all opened devices.
         */
        void closeAll() {
            // selectDevice closes, detaches and removes each listed device that does not match
            // -1/-1 and clears that channel's stored state.
            deviceLock.lock();
            try {
                selectDevice(-1, -1);
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * Only the pending-start fields are reset; devices stay open and a queued 109 timeout
         * stays queued. frameCounter becomes -1 and markStarting sets it to 0.
         */
        void resetState() {
            running = false;
            currentCameraId = -1;
            currentCameraType = -1;
            frameCounter = -1;
        }

        /**
         * Counts only frames of the pending camera; after markStarting sets 0, frames one to four
         * return and the fifth reports success 0 through finishStop.
         */
        void countStableFrame(int cameraId, int cameraType) {
            if (!isRunning()) {
                return;
            }

            if (cameraId != currentCameraId) {
                return;
            }

            if (cameraType != currentCameraType) {
                return;
            }

            frameCounter++;
            if (frameCounter < 5) {
                return;
            }

            finishStop(0, cameraId, cameraType);
        }

        /**
         * Ends the pending start: state is cleared, a failing result also closes the device, every
         * queued 109 timeout is removed and the result is reported.
         */
        void finishStop(int result, int cameraId, int cameraType) {
            resetState();

            if (result != 0) {
                closeDevice(cameraId, cameraType);
            }

            Handler handler = getHandler();

            if (null != handler) {
                handler.removeMessages(109);
            }

            notifyStatus(result, cameraId, cameraType);
        }

        /**
         * While this camera is starting the request is dropped, not retried.
         */
        void setPreviewSurface(int cameraId, int cameraType, WHSurfaceView surface) {
            if (isStarting(cameraId, cameraType)) {
                LogUtil.error("CameraCore", "this camera is starting now!");
                return;
            }

            deviceLock.lock();
            try {
                CameraStream device = findDevice(cameraId, cameraType);
                if (null == device) {
                    LogUtil.error("CameraCore", "camera with id: " + cameraId + " type: " + cameraType + " unopened");
                    return;
                }

                device.switchSurface(surface);
            } finally {
                deviceLock.unlock();
            }

        }

        /**
         * Reuses an existing queue for the channel, so repeated calls leave a single FrameQueue.
         */
        void addListener(int cameraId, int cameraType) {
            listenerLock.lock();
            try {
                FrameQueue listener = null;

                Iterator<FrameQueue> iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    FrameQueue next = iterator.next();

                    if (next.matches(cameraId, cameraType)) {
                        listener = next;
                        break;
                    }
                }

                if (null == listener) {
                    listener = new FrameQueue(cameraId, cameraType);
                    listeners.add(listener);
                }
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Returns the first queue for the channel, or null, in which case offerFrame hands the
         * buffer back to the pool.
         */
        FrameQueue findListener(int cameraId, int cameraType) {
            listenerLock.lock();
            try {
                Iterator<FrameQueue> iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    FrameQueue next = iterator.next();
                    if (next.matches(cameraId, cameraType)) {
                        return next;
                    }
                }

                return null;
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Begins the single pending start that countStableFrame, onCameraResult and the 109
         * timeout later end.
         */
        void markStarting(int cameraId, int cameraType) {
            running = true;
            currentCameraId = cameraId;
            currentCameraType = cameraType;
            frameCounter = 0;
        }

        /**
         * The stored value is an extra angle added to every frame's rotation in updateRotation;
         * clearState drops it when the camera closes. Returns -4425 when the camera is not open.
         */
        int setRotation(int cameraId, int cameraType, int rotation) {
            deviceLock.lock();
            try {
                if (null == findDevice(cameraId, cameraType)) {
                    return -4425;
                }
            } finally {
                deviceLock.unlock();
            }

            String channel = UsbCameraMonitor.makeKey(cameraId, cameraType);

            rotationLock.lock();
            try {
                rotations.put(channel, rotation);
            } finally {
                rotationLock.unlock();
            }

            return 0;
        }

        /**
         * False when no mirror flag is stored for the channel.
         */
        private boolean isMirrored(int cameraId, int cameraType) {
            String channel = UsbCameraMonitor.makeKey(cameraId, cameraType);

            Boolean mirror;

            mirrorLock.lock();
            try {
                mirror = mirrors.get(channel);
            } finally {
                mirrorLock.unlock();
            }

            return mirror == null ? false : mirror;
        }

        /**
         * 0 when no rotation is stored, so unset channels add nothing.
         */
        int getRotation(int cameraId, int cameraType) {
            String channel = UsbCameraMonitor.makeKey(cameraId, cameraType);

            Integer rotation;

            rotationLock.lock();
            try {
                rotation = rotations.get(channel);
            } finally {
                rotationLock.unlock();
            }

            return rotation == null ? 0 : rotation;
        }

        /**
         * Refused while this camera is still starting, and logged and dropped when no device
         * matches.
         */
        void configurePreview(int cameraId, int cameraType, int videoSize, int fps, int pageRotation) {
            if (isStarting(cameraId, cameraType)) {
                LogUtil.error("CameraCore", "this camera is starting now!");
                return;
            }

            deviceLock.lock();
            try {
                CameraStream device = findDevice(cameraId, cameraType);
                if (null == device) {
                    LogUtil.error("CameraCore", "camera with id: " + cameraId + " type: " + cameraType + " unopened");
                    return;
                }

                device.reconfigure(videoSize, fps, pageRotation);
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * True only for the exact id and type of the pending start.
         */
        boolean isStarting(int id, int type) {
            return isRunning() && currentCameraId == id && currentCameraType == type;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Logged and dropped when the camera is not open.
         */
        void stopPreview(int id, int type) {
            deviceLock.lock();
            try {
                CameraStream device = findDevice(id, type);
                if (null == device) {
                    LogUtil.error("CameraCore", "camera with id: " + id + " type: " + type + " unopened");
                    return;
                }

                device.stopPreview();
            } finally {
                deviceLock.unlock();
            }

        }

        /**
         * Logged and dropped when the camera is not open.
         */
        void startPreview(int id, int type) {
            deviceLock.lock();
            try {
                CameraStream device = findDevice(id, type);
                if (null == device) {
                    LogUtil.error("CameraCore", "camera with id: " + id + " type: " + type + " unopened");
                    return;
                }

                device.startPreview();
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * The caller must hold deviceLock; startCamera calls it inside its locked block.
         */
        int countDevices(int type) {
            int count = 0;

            Iterator<CameraStream> iterator = devices.iterator();
            while (iterator.hasNext()) {
                CameraStream next = iterator.next();
                if (next.getCameraType() == type) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Returns the device's fps, or -1 when no device matches.
         */
        int getDeviceStatus(int cameraId, int cameraType) {
            deviceLock.lock();
            try {
                CameraStream stream = findDevice(cameraId, cameraType);

                if (stream == null) {
                    return -1;
                }

                return stream.getFps();
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * Leaves the total angle in rotationState[0] and a changed flag in rotationState[1];
         * encodeFrame reads both right after. Capture mode is the facing (0 front, 1 back). With
         * capture mode 1, producer 90 and display 270, the angle is (90-270+360)%360 = 180. A
         * stored rotation of 90 then gives 270.
         */
        private void updateRotation(int cameraId, int cameraType, int captureMode, int producerAngle) {
            // Both slots are cleared first because encodeFrame reads them after every call.
            rotationState[0] = 0;
            rotationState[1] = 0;

            int displayRotation, lastRotation;

            String channel = UsbCameraMonitor.makeKey(cameraId, cameraType);

            displayRotation = DisplayHelper.getDisplayRotation();

            // The stored extra angle is the starting value that the facing-based angle is added
            // to.
            rotationState[0] = getRotation(cameraId, cameraType);

            Integer value = lastRotations.get(channel);
            // The first frame of a channel has no stored value, so it is always flagged as
            // changed.
            if (value == null) {
                rotationState[1] = 1;
                lastRotation = displayRotation;
            } else {
                lastRotation = value;
            }

            if (captureMode == 1) {
                int angle = (producerAngle - displayRotation + 360) % 360;
                rotationState[0] = addRotation(rotationState[0], angle);
            } else if (captureMode == 0) {
                // Facing 0: with display 90 and producer 270, (90 + 270) % 360 gives 0.
                int angle = (displayRotation + producerAngle) % 360;
                rotationState[0] = addRotation(rotationState[0], angle);
            } else {
                // Other modes add nothing, so only the stored angle applies.
                rotationState[0] = addRotation(rotationState[0], 0);
            }

            if (lastRotation != rotationState[0]) {
                rotationState[1] = 1;
            }

            // Stored only on change, so the next frame compares against the latest total.
            if (rotationState[1] == 1) {
                lastRotations.put(channel, rotationState[0]);
            }
        }

        /**
         * During a pending start any result ends it through finishStop, where a non-zero result
         * closes the device; otherwise the result goes straight to writeValue.
         */
        @Override
        public void onCameraResult(int result, int cameraId, int cameraType) {
            if (isRunning()) {
                finishStop(result, cameraId, cameraType);
            } else {
                StreamWriter writer = getCallback();
                if (writer == null) {
                    return;
                }

                writer.writeValue(result, cameraId, cameraType);
            }
        }

        /**
         * Fails the start with -1 unless it finishes within five seconds.
         */
        @Override
        public void scheduleStartTimeout(int cameraId, int cameraType) {
            // With no handler the start fails at once with -4424.
            Handler handler = getHandler();
            if (handler == null) {
                finishStop(-4424, cameraId, cameraType);
                return;
            }

            Bundle data = new Bundle();
            data.putInt("camera_id", cameraId);
            data.putInt("camera_type", cameraType);

            Message message = handler.obtainMessage();
            message.what = 109;
            message.setData(data);

            // If the start finishes first, finishStop removes this delayed 109.
            handler.sendMessageDelayed(message, 5000L);
        }

        /**
         * Returns an empty list when the camera is not open.
         */
        ArrayList<Integer> getSupportedSizes(int cameraId, int cameraType) {
            deviceLock.lock();
            try {
                CameraStream stream = findDevice(cameraId, cameraType);

                if (stream == null) {
                    return new ArrayList<>();
                }

                return stream.getSupportedSizeIds();
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * Built under deviceLock; null entries are skipped.
         */
        ArrayList<CameraConfig> getCameraList() {
            ArrayList<CameraConfig> list = new ArrayList<>();
            deviceLock.lock();
            try {
                Iterator<CameraStream> iterator = devices.iterator();
                while (iterator.hasNext()) {
                    CameraStream next = iterator.next();
                    if (null == next) {
                        continue;
                    }

                    list.add(toCameraInfo(next));
                }
            } finally {
                deviceLock.unlock();
            }
            return list;
        }

        /**
         * Combines live device values with the stored data angle and mirror flag for the channel.
         */
        CameraConfig toCameraInfo(CameraStream device) {
            if (null == device) {
                return null;
            }

            CameraConfig.CameraConfigBuilder infoBuilder = new CameraConfig.CameraConfigBuilder();

            infoBuilder.setCameraId(device.getCameraId());
            infoBuilder.setCameraType(device.getCameraType());
            infoBuilder.setFacing(device.getFacing());
            infoBuilder.setFps(device.getFps());
            infoBuilder.setResolution(device.getVideoSizeId());
            infoBuilder.setPageRotation(device.getRotation());
            infoBuilder.setDataAngle(getRotation(device.getCameraId(), device.getCameraType()));
            infoBuilder.setMirror(isMirrored(device.getCameraId(), device.getCameraType()));

            return infoBuilder.getConfig();
        }

        /**
         * The caller must hold deviceLock. Null entries are removed. If several match, the last
         * one is returned. Each non-match is closed, detached from this core, removed and has its
         * channel state cleared.
         */
        CameraStream selectDevice(int cameraId, int cameraType) {
            Iterator<CameraStream> iterator = devices.iterator();

            CameraStream target = null;

            while (iterator.hasNext()) {
                CameraStream next = iterator.next();

                if (null == next) {
                    iterator.remove();
                    continue;
                }

                if (next.matchesConfig(cameraId, cameraType)) {
                    target = next;
                    continue;
                }

                next.close();
                next.setPreviewCallback(null);

                iterator.remove();

                clearState(next.getCameraId(), next.getCameraType());
            }

            return target;
        }

        /**
         * Closes and removes every matching device; clearState runs afterward even when nothing
         * matched.
         */
        void closeDevice(int cameraId, int cameraType) {
            deviceLock.lock();
            try {
                Iterator<CameraStream> iterator = devices.iterator();

                while (iterator.hasNext()) {
                    CameraStream next = iterator.next();

                    if (null == next) {
                        iterator.remove();
                        continue;
                    }

                    if (next.matchesConfig(cameraId, cameraType)) {
                        next.close();
                        next.setPreviewCallback(null);

                        iterator.remove();
                    }
                }
            } finally {
                deviceLock.unlock();
            }

            clearState(cameraId, cameraType);
        }

        /**
         * The caller must hold deviceLock; returns the first match.
         */
        CameraStream findDevice(int cameraId, int cameraType) {
            Iterator<CameraStream> iterator = devices.iterator();
            while (iterator.hasNext()) {
                CameraStream next = iterator.next();

                if (next.matchesConfig(cameraId, cameraType)) {
                    return next;
                }
            }

            return null;
        }

        /**
         * Drops every stored setting for the channel: frame task, interval, time, mirror,
         * rotation, last rotation and its FrameQueue.
         */
        void clearState(int cameraId, int cameraType) {
            String cameraKey = UsbCameraMonitor.makeKey(cameraId, cameraType);

            frameLock.lock();
            try {
                frameTasks.remove(cameraKey);
                frameIntervals.remove(cameraKey);
                lastFrameTimes.remove(cameraKey);
            } finally {
                frameLock.unlock();
            }

            mirrorLock.lock();
            try {
                mirrors.remove(cameraKey);
            } finally {
                mirrorLock.unlock();
            }

            rotationLock.lock();
            try {
                rotations.remove(cameraKey);
            } finally {
                rotationLock.unlock();
            }

            lastRotations.remove(cameraKey);

            // removeListeners takes listenerLock again; ReentrantLock allows the same thread to
            // hold it twice.
            listenerLock.lock();
            try {
                removeListeners(cameraId, cameraType);
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Also drops null entries while scanning.
         */
        void removeListeners(int cameraId, int cameraType) {
            listenerLock.lock();
            try {
                Iterator<FrameQueue> iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    FrameQueue next = iterator.next();
                    if (null == next) {
                        iterator.remove();
                        continue;
                    }

                    if (next.matches(cameraId, cameraType)) {
                        iterator.remove();
                    }
                }
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Returns -4425 when the camera is not open; the flag is read by isMirrored for each
         * frame.
         */
        int setMirror(int cameraId, int cameraType, boolean mirror) {
            deviceLock.lock();
            try {
                if (null == findDevice(cameraId, cameraType)) {
                    return -4425;
                }
            } finally {
                deviceLock.unlock();
            }

            String channel = UsbCameraMonitor.makeKey(cameraId, cameraType);

            mirrorLock.lock();
            try {
                mirrors.put(channel, mirror);
            } finally {
                mirrorLock.unlock();
            }

            return 0;
        }

        @Override
        public void run() {
            // Bind the handler to this thread's looper, if it has one.
            Looper looper = Looper.myLooper();
            // With no looper, the handler gets a looper thread of its own, quit on release. The
            // handler is only visible once setHandler runs, and posts before that return -4424.
            if (null == looper) {
                HandlerThread thread = new HandlerThread("CameraCore");
                thread.start();
                CameraHandler handler = new CameraHandler(this, thread.getLooper());
                handler.ownsLooper = true;
                setHandler(handler);
            } else {
                // With a looper already on the calling thread the handler shares it, and
                // ownsLooper stays false so release never quits it.
                setHandler(new CameraHandler(this, looper));
            }
        }

        /**
         * Stops snapshots for the channel; BitmapTask calls it when releaseAfterRender is set,
         * which makes it a one-shot.
         */
        void clearFrameTask(int cameraId, int cameraType) {
            String key = UsbCameraMonitor.makeKey(cameraId, cameraType);

            frameLock.lock();
            try {
                frameTasks.remove(key);
                frameIntervals.remove(key);
                lastFrameTimes.remove(key);
            } finally {
                frameLock.unlock();
            }
        }

        /**
         * Hands the source array back through returnBuffer; only type-0 devices that are
         * CameraVideoStream take it.
         */
        private void storeFrame(byte[] data, int cameraId, int type) {
            if (type != 0) {
                return;
            }

            deviceLock.lock();
            try {
                CameraStream stream = findDevice(cameraId, type);

                if (stream instanceof CameraVideoStream) {
                    ((CameraVideoStream) stream).returnBuffer(data);
                }
            } finally {
                deviceLock.unlock();
            }
        }

        @Override
        public void encodeFrame(int cameraId, int cameraType, int captureMode, int producerAngle, int formatType,
                                byte[] yuv, ByteBuffer y, ByteBuffer u, ByteBuffer v, int size,
                                int originalWidth, int originalHeight, int fps, boolean videoIsIFrame, boolean copyData) {

            // Counted before any checks, so even frames rejected below advance the pending start.
            countStableFrame(cameraId, cameraType);

            // Frames with no size, or with fps outside 10 to 30, are dropped after the source is
            // handed back.
            if (size <= 0 || originalWidth <= 0 || originalHeight <= 0 || fps > 30 || fps < 10) {
                storeFrame(yuv, cameraId, cameraType);
                return;
            }

            switch (formatType) {
                case 1:
                    if (yuv == null) {
                        return;
                    }

                    // For 640x480, (640 * 480 * 3) >> 1 is 460800; multiplication binds tighter
                    // than the shift.
                    if (size != originalWidth * originalHeight * 3 >> 1) {
                        storeFrame(yuv, cameraId, cameraType);
                        return;
                    }
                    break;

                case 2:
                    if (yuv == null) {
                        return;
                    }

                    if (size != originalWidth * originalHeight * 3 >> 1) {
                        storeFrame(yuv, cameraId, cameraType);
                        return;
                    }

                    break;

                case 0:
                    if (yuv == null) {
                        return;
                    }

                    // Two bytes per pixel: 640x480 needs 614400.
                    if (size != originalWidth * originalHeight << 1) {
                        return;
                    }
                    break;

                case 3:
                    if (yuv == null) {
                        return;
                    }

                    if (size != originalWidth * originalHeight * 3 >> 1) {
                        return;
                    }
                    break;

                // Plane formats need no size check; 5 needs the y and v buffers, 4 needs all
                // three.
                case 5:
                    if (y == null) {
                        return;
                    }

                    if (v == null) {
                        return;
                    }
                    break;

                case 4:
                    if (u == null) {
                        return;
                    }
                    if (y == null || v == null) {
                        return;
                    }
                    break;

                // Format 6 passes these checks, but the conversion switch has no case for it, so
                // its frames are logged and the output buffer goes back to the pool.
                case 6:
                    if (y == null) {
                        return;
                    }
                    if (size != originalWidth * originalHeight << 1) {
                        return;
                    }
                    break;

                default:
                    return;
            }

            updateRotation(cameraId, cameraType, captureMode, producerAngle);

            // For a 90 or 270 turn the sides swap, e.g. 640x480 becomes 480x640.
            int width = originalWidth;
            int height = originalHeight;

            if (rotationState[0] == 90 || rotationState[0] == 270) {
                width = height;
                height = originalWidth;
            }

            // A rotation change forces a key frame, as does a source I-frame.
            boolean key = rotationState[1] == 1 || videoIsIFrame;

            String yuvKey;
            // The same key is used for getBytes and putBytes below, so each buffer goes back to
            // the pool it came from.
            if (copyData) {
                yuvKey = "pool_key_camera_data_" + UsbCameraMonitor.makeKey(cameraId, cameraType);
            } else {
                yuvKey = "pool_key_data_draw_" + UsbCameraMonitor.encodeKey(cameraId, cameraType);
            }

            // I420 needs width * height * 3 / 2 bytes; swapping sides leaves the product the same.
            byte[] data = ByteCache.getInstance().getBytes(yuvKey, width * height * 3 / 2);
            switch (formatType) {
                case 1:
                    ImageConvert.NV21ToI420Rotate(yuv, data, width, height, rotationState[0]);
                    break;

                case 2:
                    ImageConvert.YV12ToI420Rotate(yuv, data, width, height, rotationState[0]);
                    break;

                case 0:
                    ImageConvert.RGB565ToI420Rotate(yuv, width, height, data, rotationState[0]);
                    break;

                case 3:
                    ImageConvert.I420Rotate(yuv, data, width, height, rotationState[0]);
                    break;

                case 5:
                    ImageConvert.NV21BufferToI420Rotate(y, v, data, width, height, rotationState[0]);
                    break;

                case 4:
                    ImageConvert.I420BufferCopyRotate(y, u, v, width, height, data, rotationState[0]);
                    break;

                default:
                    LogUtil.error("CameraCore", "Unknown data type, please check it out!");
                    Logger.logInfo("camera", "Unknown data type, this must be an unsupported device!");
                    if (data != null) {
                        ByteCache.getInstance().putBytes(yuvKey, data);
                    }
                    data = null;
                    break;
            }

            // Handed back only after conversion, since conversion reads yuv.
            storeFrame(yuv, cameraId, cameraType);

            if (data == null) {
                return;
            }

            byte[] pool;

            // The mirror is written into a second pooled buffer, and the unmirrored one goes back
            // at once.
            if (isMirrored(cameraId, cameraType)) {
                pool = ByteCache.getInstance().getBytes(yuvKey, width * height * 3 / 2);
                ImageConvert.I420Mirror(data, pool, width, height);

                ByteCache.getInstance().putBytes(yuvKey, data);

                if (pool == null) {
                    return;
                }
            } else {
                pool = data;
            }

            // submitFrame copies the data in setFrame, so pool can still be handed on afterward.
            submitFrame(cameraId, cameraType, width, height, pool);

            // With copyData the writer takes pool and it is not returned here, or it goes back to
            // the pool when no writer is set; otherwise it is queued as a Packet, or returned when
            // no queue exists.
            if (copyData) {
                StreamWriter writeCallback = getCallback();

                if (writeCallback != null) {
                    writeCallback.sendBuffer(cameraId, cameraType, pool, pool.length, width, height, key, fps);
                } else {
                    ByteCache.getInstance().putBytes(yuvKey, pool);
                }
            } else {
                boolean result = offerFrame(cameraId, cameraType, pool, width, height, pool.length, key);

                if (!result) {
                    ByteCache.getInstance().putBytes(yuvKey, pool);
                }
            }
        }

        /**
         * Throttles snapshots per channel: with an interval of 200 and the last frame at 1000, a
         * frame at 1150 is skipped and one at 1200 runs. The first frame always passes, since a
         * missing time counts as now.
         */
        void submitFrame(int cameraId, int cameraType, int width, int height, byte[] data) {
            String key = UsbCameraMonitor.makeKey(cameraId, cameraType);

            frameLock.lock();
            try {
                BitmapTask task = frameTasks.get(key);
                if (task == null) {
                    return;
                }

                long delay = 0;

                Long minDelay = frameIntervals.get(key);

                if (minDelay != null) {
                    delay = minDelay;
                }

                long time = System.currentTimeMillis();

                Long prevTime = lastFrameTimes.get(key);

                if (time - (prevTime == null ? time : prevTime) < delay) {
                    return;
                }

                task.setFrame(width, height, data);

                TaskRunner.execute(task);

                lastFrameTimes.put(key, time);
            } finally {
                frameLock.unlock();
            }
        }

        /**
         * Width goes in header.channel, height in header.layer and size in header.offset; false
         * tells the caller to return the buffer itself.
         */
        private boolean offerFrame(int cameraId, int cameraType, byte[] data, int width, int height, int size, boolean keyFrame) {
            FrameQueue queue = findListener(cameraId, cameraType);
            if (queue != null) {
                FrameHeader header = new FrameHeader();
                header.type = 3;
                header.sequence = 0;
                header.length = 0;
                header.keyFrame = keyFrame;
                header.channel = (short) width;
                header.layer = (short) height;
                header.offset = size;

                Packet packet = new Packet();
                packet.payload = data;
                packet.header = header;
                packet.size = size;

                queue.push(packet);

                return true;
            }

            return false;
        }
    }

    /**
     * Holds a private copy of the latest frame, converts it to ARGB when run on TaskRunner and
     * posts a Bitmap to the UI thread.
     */
    private class BitmapTask implements Runnable {

        CameraManager2 owner;

        int width;
        int height;

        int cameraId;
        int cameraType;

        byte[] frameData;
        byte[] argbData;

        BitmapListener listener;
        boolean releaseAfterRender;
        boolean frameReady;

        ReentrantLock frameLock;

        void setFrame(int width, int height, byte[] data) {
            frameLock.lock();
            try {
                this.width = width;
                this.height = height;

                // The copy buffer is reused while the length stays the same.
                if (frameData == null || data.length != frameData.length) {
                    frameData = new byte[data.length];
                }

                System.arraycopy(data, 0, frameData, 0, data.length);

                frameReady = true;
            } finally {
                frameLock.unlock();
            }
        }

        @Override
        public void run() {

            frameLock.lock();
            try {
                // frameReady makes each stored frame render at most once.
                if (!frameReady || width <= 0 || height <= 0) {
                    return;
                }

                // Four bytes per pixel: 640x480 needs 1,228,800.
                int argbSize = width * height << 2;

                if (argbData == null || argbSize != argbData.length) {
                    argbData = new byte[argbSize];
                }

                ImageConvert.I420ToARGB(frameData, argbData, width, height);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argbData));

                // The listener is read at delivery on the UI thread, so one cleared meanwhile gets
                // nothing.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapListener target;

                        frameLock.lock();
                        try {
                            target = listener;
                        } finally {
                            frameLock.unlock();
                        }

                        if (target == null) {
                            return;
                        }

                        target.onBitmap(cameraId, cameraType, bitmap);
                    }
                });

                frameReady = false;

                // releaseAfterRender removes this task from the core's maps, so submitFrame stops
                // feeding it.
                if (releaseAfterRender) {
                    owner.core.clearFrameTask(cameraId, cameraType);
                }
            } finally {
                frameLock.unlock();
            }

        }
    }

}
