/*
 * Interface that can be set to a channel and receives payload bytes with their FrameHeader.
 */
package com.wh2007.media.codec;

import com.wh2007.include.packet.FrameHeader;

public interface PacketSink {

    void seek(long channel);

    void write(byte[] payload, int size, FrameHeader header);

}
