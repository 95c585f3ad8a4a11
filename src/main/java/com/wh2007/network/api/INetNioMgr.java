package com.wh2007.network.api;

import java.net.InetSocketAddress;

/**
 * What a link reports to its manager.
 */
public interface INetNioMgr {
    String registerWorker(Runnable worker, char connType);

    void onDisconnect(String taskKey, Runnable worker);

    /** code 0: the link is up; else the connect error. */
    int onConnect(int code, InetSocketAddress addr, short pointId);

    int onError(int code, short pointId);

    /** The link's send queue is empty. */
    int flushPoint(int code, short pointId);

    int onSendFailed(int code, short pointId);

    /** A received frame (with its 4 header bytes); lenField is its length field. */
    int receivePacket(int from, byte[] frame, int frameLen, short pointId, short type, int lenField);

    /** A bandwidth-probe link (type 0xFD) is up. */
    int onPointOpen(short pointId, InetSocketAddress addr);

    /** A bandwidth-probe answer (type 6). */
    int onHeartbeat(short pointId, short type, byte[] frame, int len);
}
