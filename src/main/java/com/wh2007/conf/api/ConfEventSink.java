package com.wh2007.conf.api;

import com.wh2007.network.api.INetNioPoint;

/**
 * What the session (ConfSession) reports to the engine.
 */
public interface ConfEventSink {
    /** Login result of a link (263 reply), or its connect error. */
    int onRequestResult(INetNioPoint point, int errCode);

    /** Every packet other than a login reply. */
    int onPacket(short pointId, short type, byte[] buf, int len);

    /** The send queue of a streaming link is empty. */
    void onDataUpdate(short pointId, char connType, short connIndex);

    /** A send failed. */
    void onStatus(int state, short pointId);

    /** An established link ended with an error. */
    int onRequestEnd(INetNioPoint point);
}
