package com.wh2007.conf.api;

import com.wh2007.network.api.INetNioPoint;

/**
 * What the room handlers (ConfRoomManager, RoomController) need from the engine.
 */
public interface ConfRoomCallback {
    /** An event for the user interface. */
    int notifyEvent(int eventId, int len, byte[] buf);

    /** A message for module 0 (video), 1 (audio) or 2 (files); 0 when taken. */
    int postMessage(int module, int msgId, byte[] buf, int len);

    /** Looks up a link and takes a reference, given back by releasePoint. */
    INetNioPoint acquirePoint(short pointId);

    void releasePoint(short pointId);

    long getUserId();

    int sendPacket(char connType, short connIndex, short cmd, byte[] buf, int len, boolean reliable);
}
