package com.wh2007.network.api;

/**
 * The link manager as used by the session. getPoint and newPoint take a reference that
 * closePoint gives back.
 */
public interface INetNioTcp {
    void setSink(INetNioTcpSink sink);

    void stop();

    void clear();

    INetNioPoint newPoint();

    INetNioPoint getPoint(short pointId);

    void closePoint(short pointId);

    /** Closes the link whatever its references. */
    void disconnectPoint(short pointId);

    boolean isReady(short pointId);

    int send(short pointId, short cmd, byte[] body, int len, boolean reliable);
}
