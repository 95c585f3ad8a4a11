package com.wh2007.media.frame;

/**
 * One I420 camera picture queued for H264EncodeTask; its size follows from width and height, so
 * length and pts are not kept. reset forces a key frame and drops the frames still queued; end
 * stops the task.
 */
public class EncodedFrame {
    private final byte[] data;
    private final int width;
    private final int height;
    private final boolean reset;
    private final boolean end;

    public EncodedFrame(byte[] data, int length, int pts, int width, int height, boolean reset, boolean end) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.reset = reset;
        this.end = end;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Two bits per pixel per second, e.g. 614400 bit/s at 640x480.
     */
    public int getBitRate() {
        return width * height * 2;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean isEnd() {
        return end;
    }
}
