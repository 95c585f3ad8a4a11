package com.wh2007.common.event;

/**
 * Posted by BluetoothPlugReceiver when a Bluetooth audio device connects (true) or goes away.
 */
public class BlueToothEvent {
    private final boolean connected;

    public BlueToothEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
