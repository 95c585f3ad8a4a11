/*
 * Interface for controlling a media stream: it sets quality, size, channel, decoder and sink,
 * encodes and reads blocks, opens a FrameBuffer per stream, reports buffer level, position and
 * offset, and gives the video width, height and frame rate.
 */
package com.wh2007.media.codec;

import com.wh2007.media.buffer.FrameBuffer;

public interface StreamController {

    int setQuality(int quality);

    int setSize(int window, int layer);

    int encodeBlock(int channel, int layer, byte[] data, int size, int offset, int rotate, boolean h264, int hardware);

    int readInto(int offset, byte[] buffer, int size);

    int setDecoder(FrameDecoder decoder);

    int setChannel(short start);

    FrameBuffer openStream(long dataReal, byte isKeyframe);

    void setSink(StreamSink sink);

    int getBufferLevel(int dataReal);

    void start();

    boolean isRunning();

    int setPosition(int dataReal);

    int getOffset(int dataReal);

    int getWidth();

    int getHeight();

    int getFrameRate();
}
