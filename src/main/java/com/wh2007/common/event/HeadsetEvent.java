package com.wh2007.common.event;

/**
 * Posted by HeadsetReceiver with the HEADSET_PLUG "state" extra: 1 plugged in, 0 unplugged.
 */
public class HeadsetEvent {
    private final int state;

    public HeadsetEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
