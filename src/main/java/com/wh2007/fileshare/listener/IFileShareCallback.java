package com.wh2007.fileshare.listener;

/**
 * What the file-share manager and its sessions need from the engine.
 */
public interface IFileShareCallback {
    int sendPacket(char connType, short connIndex, short cmd, byte[] buf, int len, boolean reliable);

    void sendEvent(int eventId, int len, byte[] buf);

    int getLocalId();
}
