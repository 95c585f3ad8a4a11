package com.wh2007.media.stream;

import com.wh2007.include.packet.Packet;
import com.wh2007.media.codec.FrameCallback;

/**
 * Decoded frames go to the FrameCallback given by setFrameSink, tagged with the value getTimestamp
 * returns.
 */
public interface VideoDecoder {

    void setFrameSink(FrameCallback frameSink);

    void enableHardDecode();

    /**
     * 解码
     * @param packet the video frame packet
     * @return negative on input error, decode failure or when no frame was decoded
     */
    int decode(Packet packet);

    boolean isFirstFrame();

    /**
     * 返回异步解码器标记 true:异步解码器 false:同步解码器
     * @return boolean
     */
    boolean isAsync();

    /**
     * 返回解码器对应的时间戳
     * @return long
     */
    long getTimestamp();

    /**
     * 释放解码字段
     */
    void release();

}
