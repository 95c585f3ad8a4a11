package com.wh2007.media.codec;

/**
 * FrameBuffer calls this after every push, and after a pop only when room remains.
 */
public interface StateListener {
    /***
     * Reports whether the stream's frame buffer can take more frames.
     * @param channel id of the stream.
     * @param ready true if the buffer has room; false if frames had to be dropped.
     */
    void onReady(long channel, boolean ready);
}
