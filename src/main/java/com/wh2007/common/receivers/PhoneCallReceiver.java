package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wh2007.common.event.PhoneCallEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Reposts outgoing-call and phone-state broadcasts as PhoneCallEvent (the room reads the call
 * state itself).
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            EventBus.getDefault().post(new PhoneCallEvent(intent.getAction()));
        }
    }
}
