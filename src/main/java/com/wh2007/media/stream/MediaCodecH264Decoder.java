/*
 * Decodes H.264 packets synchronously with an Android MediaCodec and passes each decoded picture,
 * converted to I420, to a FrameCallback. decode reads the frame size from the header's channel and
 * layer fields, rounds it up to multiples of 16, and recreates the codec whenever it is
 * unconfigured or the size changes. decodeFrame queues one input buffer, then drains every ready
 * output buffer, rereading the output format after a format-change signal. Input payloads and
 * output buffers come from ByteCache pools keyed by the decoder's timestamp. Failures release the
 * codec and return the negative codes -4234 or -4233.
 */
package com.wh2007.media.stream;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.codec.FrameCallback;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecH264Decoder implements VideoDecoder {
    private static final String mimeType;

    static {
        AndroidVersion.isLollipopOrAbove();
        mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /**
     * Identifies this decoder: it is the suffix of both pool keys and the first argument of every
     * onFrame call.
     */
    private long timestamp = 0;

    private MediaCodec codec;
    private BufferInfo bufferInfo;
    private MediaFormat outputFormat;

    private int width = 0;
    private int height = 0;

    /**
     * Counts queued inputs and is used to derive presentation times.
     */
    private int frameCounter = 0;
    /**
     * Consecutive failed input dequeues; reset on each successful queue.
     */
    private int failedInputCount = 0;

    private boolean configured = false;
    private boolean outputFormatChanged = false;

    /**
     * Cleared after the first decode call that returns without error.
     */
    private boolean firstFrame = true;

    private FrameCallback frameSink = null;

    public MediaCodecH264Decoder(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 释放Android HardWare Codec
     */
    private void releaseCodec() {
        // Flags are cleared before the codec calls, so even a failing release makes the next
        // decode recreate the codec.
        configured = false;
        outputFormatChanged = false;

        try {
            bufferInfo = null;
            outputFormat = null;
            if (codec != null) {
                // The codec is flushed, stopped and released in that order.
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;

                // 5.0版本以下执行GC回收
                if (!AndroidVersion.isLollipopOrAbove()) {
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If flush, stop or release throws, the codec is still released once more and the
            // references are dropped.
            dropCodec();
        }
    }

    /** Releases a failed codec, ignoring a second failure, and drops the references. */
    private void dropCodec() {
        if (codec != null) {
            try {
                codec.release();
            } catch (Exception ignored) {
            }
        }
        codec = null;
        bufferInfo = null;
    }

    @Override
    public void setFrameSink(FrameCallback frameSink) {
        this.frameSink = frameSink;
    }

    @Override
    public void enableHardDecode() {
        LogUtil.error("H264Decoder", "use hard decode");
    }

    @Override
    public boolean isFirstFrame() {
        return firstFrame;
    }

    @Override
    public void release() {
        releaseCodec();
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int decode(Packet packet) {
        if (packet == null) {
            return -1;
        }

        FrameHeader header = packet.header;

        int tempWidth = header.channel;
        int tempHeight = header.layer;

        // Example: a 1920x1080 frame gives 1080 + 15 = 1095, and 1095 >> 4 << 4 = 1088, while 1920
        // stays 1920. A value that is already a multiple of 16 is unchanged.
        if (tempWidth % 16 != 0 || tempHeight % 16 != 0) {
            int s4 = tempWidth + 15;
            s4 = (s4 >> 4) << 4;
            tempWidth = s4;

            s4 = tempHeight + 15;
            s4 = (s4 >> 4) << 4;
            tempHeight = s4;
        }

        if (!configured || tempWidth != width || tempHeight != height) {
            releaseCodec();

            boolean created = createCodec(tempWidth, tempHeight);
            if (!created) {
                LogUtil.error("H264Decoder", "error h264 hw create failed !");
                return -4234;
            }

            width = tempWidth;
            height = tempHeight;
        }

        int decodeVideoLength = -1;

        try {
            decodeVideoLength = decodeFrame(packet.payload, packet.size, packet);

            // Only after more than 100 consecutive inputs have found no free buffer is the codec
            // torn down.
            if (decodeVideoLength == -1 && failedInputCount > 100) {
                releaseCodec();
                LogUtil.error("H264Decoder", "error h264 hw decode failed case input!");
                return -4233;
            }

            firstFrame = false;
        } catch (Exception e) {
            e.printStackTrace();
            releaseCodec();
            LogUtil.error("H264Decoder", "error h264 hw decode failed !");
            return -4233;
        }

        // The input payload returns to its pool only on the success path; the error returns skip
        // it.
        ByteCache.getInstance().putBytes("pool_key_data_h264_" + timestamp, packet.payload);

        return decodeVideoLength;
    }

    /**
     * Returns -1 when the codec is missing or no input buffer is free. Otherwise it returns one
     * less than the number of frames delivered, so a single delivered frame gives 0.
     */
    private int decodeFrame(byte[] data, int length, Packet packet) throws Exception {
        if (this.codec == null || this.bufferInfo == null) {
            return -1;
        }

        int decodeCount = -1;

        ByteBuffer[] inputBuffers = codec.getInputBuffers();

        // The timeout is in microseconds, so this waits up to one second for a free input buffer.
        int inputIndex = codec.dequeueInputBuffer(1000 * 1000);

        ByteBuffer buffer, outBuffer;

        if (inputIndex >= 0) {
            buffer = inputBuffers[inputIndex];

            ((Buffer) buffer).clear();
            buffer.put(data, 0, length);

            // Presentation time is frameCounter * 5 µs, e.g. the 10th input gets 45.
            codec.queueInputBuffer(inputIndex, 0, length, frameCounter * 5, 0);

            frameCounter++;
            failedInputCount = 0;
        } else {
            failedInputCount++;
            return -1;
        }

        // The first output poll waits 50 µs; later polls in the loop do not wait.
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 50);

        while (outputIndex >= 0) {
            if (AndroidVersion.isLollipopOrAbove()) {
                outBuffer = codec.getOutputBuffer(outputIndex);

                // Buffers that are empty, or that arrive while no frame sink is set, are released
                // without conversion and are not counted.
                if (outBuffer == null || bufferInfo.size <= 0 || frameSink == null) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    continue;
                }
            } else {
                ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                if (outputBuffers.length <= outputIndex || bufferInfo.size <= 0 || frameSink == null) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    continue;
                }

                outBuffer = outputBuffers[outputIndex];
            }

            ((Buffer) outBuffer).position(bufferInfo.offset);
            ((Buffer) outBuffer).limit(bufferInfo.offset + bufferInfo.size);

            // 输出数据格式
            if (outputFormatChanged || outputFormat == null) {
                outputFormat = codec.getOutputFormat();
                outputFormatChanged = false;
            }

            int colorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);// 输出格式
            int frameWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);// 图像宽
            int frameHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);// 图片高

            // 解码图像数据
            byte[] outData = ByteCache.getInstance().getBytes("pool_key_data_draw_" + timestamp, bufferInfo.size);

            // 根据解码输出图像格式进行 数据转换
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    ImageConvert.I420BufferCopy(outBuffer, outData, bufferInfo.offset, frameWidth, frameHeight);
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    ImageConvert.NV12BufferToI420(outBuffer, outData, bufferInfo.offset, frameWidth, frameHeight);
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    ImageConvert.YV12BufferToI420(outBuffer, outData, bufferInfo.offset, frameWidth, frameHeight);
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    ImageConvert.NV21BufferToI420(outBuffer, outData, bufferInfo.offset, frameWidth, frameHeight);
                    break;
                // Any other color format throws; decode catches it, releases the codec and returns
                // -4233.
                default:
                    throw new Exception("error source format !");
            }

            Packet outPacket = new Packet();
            // The output packet shares the input packet's header, so the caller's header channel
            // and layer are overwritten with the decoded size.
            outPacket.header = packet.header;
            outPacket.header.channel = (short) frameWidth;
            outPacket.header.layer = (short) frameHeight;
            outPacket.payload = outData;
            outPacket.size = bufferInfo.size;

            frameSink.onFrame(timestamp, outPacket);

            decodeCount++;

            codec.releaseOutputBuffer(outputIndex, true);

            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }

        // A format change ends the drain loop; the flag makes the next decoded buffer reread the
        // format.
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormatChanged = true;
        }

        return decodeCount;
    }

    /**
     * 根据视频宽高创建 MediaCodec
     *
     * @param width  - 播放视频的宽
     * @param height - 播放视频的高
     */
    private boolean createCodec(int width, int height) {
        try {
            codec = MediaCodec.createDecoderByType(mimeType);

            // When a hardware codec is required, a codec is refused if its name is empty, starts
            // with OMX.google, or does not start with OMX; it is released and false is returned.
            if (AndroidVersion.isHardwareCodecRequired()) {
                String name = codec.getName();

                // 不使用软件解码器
                if (TextUtils.isEmpty(name) || name.startsWith("OMX.google") || !name.startsWith("OMX")) {
                    codec.release();
                    codec = null;
                    return false;
                }
            }

            bufferInfo = new BufferInfo();

            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            // Planar YUV 4:2:0 output is requested, but decodeFrame still converts any of four
            // reported formats.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            // Configured with no surface, no crypto and flags 0, so decoded data stays in the
            // output buffers for conversion.
            codec.configure(format, null, null, 0);
            codec.start();

            configured = true;
        } catch (Exception e) {
            e.printStackTrace();

            dropCodec();
            return false;
        }

        return true;
    }

}
