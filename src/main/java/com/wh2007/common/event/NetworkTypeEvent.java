package com.wh2007.common.event;

/**
 * Posted by the application on every network change: the network type and whether it is usable.
 */
public class NetworkTypeEvent {
    private final int type;
    private final boolean isOk;

    public NetworkTypeEvent(int type, boolean isOk) {
        this.type = type;
        this.isOk = isOk;
    }
}
