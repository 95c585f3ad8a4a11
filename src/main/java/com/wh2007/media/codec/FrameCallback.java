/*
 * Callback that receives one Packet together with the id of the stream it belongs to.
 */
package com.wh2007.media.codec;

import com.wh2007.include.packet.Packet;

public interface FrameCallback {
    void onFrame(long channel, Packet packet);
}
