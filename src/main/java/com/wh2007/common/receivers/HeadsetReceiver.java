/*
 * Forwards headset plug broadcasts as HeadsetEvent on the default EventBus.
 */
package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wh2007.common.event.HeadsetEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Reposts HEADSET_PLUG as HeadsetEvent with its "state" extra (1 plugged in, 0 unplugged).
 */
public class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a "state" extra nothing is posted, so the 0 default below never stands in for a
        // missing value.
        if (intent != null && intent.hasExtra("state")) {
            EventBus.getDefault().post(new HeadsetEvent(intent.getIntExtra("state", 0)));
        }
    }
}
