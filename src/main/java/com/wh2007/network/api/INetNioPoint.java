package com.wh2007.network.api;

/**
 * One TCP link as seen by its manager and the session: identity, reference count, user data and
 * the raw send queue.
 */
public interface INetNioPoint {
    int connect2(String host, int port, char connType, short connIndex);

    void close2();

    short getPointId();

    char getConnType();

    short getConnIndex();

    /** The server's id for this link, from its 259 reply. */
    short getRemoteId();

    long getServerTime();

    long getUserData();

    void setUserData(long userData);

    int getPendingCount();

    int incPendingCount();

    int decPendingCount();

    /** Queues one complete frame (length and type already written) for sending. */
    int enqueueRaw(short type, byte[] data, int length, boolean withHeader);
}
