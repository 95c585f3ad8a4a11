/*
 * Runs a single-threaded H.264 encode loop. Producers hand raw frames to enqueue, which keeps them
 * in a bounded queue guarded by _dataLock. run polls that queue, encodes each frame, and writes
 * the result to the PacketSink with a filled-in FrameHeader. Raw buffers are drawn from and
 * returned to a ByteCache pool keyed by this task's toString, so getPoolData, run and addFrame all
 * share one pool. The encoder is rebuilt on size changes, reset frames, a 12-second gap without a
 * key frame, and stalled output; the loop ends on stop, an end frame, an exception-free idle
 * timeout, then releases everything and calls sink.seek.
 */
package com.wh2007.media.stream;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.codec.PacketSink;
import com.wh2007.media.frame.EncodedFrame;
import com.wh2007.open.util.ListUtil;
import com.wh2007.open.util.ThreadUtil;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class H264EncodeTask implements Runnable {
    /**
     * Upper bound on queued frames; addFrame trims the queue to queueSize - 1 before each
     * non-reset append.
     */
    private int queueSize;

    private PacketSink sink;

    /**
     * Counts processed frames so that every 20th loop pass sleeps 20 ms instead of 5 ms.
     */
    private int frameCount = 0;
    private int elapsedMs = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Time of the last key frame the encoder reported, or of the first frame; drives the 12-second
     * forced rebuild.
     */
    private long keyFrameTs = 0;
    /**
     * Set at construction, so the idle timeout also counts from creation when no frame ever
     * arrives.
     */
    private long lastTs = 0;
    /**
     * Starts at 0 and moves only when the no-output rebuild fires, which limits that rebuild to
     * once per 5 s.
     */
    private long keyFrameTs1 = 0;
    /**
     * Sequence number put in each written header; it wraps to 0 after reaching 30001 (see the
     * check after writing).
     */
    private short frameSeq = 0;

    private long taskId;

    private boolean firstFrame = true;
    /**
     * Output buffer for the encoder, reused while width * height stays the same.
     */
    private byte[] encodedData = null;
    private H264Encoder encoder = null;

    // 编码任务超时时间(单位: ms)
    private volatile long taskTimeout = 5000L;

    // 保存编码数据列表
    private LinkedList<EncodedFrame> dataQueue;

    // 多线程之间的任务缓存的同步锁
    private ReentrantLock _dataLock;

    private volatile boolean running = true;

    private String tag;

    /**
     * Rejects a non-positive queueSize or a null sink; tag comes from toString so each instance
     * gets its own pool key.
     */
    public H264EncodeTask(long taskId, int queueSize, PacketSink sink) {
        this.dataQueue = new LinkedList<>();
        this._dataLock = new ReentrantLock();

        if (queueSize <= 0) {
            throw new IllegalArgumentException("EncodeTask queue size error !");
        }

        if (sink == null) {
            throw new NullPointerException("IEncodeDataSink can't be null !");
        }

        this.lastTs = System.currentTimeMillis();
        this.queueSize = queueSize;
        this.taskId = taskId;
        this.sink = sink;
        this.tag = toString();
    }

    /**
     * Returns null when the queue is empty, which run treats as idle.
     */
    private EncodedFrame pollFrame() {
        _dataLock.lock();
        try {
            return ListUtil.removeFirstOrNull(dataQueue);
        } finally {
            _dataLock.unlock();
        }
    }

    private void releaseEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    private void pulseLock() {
        _dataLock.lock();
        try {
            System.currentTimeMillis();
        } finally {
            _dataLock.unlock();
        }
    }

    /**
     * A value of zero or less turns the idle timeout in run off.
     */
    public void setTimeout(long timeout) {
        this.taskTimeout = timeout;
    }

    /**
     * Only clears the flag; run sees it on its next pass and does the cleanup on its own thread.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        boolean forceKey;

        long timestamp;

        ByteCache.getInstance().configure("pool_key_data_encode_" + tag, 2, 0, true);

        pulseLock();

        boolean keyFrame;

        while (running) {
            EncodedFrame node = null;

            try {
                pulseLock();

                node = pollFrame();

                timestamp = System.currentTimeMillis();

                // Idle path. Example: taskTimeout 5000, lastTs 10000, now 15001 gives 5001 > 5000,
                // so the encoder is released and the loop ends.
                if (node == null) {
                    Thread.sleep(20);

                    if (taskTimeout <= 0) {
                        continue;
                    }

                    if (timestamp - lastTs > taskTimeout) {
                        // 释放编码器
                        releaseEncoder();
                        running = false;
                    }

                    continue;
                }

                // 所有编码数据都已经接收完毕
                if (node.isEnd()) {
                    // 释放编码器
                    releaseEncoder();
                    running = false;
                    continue;
                }

                forceKey = false;

                // While nothing has been written yet, lastTs and keyFrameTs are pinned to now, so
                // elapsedMs adds 0 and the 12-second check counts from the first written frame.
                if (firstFrame) {
                    lastTs = timestamp;   // 更新TimeStamp
                    keyFrameTs = timestamp;
                }

                elapsedMs += timestamp - lastTs;
                lastTs = timestamp;

                // Example: keyFrameTs 100000, now 112000 gives 12000 >= 12000, so the encoder is
                // rebuilt and a key frame is forced. keyFrameTs moves only when a key frame comes
                // out, so this repeats until one does.
                if (timestamp - keyFrameTs >= 12000L) {
                    // 定义强制I帧时间
                    initEncoder(node.getWidth(), node.getHeight(), node.getBitRate());
                    width = node.getWidth();
                    height = node.getHeight();
                    forceKey = true;
                }

                // Sized to one byte per pixel of the input, e.g. 640x480 gives 307200 bytes.
                if (encodedData == null || encodedData.length != node.getWidth() * node.getHeight()) {
                    encodedData = new byte[node.getWidth() * node.getHeight()];
                }

                if (width != node.getWidth() || height != node.getHeight() || node.isReset()) {
                    initEncoder(node.getWidth(), node.getHeight(), node.getBitRate());
                    width = node.getWidth();
                    height = node.getHeight();
                    forceKey = true;
                }

                // 初始化编码器
                if (encoder == null) {
                    initEncoder(node.getWidth(), node.getHeight(), node.getBitRate());
                    width = node.getWidth();
                    height = node.getHeight();
                    forceKey = true;
                }

                short encodewidth = 0;
                short encodeheight = 0;

                int encodeLength = 0;

                if (encoder != null) {
                    // The third argument 1 asks for a key frame; the result packs the key flag and
                    // the length, split below.
                    encodeLength = encoder.encode(node.getData(), encodedData, forceKey ? 1 : 0);

                    encodewidth = (short) encoder.getWidth();
                    encodeheight = (short) encoder.getHeight();
                }

                // 高8位 是关键帧标记
                keyFrame = (encodeLength & 0xFF000000) > 0;
                // 低24位 是数据长度值
                encodeLength = encodeLength & 0x00FFFFFF;

                // Example: no output at 20000 with keyFrameTs1 still 0 and one frame already
                // written gives 20000 > 5000, so the encoder is rebuilt and keyFrameTs1 becomes
                // 20000.
                if ((timestamp - keyFrameTs1) > 5000L
                        && encodeLength <= 0 && !firstFrame) {
                    // 超过5秒无编码输出时重新初始化编码器
                    initEncoder(node.getWidth(), node.getHeight(), node.getBitRate());

                    width = node.getWidth();
                    height = node.getHeight();

                    keyFrameTs1 = timestamp;
                }

                if (encodeLength > 0) {
                    FrameHeader header = new FrameHeader();

                    header.type = 3;
                    header.sequence = frameSeq;
                    // elapsedMs holds the summed milliseconds between processed frames since the
                    // task started, and it is never reset.
                    header.length = elapsedMs;
                    header.keyFrame = keyFrame;

                    // Width and height travel in channel and layer, which
                    // MediaCodecH264Decoder.decode reads back as the frame size; offset carries
                    // the byte count.
                    header.channel = (short) encodewidth;
                    header.layer = (short) encodeheight;
                    header.offset = encodeLength;

                    if (sink != null) {
                        sink.write(encodedData, encodeLength, header);
                        // firstFrame is cleared only after a packet is actually handed to the
                        // sink.
                        firstFrame = false;
                    }

                    // Compares the old value: 30000 becomes 30001 and stays; 30001 becomes 30002
                    // and is reset to 0.
                    if (frameSeq++ > 30000) {
                        frameSeq = 0;
                    }

                    if (keyFrame) {
                        keyFrameTs = timestamp;
                    }
                }

                frameCount++;
                if (frameCount >= 20) {
                    frameCount = 0;
                    ThreadUtil.sleep(20);
                } else {
                    ThreadUtil.sleep(5);
                }
            } catch (Exception e) {
                // Releasing here makes the next frame rebuild the encoder with a forced key frame,
                // while the loop keeps running.
                releaseEncoder();
                e.printStackTrace();
            } finally {
                // Runs for every polled frame, including end frames and failed encodes, so each
                // data buffer goes back to the pool once.
                if (node != null && node.getData() != null) {
                    ByteCache.getInstance().putBytes("pool_key_data_encode_" + tag, node.getData());
                }
            }
        }

        releaseEncoder();

        // The pool is removed only after the encoder is gone; sink.seek still receives the real
        // taskId before it is cleared to -1.
        ByteCache.getInstance().remove("pool_key_data_encode_" + tag);

        if (sink != null) {
            sink.seek(taskId);
        }

        taskId = -1;
        sink = null;
        encodedData = null;

        _dataLock.lock();
        try {
            dataQueue.clear();
        } finally {
            _dataLock.unlock();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public byte[] getPoolData(int length) {
        return ByteCache.getInstance().getBytes("pool_key_data_encode_" + tag, length);
    }

    /**
     * End frames stop the task instead of being queued; null frames and frames arriving after stop
     * are dropped.
     */
    public void enqueue(EncodedFrame frame) {
        if (frame == null) {
            return;
        }
        if (!isRunning()) {
            return;
        }
        if (frame.isEnd()) {
            stop();
            return;
        }

        addFrame(frame.isReset(), frame);
    }

    /**
     * 添加编码数据到任务队列中
     *
     * @param clearPrev - 是否清除前面未完成的编码数据
     * @param node      - 待编码数据对象
     */
    private void addFrame(boolean clearPrev, EncodedFrame node) {
        EncodedFrame toAdd = node;

        _dataLock.lock();

        try {
            if (!clearPrev) { // 保持队列头数据大小不超过 queueSize
                while (true) {
                    // Example: queueSize 3 with 3 queued gives 3 > 2, so one head frame is removed
                    // and its data returned to the pool, then the new frame is appended.
                    if (dataQueue.size() > queueSize - 1) {
                        EncodedFrame head = dataQueue.removeFirst();
                        // An evicted reset frame takes the new frame's place at the front of an
                        // emptied queue.
                        if (head.isReset()) {
                            // 保留被移出的重置帧
                            dataQueue.clear();
                            toAdd = head;
                            break;
                        }
                        ByteCache.getInstance().putBytes("pool_key_data_encode_" + tag, head.getData());
                    } else {
                        break;
                    }
                }
            } else {
                // A reset frame discards every queued frame before it is added.
                dataQueue.clear();
            }
            dataQueue.add(toAdd);
        } finally {
            _dataLock.unlock();
        }
    }

    /**
     * H.264视频编码器初始化
     *
     * @param width   - 编码视频图像宽度
     * @param height  - 编码视频图像高度
     * @param bitRate - 编码的比特率
     */
    private void initEncoder(int width, int height, int bitRate) {
        // The old encoder is always released first, so the null check then always creates a fresh
        // one; 150 and 30 are passed as fixed values.
        releaseEncoder();

        if (encoder == null) {
            encoder = new H264Encoder();
            encoder.init(width, height, 150, 30, bitRate);
        }
    }
}
