package com.wh2007.network.api;

import java.net.InetSocketAddress;

/**
 * What the link manager reports to the session.
 */
public interface INetNioTcpSink {
    /** A link is up (its 259 arrived): send the login of this link. */
    int sendLogin(short pointId, InetSocketAddress peer);

    /** A link could not connect. */
    int onRequestResult(short pointId, int errCode);

    /** An established link failed. */
    int onRequestFinished(short pointId, int errCode);

    int onPacket(short pointId, short type, byte[] body, int len);

    /** The send queue of a streaming link (type 3, 4 or 5, index 0) is empty. */
    int onDataUpdate(short pointId, char connType, short connIndex);

    /** A send failed. */
    int onStatus(int state, short pointId);
}
