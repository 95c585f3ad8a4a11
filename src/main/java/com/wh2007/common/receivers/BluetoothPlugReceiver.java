/*
 * Turns Bluetooth broadcasts into BlueToothEvent posts on the default EventBus, from either
 * connection-state changes or adapter state changes.
 */
package com.wh2007.common.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wh2007.common.event.BlueToothEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Reposts Bluetooth connection changes as BlueToothEvent: connected when a device connects,
 * disconnected when it disconnects or the adapter turns off.
 */
public class BluetoothPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // -1 is not a connection state, so an intent without this extra posts nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
            // Intermediate states such as connecting or disconnecting are ignored, and only the
            // two end states post.
            if (state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_DISCONNECTED) {
                EventBus.getDefault().post(new BlueToothEvent(state == BluetoothAdapter.STATE_CONNECTED));
            }
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            // This covers any other action whose EXTRA_STATE equals STATE_OFF; other adapter
            // states post nothing.
            EventBus.getDefault().post(new BlueToothEvent(false));
        }
    }
}
