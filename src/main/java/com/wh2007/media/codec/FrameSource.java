/*
 * Interface that gives a timestamp and takes payload bytes with a header, channel and length.
 */
package com.wh2007.media.codec;

import com.wh2007.include.packet.FrameHeader;

public interface FrameSource {

    long getTimestamp();

    void fill(byte[] payload, int size, FrameHeader header, byte channel, long length);
}
