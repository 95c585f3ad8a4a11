/*
 * Moves video between a local camera source, an H.264 encode task and pooled decode worker
 * threads. Camera frames enter through onVideoFrame, which hands a copy to an H264EncodeTask and
 * sends the raw frame to the FrameBuffer of the current device id for local rendering. Encoded
 * output returns through write() to the attached FrameSource. For remote streams, addDecoder,
 * removeDecoder and recreateDecoder post control messages 300, 301 and 302 into a per-stream
 * MessageBuffer, and sendH264Data queues packets there. A DecodeTask thread polls the buffers
 * bound to its key, decodes the packets, and passes the results back through onFrame. Each shared
 * map, list and flag has its own ReentrantLock.
 */
package com.wh2007.media.buffer;

import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.log.Logger;
import com.wh2007.base.executor.TaskRunner;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.codec.FrameCallback;
import com.wh2007.media.codec.FrameSource;
import com.wh2007.media.codec.PacketSink;
import com.wh2007.media.codec.StateListener;
import com.wh2007.media.frame.EncodedFrame;
import com.wh2007.media.stream.H264Decoder;
import com.wh2007.media.stream.H264EncodeTask;
import com.wh2007.media.stream.MediaCodecH264Decoder;
import com.wh2007.media.stream.VideoDecoder;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCodecManager implements FrameCallback, PacketSink, StateListener {

    private static final String TAG_DECODE = "VC-D";
    private static final String TAG_ENCODE = "VC-E";

    /**
     * Static, so it is shared by every instance; 0x1 makes createDecoder pick
     * MediaCodecH264Decoder, and any other value picks H264Decoder.
     */
    private static volatile short streamMode = 0x0;
    /**
     * Upper bound on how many streams acquireDecodeTaskKey binds to one DecodeTask before it
     * starts a new task; setMaxDecodeLoad keeps it between 1 and 3.
     */
    private static volatile short maxDecodeLoad = 0x1;
    /**
     * When false, isRenderEnabled reports every stream as enabled, whatever onReady has recorded.
     */
    private static volatile boolean renderCheckEnabled = true;
    private H264EncodeTask encodeStream;

    /**
     * -1 means no encoded frame has been seen yet; after the first one, write() counts up and logs
     * once every 201 frames.
     */
    private int encodeFrameCount = -1;
    private int decodeFrameCount = -1;

    /**
     * Milliseconds summed across local frames; renderLocalFrame writes it into the header length
     * field and never resets it.
     */
    private int elapsedMillis = 0;
    private long currentId = 0;
    private long lastFrameTime = 0;
    private short frameIndex = 0;
    private boolean firstFrame = true;

    /**
     * Armed by requestStart and consumed by consumeStartFlag, so each arming lets exactly one
     * camera frame reach the encoder.
     */
    private boolean pendingStart = true;
    private boolean capturing = false;
    private volatile boolean paused = false;

    /**
     * Decode task key mapped to the number of streams currently bound to that task.
     */
    private HashMap<String, Short> decodeTaskKeys;
    /**
     * Stream id mapped to the MessageBuffer that carries its packets and control messages; each
     * buffer's name is the key of the DecodeTask that serves it.
     */
    private HashMap<Long, MessageBuffer> decoders;
    private HashMap<Long, FrameBuffer> renderAdapters;
    private HashMap<Long, Boolean> renderEnabled;
    /**
     * Every registered device id, including the local one built in attachSink; getDeviceIdsOf
     * filters it by user id.
     */
    private LinkedList<Long> deviceIds;
    private LinkedList<DecodeTask> decodeTasks;

    private FrameSource videoSink = null;
    /**
     * Also guards currentId, so getCurrentId and setCurrentId share this lock with the device
     * list.
     */
    private ReentrantLock deviceIdsLock;
    private ReentrantLock renderEnabledLock;
    private ReentrantLock decodersLock;
    private ReentrantLock renderAdaptersLock;
    private ReentrantLock decodeTaskKeysLock;
    private ReentrantLock sinkLock;
    private ReentrantLock pendingStartLock;
    private ReentrantLock capturingLock;
    private ReentrantLock encodeStreamLock;
    private ReentrantLock decodeTasksLock;


    public VideoCodecManager() {
        deviceIdsLock = new ReentrantLock();
        renderEnabledLock = new ReentrantLock();
        decodersLock = new ReentrantLock();
        renderAdaptersLock = new ReentrantLock();
        decodeTaskKeysLock = new ReentrantLock();
        sinkLock = new ReentrantLock();
        pendingStartLock = new ReentrantLock();
        capturingLock = new ReentrantLock();
        encodeStreamLock = new ReentrantLock();
        decodeTasksLock = new ReentrantLock();

        decodeTaskKeys = new HashMap<>();
        decoders = new HashMap<>();
        renderAdapters = new HashMap<>();
        renderEnabled = new HashMap<>();
        deviceIds = new LinkedList<>();
        decodeTasks = new LinkedList<>();
    }

    /**
     * Starts a new decode worker on TaskRunner and records it, so quitDecodeTasks and
     * removeAllDecodeTasks can find it later. The returned key is the worker's default toString,
     * which is the same string the worker stores in taskKey.
     */
    private String createDecodeTask() {
        decodeTasksLock.lock();
        try {
            DecodeTask decodeTask = new DecodeTask();
            TaskRunner.execute(decodeTask);
            decodeTasks.add(decodeTask);
            LogUtil.error(TAG_DECODE, "queue new decode task");
            return decodeTask.toString();
        } finally {
            decodeTasksLock.unlock();
        }
    }

    /**
     * Picks the least loaded task whose load is below maxDecodeLoad, or starts a new task. Example
     * with maxDecodeLoad 2 and loads {A:2, B:1}: B wins with load 1, and since 1 < 2 it becomes
     * B:2. With {A:2, B:2}, the best load 2 reaches the limit, so a new task starts at load 1.
     */
    private String acquireDecodeTaskKey() {
        LogUtil.error(TAG_DECODE, "bind decode to task with load " + maxDecodeLoad);
        String bestKey = "";
        short bestLoad = 0;
        decodeTaskKeysLock.lock();
        try {
            if (decodeTaskKeys.isEmpty()) {
                bestKey = createDecodeTask();
                decodeTaskKeys.put(bestKey, (short) 1);
                return bestKey;
            }

            Iterator<Map.Entry<String, Short>> iterator = decodeTaskKeys.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Short> entry = iterator.next();
                // Null or zero-load entries are removed while scanning, so they can never be
                // chosen.
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    iterator.remove();
                    continue;
                }

                String key = entry.getKey();
                short load = entry.getValue();
                if (load == 0) {
                    iterator.remove();
                    continue;
                }
                if ((bestLoad == 0 || bestLoad > load)) {
                    bestLoad = load;
                    bestKey = key;
                }
            }

            short updatedLoad = (short) (bestLoad + 1);
            // bestLoad stays 0 when the scan removed every entry; that case also needs a fresh
            // task.
            if (bestLoad >= maxDecodeLoad || bestLoad == 0) {
                bestKey = createDecodeTask();
                updatedLoad = 1;
            }
            decodeTaskKeys.put(bestKey, updatedLoad);
            return bestKey;
        } finally {
            decodeTaskKeysLock.unlock();
        }
    }

    /**
     * Lowers the stream count for a task. The entry is removed when the count reaches 0, and the
     * task is stopped only after decodeTaskKeysLock is released, so that lock and decodeTasksLock
     * are never held together.
     */
    private void releaseDecodeTask(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        boolean shouldQuit = false;
        decodeTaskKeysLock.lock();
        try {
            if (decodeTaskKeys.containsKey(key)) {
                short updatedLoad = 0;
                Short existing = decodeTaskKeys.get(key);
                if (existing != null && existing > 0) {
                    updatedLoad = (short) (existing - 1);
                }
                if (updatedLoad == 0) {
                    decodeTaskKeys.remove(key);
                    shouldQuit = true;
                } else {
                    decodeTaskKeys.put(key, updatedLoad);
                }
            }
        } finally {
            decodeTaskKeysLock.unlock();
        }

        if (shouldQuit) {
            quitDecodeTasks(key);
        }
    }

    /**
     * Stops the worker whose key matches and drops it from the list. The worker sees running=false
     * at the top of its next loop and then releases its decoders itself.
     */
    private void quitDecodeTasks(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        decodeTasksLock.lock();
        try {
            Iterator<DecodeTask> iterator = decodeTasks.iterator();
            while (iterator.hasNext()) {
                DecodeTask decodeTask = iterator.next();
                if (decodeTask == null) {
                    iterator.remove();
                    continue;
                }
                String workerName = decodeTask.toString();
                if (key.equals(workerName)) {
                    decodeTask.stop();
                    iterator.remove();
                    LogUtil.error(TAG_DECODE, "quit decode task: " + decodeTask.toString());
                }
            }
        } finally {
            decodeTasksLock.unlock();
        }
    }

    /**
     * Signals every worker to stop and empties the list; it leaves decodeTaskKeys untouched.
     */
    private void removeAllDecodeTasks() {
        LogUtil.error(TAG_DECODE, "remove all decode task");
        decodeTasksLock.lock();
        try {
            Iterator<DecodeTask> iterator = decodeTasks.iterator();
            while (iterator.hasNext()) {
                DecodeTask decodeTask = iterator.next();
                if (decodeTask == null) {
                    iterator.remove();
                    continue;
                }
                decodeTask.stop();
                iterator.remove();
            }
        } finally {
            decodeTasksLock.unlock();
        }
    }

    /**
     * Drops the device id, render adapter, render flag and draw cache for a stream. The current
     * local id is never removed here, so the capture adapter outlives a remote removal. The
     * MessageBuffer is left for the decode task to clear once it handles message 301.
     */
    private void removeDevice(long id) {
        LogUtil.error(TAG_DECODE, "remove render adapter for " + DeviceIds.describe(id));
        if (id == this.getCurrentId()) {
            return;
        }
        this.removeDeviceId(id);
        this.removeRenderAdapterEntry(id);
        removeRenderEnabledEntry(id);
        ByteCache.getInstance().remove("pool_key_data_draw_" + id);
    }

    private void removeDeviceId(long id) {
        this.deviceIdsLock.lock();
        try {
            this.deviceIds.remove(Long.valueOf(id));
        } finally {
            this.deviceIdsLock.unlock();
        }
    }

    private void removeDecoderEntry(long id) {
        decodersLock.lock();
        try {
            this.decoders.remove(Long.valueOf(id));
        } finally {
            decodersLock.unlock();
        }
    }

    private void removeRenderAdapterEntry(long id) {
        this.renderAdaptersLock.lock();
        try {
            this.renderAdapters.remove(Long.valueOf(id));
        } finally {
            this.renderAdaptersLock.unlock();
        }
    }

    /**
     * Adds the id only if it is missing, so calling addRenderAdapter again for the same id keeps
     * one copy in the list.
     */
    private void addDeviceId(long id) {
        deviceIdsLock.lock();
        try {
            if (deviceIds.contains(Long.valueOf(id))) {
                return;
            }
            deviceIds.add(Long.valueOf(id));
        } finally {
            deviceIdsLock.unlock();
        }
    }

    private long getCurrentId() {
        deviceIdsLock.lock();
        try {
            return currentId;
        } finally {
            deviceIdsLock.unlock();
        }
    }

    private void setCurrentId(long id) {
        deviceIdsLock.lock();
        try {
            this.currentId = id;
        } finally {
            deviceIdsLock.unlock();
        }
    }

    private boolean isCapturing() {
        capturingLock.lock();
        try {
            return capturing;
        } finally {
            capturingLock.unlock();
        }
    }

    /**
     * Only clears the flag; the encode task is stopped when the next camera frame arrives and
     * queueEncodedFrame sees capturing is false.
     */
    public void stopCapture(long id) {
        capturingLock.lock();
        try {
            capturing = false;
        } finally {
            capturingLock.unlock();
        }
    }

    /**
     * Returns a copy built under the lock, so callers can iterate it while other threads add or
     * remove ids.
     */
    public LinkedList<Long> getDeviceIdsOf(long id) {
        LinkedList<Long> deviceList = new LinkedList<>();
        deviceIdsLock.lock();
        try {
            Iterator<Long> iterator = deviceIds.iterator();
            while (iterator.hasNext()) {
                Long value = iterator.next();
                if (DeviceIds.toUserId(value) == id) {
                    deviceList.add(value);
                }
            }
        } finally {
            deviceIdsLock.unlock();
        }
        return deviceList;
    }

    private void setRenderEnabled(long id, boolean enabled) {
        renderEnabledLock.lock();
        try {
            renderEnabled.put(id, enabled);
        } finally {
            renderEnabledLock.unlock();
        }
    }

    /**
     * A stream with no recorded flag counts as enabled, so a buffer can be drained before onReady
     * has been called.
     */
    private boolean isRenderEnabled(long id) {
        if (!renderCheckEnabled) {
            return true;
        }
        renderEnabledLock.lock();
        try {
            Boolean enabled = renderEnabled.get(id);
            return enabled == null ? true : enabled.booleanValue();
        } finally {
            renderEnabledLock.unlock();
        }
    }

    private void removeRenderEnabledEntry(long id) {
        renderEnabledLock.lock();
        try {
            renderEnabled.remove(Long.valueOf(id));
        } finally {
            renderEnabledLock.unlock();
        }
    }

    private void releaseEncodeStream() {
        encodeStreamLock.lock();
        try {
            if (encodeStream != null) {
                encodeStream.stop();
                encodeStream = null;
            }
        } finally {
            encodeStreamLock.unlock();
        }
    }

    /**
     * Worker thread that owns the VideoDecoder instances for every stream whose MessageBuffer is
     * named by its taskKey. It looks up its streams again on each pass, so bindings added after it
     * started are picked up.
     */
    private class DecodeTask implements Runnable {
        private int idleCount = 0;
        private int decodedFrames = -1;
        /**
         * Stream id mapped to the decoder that this worker alone creates and releases.
         */
        HashMap<Long, VideoDecoder> decoders = new HashMap<>();

        private ReentrantLock decodersLock = new ReentrantLock();
        private ReentrantLock timestampLock = new ReentrantLock();

        private String taskKey = this.toString();
        /**
         * Volatile so a stop() called from another thread ends the run loop.
         */
        private volatile boolean running = true;

        DecodeTask() {
            System.currentTimeMillis();
            LogUtil.error(TAG_DECODE, "new task for decoders");
        }

        private VideoDecoder getStreamDecoder(long id) {
            if (decoders == null || decoders.isEmpty() || !decoders.containsKey(id)) {
                return null;
            }
            return decoders.get(id);
        }

        /**
         * Releases the stream's decoder and clears its H.264 cache entry, which createDecoder
         * configured.
         */
        private void removeStreamDecoder(long id) {
            if (decoders == null || decoders.isEmpty()) {
                return;
            }

            decodersLock.lock();
            try {
                if (decoders.containsKey(id)) {
                    VideoDecoder streamDecoder = decoders.get(id);
                    if (streamDecoder != null) {
                        streamDecoder.release();
                    }
                    decoders.remove(id);
                    ByteCache.getInstance().remove("pool_key_data_h264_" + id);
                }
            } finally {
                decodersLock.unlock();
            }
        }

        void stop() {
            this.running = false;
        }

        void updateTimestamp() {
            timestampLock.lock();
            try {
                System.currentTimeMillis();
            } finally {
                timestampLock.unlock();
            }
        }

        /**
         * Each pass drains control messages and at most one packet per bound stream. When no
         * stream is bound it sleeps 30 ms. Exceptions, including an interrupted sleep, are printed
         * and the loop carries on, so only stop() ends it.
         */
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (this.running) {
                try {
                    this.updateTimestamp();
                    LinkedList<Long> decoderIds = getDecoderIdsByKey(this.taskKey);
                    if (decoderIds.isEmpty()) {
                        Thread.sleep(30);
                        continue;
                    }

                    boolean hasDecoded = false;
                    Iterator<Long> decoderIdIter = decoderIds.iterator();
                    while (decoderIdIter.hasNext()) {
                        Long streamId = decoderIdIter.next();
                        MessageBuffer messageBuffer = getDecoder(streamId);
                        LinkedList<Message> messages = messageBuffer.drainMessages();

                        // The frame is popped before the control messages run. It is taken only
                        // while the stream is enabled, the app is in the foreground and the
                        // manager is not paused, so in the other cases packets stay in the buffer.
                        boolean trigger = false;
                        Packet pop = null;
                        if (isRenderEnabled(streamId) && !AppContext.isInBackground() && !paused) {
                            pop = messageBuffer.popFrame(false);
                        }

                        // 300: add decoder, 301: remove decoder, 302: recreate decoder
                        for (int i = 0; messages != null && i < messages.size(); ++i) {
                            // Messages run in queue order. A later 300 or 302 clears the trigger
                            // set by an earlier 301 in the same batch, so a quick remove-then-add
                            // keeps the stream bound to this task.
                            Message message = messages.get(i);
                            if (message == null) {
                                continue;
                            }
                            switch (message.what) {
                                case 300:
                                    this.createDecoderAuto(streamId);
                                    LogUtil.error(TAG_DECODE, "create decoder for " + DeviceIds.toUserId(streamId));
                                    Logger.logInfo("media","create decoder for : " + DeviceIds.toUserId(streamId));
                                    trigger = false;
                                    break;

                                case 301:
                                    trigger = true;
                                    this.removeStreamDecoder(streamId);
                                    LogUtil.error(TAG_DECODE, "remove decoder for " + DeviceIds.toUserId(streamId));
                                    Logger.logInfo("media","remove decoder for : " + DeviceIds.toUserId(streamId));
                                    break;

                                case 302:
                                    this.removeStreamDecoder(streamId);
                                    this.createDecoderAuto(streamId);
                                    LogUtil.error(TAG_DECODE, "recreate decoder for " + DeviceIds.toUserId(streamId));
                                    Logger.logInfo("media","recreate decoder for : " + DeviceIds.toUserId(streamId));
                                    trigger = false;
                                    break;
                            }
                        }
                        // Teardown waits when a 300 is still queued. Otherwise the stream's frames
                        // are cleared, one unit of load is released from this task (which may stop
                        // it), and the MessageBuffer entry is dropped, so the stream stops
                        // appearing in getDecoderIdsByKey.
                        if (trigger) {
                            if (!messageBuffer.hasMessage(300)) {
                                messageBuffer.clearFrames();
                                releaseDecodeTask(taskKey);
                                removeDecoderEntry(streamId);
                            }
                        }
                        // Loops so that a packet can be retried after a decoder is rebuilt; every
                        // other path sets pop to null.
                        while (pop != null) {
                            VideoDecoder decoder = this.getStreamDecoder(streamId);
                            if (decoder != null) {
                                // A decoder that has not yet decoded anything only accepts a key
                                // frame. Other packets go to the H.264 byte cache and are not
                                // decoded.
                                if (!decoder.isFirstFrame() || pop.header.keyFrame) {
                                    int decodeCode = decoder.decode(pop);
                                    if (decodeCode >= 0) {
                                        // -1 marks that nothing has been decoded yet; after that
                                        // the counter logs and resets each time it reaches 200.
                                        if (decodedFrames == -1) {
                                            LogUtil.error(TAG_DECODE, "decode the first piece of data");
                                            Logger.logInfo("media","decode the first piece of data");
                                            decodedFrames = 0;
                                        } else {
                                            decodedFrames++;
                                            if (decodedFrames >= 200) {
                                                LogUtil.error(TAG_DECODE, "decode 200 piece of data");
                                                Logger.logInfo("media","decode 500 piece of data");
                                                decodedFrames = 0;
                                            }
                                        }
                                        pop = null;
                                        hasDecoded = true;
                                        continue;
                                    }

                                    // These specific return codes rebuild the stream through
                                    // createHardwareDecoder and retry the same packet. Any other
                                    // negative code just drops the packet.
                                    if (decoder.isAsync() && decodeCode == -4232) {
                                        this.createHardwareDecoder(streamId);
                                        LogUtil.error(TAG_DECODE, "soft decode failed, cause: " + decodeCode + ", retry soft decoder");
                                        Logger.logInfo("media","soft decode failed, cause: " + decodeCode + ", retry soft decoder");
                                        continue;
                                    }
                                    if ((!decoder.isAsync() && (decodeCode == -4234 || decodeCode == -4233))) {
                                        this.createHardwareDecoder(streamId);
                                        LogUtil.error(TAG_DECODE, "hw decode failed, cause: " + decodeCode + ", retry soft decoder");
                                        Logger.logInfo("media","hw decode failed, cause: " + decodeCode + ", retry soft decoder");
                                        continue;
                                    }
                                    pop = null;
                                    continue;
                                }
                                ByteCache.getInstance().putBytes("pool_key_data_h264_" + streamId, pop.payload);
                            } else {
                                ByteCache.getInstance().putBytes("pool_key_data_h264_" + streamId, pop.payload);
                            }
                            pop = null;
                        }
                    }

                    // Pacing between passes: 5 ms when nothing was decoded, otherwise 3 ms. Every
                    // 17th consecutive decoding pass sleeps 8 ms instead, because idleCount runs
                    // from 0 to 16 before it resets.
                    if (!hasDecoded) {
                        this.idleCount = 0;
                        Thread.sleep(5);
                    } else {
                        if (this.idleCount > 15) {
                            this.idleCount = 0;
                            Thread.sleep(8);
                        } else {
                            this.idleCount++;
                            Thread.sleep(3);
                        }
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Runs once the loop has exited, so the decoders are released on this worker's own
            // thread.
            this.releaseAllDecoders();
            LogUtil.error(TAG_DECODE, "decode task quit");
        }

        /**
         * Replaces any existing decoder for the id. forceHardware always yields H264Decoder;
         * otherwise streamMode 0x1 selects MediaCodecH264Decoder. The outer manager is set as the
         * frame sink, so decoded output reaches onFrame and then the stream's FrameBuffer.
         */
        private void createDecoder(long id, boolean forceHardware) {
            VideoDecoder videoDecoder;
            if (decoders == null) {
                return;
            }
            decodersLock.lock();
            try {
                if (decoders.containsKey(id)) {
                    VideoDecoder removed = decoders.get(id);
                    if (removed != null) {
                        removed.release();
                    }
                    decoders.remove(id);
                    ByteCache.getInstance().remove("pool_key_data_h264_" + id);
                }

                if (forceHardware) {
                    videoDecoder = new H264Decoder(id);
                } else if (streamMode == 0x1) {
                    videoDecoder = new MediaCodecH264Decoder(id);
                } else {
                    videoDecoder = new H264Decoder(id);
                }

                videoDecoder.setFrameSink(VideoCodecManager.this);
                videoDecoder.enableHardDecode();
                decoders.put(id, videoDecoder);
                ByteCache.getInstance().configure("pool_key_data_h264_" + id, 3, 0, true);
            } finally {
                decodersLock.unlock();
            }
        }

        private void createHardwareDecoder(long id) {
            createDecoder(id, true);
        }

        private void createDecoderAuto(long id) {
            createDecoder(id, false);
        }

        /**
         * Releases every decoder and empties the map under decodersLock. It runs at the end of
         * run().
         */
        private void releaseAllDecoders() {
            decodersLock.lock();
            try {
                if (decoders == null || decoders.isEmpty()) {
                    return;
                }

                Iterator<Map.Entry<Long, VideoDecoder>> iterator = decoders.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, VideoDecoder> entry = iterator.next();
                    if (entry == null) {
                        iterator.remove();
                        continue;
                    }
                    VideoDecoder decoder = entry.getValue();
                    decoder.release();
                    iterator.remove();
                    ByteCache.getInstance().remove("pool_key_data_h264_" + decoder.getTimestamp());
                }
            } finally {
                decodersLock.unlock();
            }
        }
    }

    /**
     * Binds the local capture sink. The current id is built from the sink's timestamp with fixed
     * bytes 1 and 0, the same layout getRenderAdapterFor uses, and write() then addresses encoded
     * output with that id. A null sink throws.
     */
    public int attachSink(FrameSource sink, boolean ready) {
        if (sink == null) {
            throw new NullPointerException("IVideoCaptureSink can't be null !");
        }
        videoSink = sink;
        long gatewayId = DeviceIds.makeDeviceId(sink.getTimestamp(), (byte) 1, (byte) 0);
        this.setCurrentId(gatewayId);
        this.addDeviceId(gatewayId);
        this.addRenderAdapter(gatewayId, ready, false);
        return 0;
    }

    /**
     * Always replaces the adapter with a fresh FrameBuffer. Ids of type 15 are never marked ready
     * or paused. The draw cache is removed before it is configured again, so stale frames from an
     * earlier adapter are dropped.
     */
    private void addRenderAdapter(long id, boolean ready, boolean paused) {
        LogUtil.error(TAG_DECODE, "add render adapter for " + DeviceIds.describe(id));
        this.removeRenderAdapterEntry(id);
        FrameBuffer adapter = new FrameBuffer(id, this);
        adapter.setReady(DeviceIds.typeOf(id) != 15 && ready);
        adapter.setPaused(DeviceIds.typeOf(id) != 15 && paused);
        this.putRenderAdapter(id, adapter);
        this.setRenderEnabled(id, true);
        this.addDeviceId(id);
        ByteCache.getInstance().remove("pool_key_data_draw_" + id);
        ByteCache.getInstance().configure("pool_key_data_draw_" + id, 3, 0, true);
    }

    /**
     * Deregisters the device right away, but decoder teardown happens on the worker when it
     * handles 301. When no MessageBuffer exists, no message is sent.
     */
    public void removeDecoder(long id) {
        LogUtil.error(TAG_DECODE, "try remove decoder");
        this.removeDevice(id);
        Message message = new Message();
        message.what = 301;
        MessageBuffer messageBuffer = this.getDecoder(id);
        if (messageBuffer != null) {
            messageBuffer.clearFrames();
            messageBuffer.enqueueMessage(message);
            LogUtil.error(TAG_DECODE, "remove decoder confirm");
        }
    }

    /**
     * A stream that already has a MessageBuffer keeps its task binding, and no new load is
     * acquired. Frames are cleared before 300 is queued, so the new decoder starts from fresh
     * packets and waits for a key frame.
     */
    public void addDecoder(long id, boolean ready, boolean paused) {
        LogUtil.error(TAG_DECODE, "try add decoder");
        this.addRenderAdapter(id, ready, paused);
        Message message = new Message();
        message.what = 300;
        MessageBuffer messageBuffer = this.getDecoder(id);
        if (messageBuffer == null) {
            String key = acquireDecodeTaskKey();
            messageBuffer = new MessageBuffer(key);
            LogUtil.error(TAG_DECODE, "add decoder confirm");
        }
        messageBuffer.clearFrames();
        messageBuffer.enqueueMessage(message);
        putDecoder(id, messageBuffer);
    }

    /**
     * The packet refers to the caller's array without copying it. When no MessageBuffer exists the
     * data is dropped, because the stream was never added or has already been torn down.
     */
    public void sendH264Data(byte[] data, int length, long id, FrameHeader frameHeader) {
        Packet packet = new Packet();
        packet.header = frameHeader;
        packet.payload = data;
        packet.size = length;
        MessageBuffer messageBuffer = this.getDecoder(id);
        if (messageBuffer != null) {
            if (decodeFrameCount == -1) {
                LogUtil.error(TAG_DECODE, "receive the first piece of 264 data");
                Logger.logInfo("media", "receive the first piece of 264 data");
                decodeFrameCount = 0;
            } else {
                decodeFrameCount++;
                if (decodeFrameCount > 200) {
                    LogUtil.error(TAG_DECODE, "receive 200 piece of 264 data");
                    Logger.logInfo("media", "receive 200 piece of 264 data");
                    decodeFrameCount = 0;
                }
            }
            messageBuffer.pushFrame(id, packet, frameHeader.keyFrame, false);
        } else {
            LogUtil.error(TAG_DECODE, "there is no adapter to receive h264 data, must be released!");
        }
    }

    /**
     * Queues a rebuild of the decoder on the worker and clears pending frames, so decoding resumes
     * at the next key frame. Does nothing for a stream that has no buffer.
     */
    public void recreateDecoder(long id) {
        Message message = new Message();
        message.what = 302;
        MessageBuffer messageBuffer = this.getDecoder(id);
        if (messageBuffer != null) {
            messageBuffer.clearFrames();
            messageBuffer.enqueueMessage(message);
        }
    }

    /**
     * Any value other than 0 or 1 falls back to 0. The mode applies only to decoders created
     * afterwards.
     */
    public static void setStreamMode(short mode) {
        if (mode == 0x1 || mode == 0x0) {
            streamMode = mode;
        } else {
            streamMode = 0x0;
        }
    }

    public static short getStreamMode() {
        return streamMode;
    }

    /**
     * Clamps to 1..3: 0 or a negative value becomes 1, 3 stays 3, and 4 or more becomes 3.
     */
    public static void setMaxDecodeLoad(short load) {
        if (load <= 0) {
            load = 1;
        }
        if (load >= 0x4) {
            load = 0x3;
        }
        maxDecodeLoad = load;
    }

    /**
     * A flag of 0 sets paused and any other value clears it. The return value is always -5536.
     */
    public int setPaused(int pausedFlag) {
        paused = pausedFlag == 0;
        return -5536;
    }

    /**
     * The recorded flag gates whether the decode worker pops frames for this stream.
     */
    @Override
    public void onReady(long id, boolean ready) {
        this.setRenderEnabled(id, ready);
    }

    /**
     * The encoder path runs first, using the caller's array, which queueEncodedFrame copies. In
     * the background, the raw frame goes to the draw cache of the current id instead of to the
     * render adapter.
     */
    public void onVideoFrame(int channel, int streamType, byte[] data, int length, int pts, int width, int height, boolean keyFrame) {
        try {
            if (paused) {
                return;
            }
            this.queueEncodedFrame(data, length, pts, width, height, keyFrame);
            if (AppContext.isInBackground()) {
                ByteCache.getInstance().putBytes("pool_key_data_draw_" + this.getCurrentId(), data);
            } else {
                this.renderLocalFrame(data, length, width, height, keyFrame);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Example: a key frame at 1000 ms resets lastFrameTime to 1000 and adds 0; the next frame at
     * 1033 adds 33. The header's channel, layer and offset fields carry width, height and length,
     * and keyFrame is always true.
     */
    private void renderLocalFrame(byte[] data, int length, int width, int height, boolean keyFrame) {
        long now = System.currentTimeMillis();
        if (firstFrame || keyFrame) {
            firstFrame = false;
            lastFrameTime = now;
            frameIndex = 0;
        }
        elapsedMillis += (int) (now - lastFrameTime);
        lastFrameTime = now;
        long current = this.getCurrentId();
        FrameBuffer adapter = this.getRenderAdapter(current);
        if (adapter != null) {
            FrameHeader frameHeader = new FrameHeader();
            frameHeader.type = 0x3;
            frameHeader.sequence = frameIndex;
            frameHeader.length = elapsedMillis;
            frameHeader.keyFrame = true;
            frameHeader.channel = (short) width;
            frameHeader.layer = (short) height;
            frameHeader.offset = length;
            Packet packet = new Packet();
            packet.payload = data;
            packet.header = frameHeader;
            packet.size = length;
            adapter.pushFrame(current, packet, false, true);
            frameIndex++;
        } else {
            ByteCache.getInstance().putBytes("pool_key_data_draw_" + current, data);
        }
    }

    /**
     * Stops the encode task while capture is off. Otherwise it starts a task when none is running
     * and forces a key frame on that task's first frame. The data is copied into a buffer from the
     * task's pool, and the enqueue happens outside encodeStreamLock.
     */
    private void queueEncodedFrame(byte[] data, int length, int pts, int width, int height, boolean keyFrame) {
        if (!this.isCapturing()) {
            this.releaseEncodeStream();
            return;
        }
        if (!this.consumeStartFlag()) {
            return;
        }

        boolean forceKeyFrame = keyFrame;
        H264EncodeTask currentTask = null;
        encodeStreamLock.lock();
        try {
            if (encodeStream == null || !encodeStream.isRunning()) {
                encodeStream = new H264EncodeTask(0L, 0x2, this);
                TaskRunner.execute(encodeStream);
                forceKeyFrame = true;
            }
            currentTask = encodeStream;
        } finally {
            encodeStreamLock.unlock();
        }

        if (currentTask == null) {
            return;
        }

        byte[] payload = currentTask.getPoolData(length);
        System.arraycopy(data, 0, payload, 0, length);
        EncodedFrame encodedFrame = new EncodedFrame(payload, length, pts, width, height, forceKeyFrame, false);
        currentTask.enqueue(encodedFrame);
    }

    /**
     * Reads and clears the flag under one lock, so only one caller sees true after each
     * requestStart.
     */
    private boolean consumeStartFlag() {
        pendingStartLock.lock();
        try {
            boolean snapshot = pendingStart;
            if (pendingStart) {
                pendingStart = false;
            }
            return snapshot;
        } finally {
            pendingStartLock.unlock();
        }
    }

    /**
     * Decoded output from a VideoDecoder. It is dropped when the stream's adapter has already been
     * removed.
     */
    @Override
    public void onFrame(long id, Packet packet) {
        FrameBuffer adapter = this.getRenderAdapter(id);
        if (adapter != null) {
            adapter.pushFrame(id, packet, false, false);
        }
    }

    /**
     * Drops the encode task; the next admitted camera frame starts a new one with a forced key
     * frame.
     */
    @Override
    public void seek(long id) {
        this.releaseEncodeStream();
    }

    /**
     * Order matters here. Capture is stopped and the start flag cleared so no new encode task is
     * made, the sink is cleared so write() stops forwarding, and then the encode task and every
     * decode worker are stopped.
     */
    public void release() {
        try {
            this.removeDeviceId(this.getCurrentId());
            this.removeDevice(this.getCurrentId());
            this.stopCapture(this.getCurrentId());
            pendingStartLock.lock();
            try {
                pendingStart = false;
            } finally {
                pendingStartLock.unlock();
            }
            sinkLock.lock();
            try {
                videoSink = null;
            } finally {
                sinkLock.unlock();
            }
            renderEnabledLock.lock();
            try {
                renderEnabled.clear();
            } finally {
                renderEnabledLock.unlock();
            }
            this.releaseEncodeStream();
            this.removeAllDecodeTasks();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Applies to every device of the given user id except type 0xf. For 0x800000, adapters are
     * marked ready when volume is 0. For 0x400000, they are paused when the user id of volume is
     * 0. Always returns 0.
     */
    public int onConfigChanged(long id, int configType, int volume) {
        LinkedList<Long> deviceList;
        if (0x800000 == configType) {
            deviceList = this.getDeviceIdsOf(id);
            for (int index = 0; deviceList != null && index < deviceList.size(); ++index) {
                Long item = deviceList.get(index);
                if (item == null || DeviceIds.typeOf(item) == 0xf) {
                    continue;
                }
                FrameBuffer adapter = this.getRenderAdapter(item);
                if (adapter != null) {
                    adapter.setReady(volume == 0x0 ? true : false);
                }
            }
        }
        if (0x400000 == configType) {
            deviceList = this.getDeviceIdsOf(id);
            for (int index = 0; deviceList != null && index < deviceList.size(); ++index) {
                Long item = deviceList.get(index);
                if (item == null || DeviceIds.typeOf(item) == 0xf) {
                    continue;
                }
                FrameBuffer adapter = this.getRenderAdapter(item);
                if (adapter != null) {
                    adapter.setPaused(DeviceIds.toUserId(volume) == 0x0 ? true : false);
                }
            }
        }
        return 0;
    }

    /**
     * Arms the start flag so the next camera frame is sent to the encoder.
     */
    public void requestStart(short width) {
        pendingStartLock.lock();
        try {
            pendingStart = true;
        } finally {
            pendingStartLock.unlock();
        }
    }

    public void startCapture(long id) {
        capturingLock.lock();
        try {
            capturing = true;
        } finally {
            capturingLock.unlock();
        }
    }

    public void setRenderMode(long deviceId, int mode) {
        FrameBuffer messageBuffer = this.getRenderAdapter(deviceId);
        if (messageBuffer != null) {
            messageBuffer.addPendingId(mode);
        }
    }

    /**
     * Builds the id with the same layout as attachSink, using modelId as the last byte.
     */
    public FrameBuffer getRenderAdapterFor(long gatewayId, byte modelId) {
        return this.getRenderAdapter(DeviceIds.makeDeviceId(gatewayId, (byte) 1, modelId));
    }

    private void putDecoder(long id, MessageBuffer adapter) {
        decodersLock.lock();
        try {
            decoders.put(id, adapter);
        } finally {
            decodersLock.unlock();
        }
    }

    private MessageBuffer getDecoder(long id) {
        decodersLock.lock();
        try {
            return decoders.get(id);
        } finally {
            decodersLock.unlock();
        }
    }

    private FrameBuffer getRenderAdapter(long id) {
        renderAdaptersLock.lock();
        try {
            return renderAdapters.get(id);
        } finally {
            renderAdaptersLock.unlock();
        }
    }

    private void putRenderAdapter(long id, FrameBuffer adapter) {
        renderAdaptersLock.lock();
        try {
            renderAdapters.put(id, adapter);
        } finally {
            renderAdaptersLock.unlock();
        }
    }

    /**
     * Returns the stream ids whose MessageBuffer is named by the given task key, as a copy built
     * under the lock. Entries with null values are pruned along the way.
     */
    private LinkedList<Long> getDecoderIdsByKey(String key) {
        LinkedList<Long> list = new LinkedList<>();
        decodersLock.lock();
        try {
            Iterator<Map.Entry<Long, MessageBuffer>> iterator = decoders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, MessageBuffer> entry = iterator.next();
                if (entry.getValue() == null) {
                    iterator.remove();
                    continue;
                }
                if (entry.getValue().getName().equals(key)) {
                    list.add(entry.getKey());
                }
            }
        } finally {
            decodersLock.unlock();
        }
        return list;
    }

    /**
     * Encoded output from the H264EncodeTask. The sink reference is read under sinkLock but fill
     * runs outside it. Nothing is forwarded before attachSink has set a nonzero current id or
     * after release has cleared the sink.
     */
    @Override
    public void write(byte[] payload, int length, FrameHeader frameHeader) {
        FrameSource sink = null;
        sinkLock.lock();
        try {
            sink = videoSink;
        } finally {
            sinkLock.unlock();
        }

        long key = this.getCurrentId();
        if (sink != null && key != 0) {
            sink.fill(payload, length, frameHeader, (byte) 0, key);
            if (encodeFrameCount == -1) {
                LogUtil.error(TAG_ENCODE, "encode the first piece of camera data");
                Logger.logInfo("media","encode the first piece of camera data");
                encodeFrameCount = 0;
            } else {
                encodeFrameCount++;
                if (encodeFrameCount > 200) {
                    LogUtil.error(TAG_ENCODE, "encode 200 piece of camera data");
                    Logger.logInfo("media","encode 200 piece of camera data");
                    encodeFrameCount = 0;
                }
            }
        }
    }
}
