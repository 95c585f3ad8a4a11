/*
 * Turns notification-action broadcasts into NotificationEvent posts on the default EventBus. Each
 * event carries the intent's action plus the pause and land flags from its extras. Broadcasts with
 * no action, or whose notification id differs from ScreenShareNotifier's current id, are dropped.
 */
package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.common.event.NotificationEvent;
import com.wh2007.common.error.BaseStatusCodes;

import org.greenrobot.eventbus.EventBus;

/**
 * 通知栏点击事件监听普通广播
 */
public class SSNotificationReceive extends BroadcastReceiver implements BaseStatusCodes {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Missing extras default to -1 and false, so an intent without an id passes only when the
        // notifier's id is also -1.
        int id = intent.getIntExtra("notification_id", -1);
        boolean pause = intent.getBooleanExtra("notification_pause", false);
        boolean land = intent.getBooleanExtra("notification_land", false);

        if (id != ScreenShareNotifier.getNotificationId()) {
            return;
        }

        NotificationEvent ne = new NotificationEvent(action);
        ne.setPause(pause);
        ne.setLand(land);
        EventBus.getDefault().post(ne);
    }
}
