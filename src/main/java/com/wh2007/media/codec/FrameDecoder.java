/*
 * Interface for a component that accepts frame data tagged with a kind, channel, window and key
 * flag, reads data back in blocks, and answers timestamp, frame count and seek queries.
 */
package com.wh2007.media.codec;

import com.wh2007.include.packet.FrameHeader;

public interface FrameDecoder {

    int encodeFrame(char what, short channel, short window, byte[] data, int size, boolean key);

    int encodeFrameWithInfo(char what, short channel, short window, byte[] data, int size, boolean key, FrameHeader header);

    int readBlock(int offset, int size, byte[] buffer);

    long getTimestamp();

    int getFrameCount();

    boolean hasFrame(long timestamp);

    boolean isSeekable(long timestamp);

}
