/*
 * Wraps a native H.264 decoder from the ms2 library for one stream. enableHardDecode opens the
 * native handle, and decode returns -1 until that has happened. Each decode passes the packet
 * payload to native code. On success it reads the picture size, copies the picture into a pooled
 * buffer and hands it to the FrameCallback. The input payload is always returned to ByteCache.
 * release closes the handle and drops the callback.
 */
package com.wh2007.media.stream;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.codec.FrameCallback;
import com.wh2007.open.util.LogUtil;

import java.util.concurrent.locks.ReentrantLock;

public class H264Decoder implements VideoDecoder {
    static {
        System.loadLibrary("ms2");
        // The lock is static, so opening and closing are serialized across every decoder instance.
        decoderLock = new ReentrantLock();
    }

    private long streamId;
    private int handle;
    private FrameCallback frameListener;
    /**
     * Stays true only until the first Decode call, whether or not that call succeeds.
     */
    private boolean fresh;
    private static ReentrantLock decoderLock;

    public H264Decoder(long streamId) {
        handle = 0;
        fresh = true;
        this.streamId = streamId;
    }

    private void copyYuv(byte[] yuv) {
        if (handle == 0) {
            return;
        }
        GetYUVData(handle, yuv);
    }

    private int readHeight() {
        if (handle == 0) {
            return 0;
        }
        return GetHeight(handle);
    }

    private int readWidth() {
        if (handle == 0) {
            return 0;
        }
        return GetWidth(handle);
    }

    /**
     * Opens a handle only when none exists, so repeated calls keep the same decoder.
     */
    @Override
    public void enableHardDecode() {
        LogUtil.error("H264Decoder", "use soft decode");
        decoderLock.lock();
        try {
            if (handle == 0) {
                handle = this.Open();
            }
        } finally {
            decoderLock.unlock();
        }
    }

    @Override
    public boolean isFirstFrame() {
        return fresh;
    }

    /**
     * handle is set to 0 in finally even when nothing was open, and the callback is dropped after
     * the lock is released.
     */
    @Override
    public void release() {
        decoderLock.lock();
        try {
            if (handle == 0) {
                return;
            }
            this.Close(handle);
        } finally {
            handle = 0;
            decoderLock.unlock();
            frameListener = null;
        }
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public long getTimestamp() {
        return streamId;
    }

    @Override
    public void setFrameSink(FrameCallback listener) {
        this.frameListener = listener;
    }

    @Override
    public int decode(Packet NAL) {
        if (NAL == null || handle == 0) {
            return -1;
        }
        int w = 0, h = 0, ret = 0;
        byte[] decodedData = null;
        try {
            ret = Decode(handle, NAL.payload, NAL.size, NAL.header.keyFrame);
            // Cleared before the result is checked, so a failed first decode still counts.
            fresh = false;
            if (ret >= 0) {
                w = readWidth();
                h = readHeight();
                // A zero width or height means no picture is available, and no buffer is taken.
                if (w * h != 0) {
                    // The buffer size is width times height times 3, shifted right by 1: for 640
                    // by 480 that is 921600 shifted to 460800 bytes.
                    decodedData = ByteCache.getInstance().getBytes("pool_key_data_draw_" + streamId, (w * h * 3 >> 1));
                    copyYuv(decodedData);
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path after the handle check, including the early return of -1, so the
            // input payload always goes back to the pool.
            ByteCache.getInstance().putBytes("pool_key_data_h264_" + streamId, NAL.payload);
        }
        if (frameListener != null && decodedData != null && w != 0 && h != 0) {
            Packet decodeData = new Packet();
            // The new packet shares the input's header object, and its channel and layer fields
            // are overwritten with the width and height.
            decodeData.header = NAL.header;
            decodeData.header.channel = (short) w;
            decodeData.header.layer = (short) h;
            decodeData.payload = decodedData;
            decodeData.size = w * h * 3 >> 1;
            frameListener.onFrame(streamId, decodeData);
        } else if (decodedData != null) {
            ByteCache.getInstance().putBytes("pool_key_data_draw_" + streamId, decodedData);
        }
        return ret;
    }

    public native int Open();

    public native int Decode(int pDecoder, byte[] buffer, int len, boolean info);

    public native int GetYUVData(int pDecoder, byte[] yuv);

    public native int GetWidth(int pDecoder);

    public native int GetHeight(int pDecoder);

    public native int Close(int pDecoder);
}
