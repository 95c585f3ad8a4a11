/*
 * Builds, posts and removes the ongoing screen-share notification, whose custom layout has close,
 * pause/resume, rotate and stop buttons. showNotification first picks a light or dark layout using
 * NotificationTextColor. On Oreo and later it creates a channel whose id is the notification id
 * and deletes all other channels. It then wires each button to a broadcast Intent from
 * buildActionIntent that carries the current pause and landscape flags. getNotificationId supplies
 * the one id used for the channel, the notify and cancel calls, and the intent extras.
 */
package com.wh2007.common.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.wh2007.common.CommonApplication;
import com.wh2007.common.R;
import com.wh2007.common.error.BaseStatusCodes;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.LogUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 屏幕共享的Notification相关的方法工具类
 */

public class ScreenShareNotifier implements BaseStatusCodes {
    
    /**
     * 显示屏幕共享的Notification
     * @param isPause 是否暂停发流
     * @param isLand 是否横屏
     */
    public static void showNotification(Context context, boolean isPause, boolean isLand) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }


        // Defaults to the white layout; the black one replaces it when the shade's text color is
        // not near black.
        RemoteViews mRemoteViews = new RemoteViews(
                context.getPackageName(), R.layout.notification_screenshare_white);

        if (NotificationTextColor.isDarkTheme(context)) {
            mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_screenshare_black);
        }

        // 标题
        mRemoteViews.setTextViewText(R.id.tv_title, AppInfoUtils.getAppName(CommonApplication.getInstance()));

        NotificationCompat.Builder notification;
        if (AndroidVersion.isOreoOrAbove()) {

            // The channel id is the notification id as text, for example "2007", which is also the
            // only id deleteStaleChannels keeps. Lights, vibration, badge and sound are all turned
            // off for this ongoing notice.
            NotificationChannel channel = new NotificationChannel(String.valueOf(getNotificationId()), AppContext.getString(R.string.act_menu_screen_share), NotificationManager.IMPORTANCE_DEFAULT);
            deleteStaleChannels(manager, context);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(context, String.valueOf(getNotificationId()));

        } else {
            notification = new NotificationCompat.Builder(context);
        }


        // 关闭
        Intent intent = buildActionIntent("action_close_screen_share_notification", isPause, isLand);
        // Request codes 2 and 6 are shared by the play and rotate buttons, but each PendingIntent
        // also differs by action, so they do not replace one another. FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching PendingIntent on each call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_close, pendingIntent);

        // 停止发送or开始发送
        if (isPause) {
            mRemoteViews.setImageViewResource(R.id.iv_play, R.drawable.ic_play);
            // While paused, the button shows the play icon and sends the play action; the extras
            // still record the paused state.
            intent = buildActionIntent("action_play_screen_share_notification", true, isLand);
            pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_play, pendingIntent);
        } else {
            mRemoteViews.setImageViewResource(R.id.iv_play, R.drawable.ic_pause);
            intent = buildActionIntent("action_pause_screen_share_notification", false, isLand);
            pendingIntent = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_play, pendingIntent);
        }

        // 横屏or竖屏
        if (isLand) {
            // The rotate button's icon shows the current orientation, and its action asks for the
            // other one.
            mRemoteViews.setImageViewResource(R.id.iv_rotate, R.drawable.ic_land);
            intent = buildActionIntent("action_port_screen_share_notification", isPause, true);
            pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_rotate, pendingIntent);
        } else {
            mRemoteViews.setImageViewResource(R.id.iv_rotate, R.drawable.ic_port);
            intent = buildActionIntent("action_land_screen_share_notification", isPause, false);
            pendingIntent = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_rotate, pendingIntent);
        }


        // 停止共享
        intent = buildActionIntent("action_stop_screen_share_notification", isPause, isLand);
        pendingIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_stop, pendingIntent);

        // 图标
        if (AndroidVersion.isLollipopOrAbove() && !AndroidVersion.isNougatOrAbove()) {
            // Only Lollipop up to, but not including, Nougat gets the dedicated share icon; older
            // and newer releases use the application icon.
            notification.setSmallIcon(R.drawable.ic_notification_share);
        } else {
            notification.setSmallIcon(CommonApplication.getInstance().getApplicationInfo().icon);
        }

        // The same RemoteViews serve as both normal and expanded content, and setOngoing keeps the
        // notification from being swiped away.
        notification.setContent(mRemoteViews).setColor(Color.parseColor("#222222")).setOngoing(true).setWhen(System.currentTimeMillis()).setCustomBigContentView(mRemoteViews);

        // 设置通知的优先级，值越大优先级越高。 MIN=-2 LOW=-1 NORMAL=0 HIGH=1 MAX=2
        if (AndroidVersion.isJellyBeanOrAbove() && !AndroidVersion.isOreoOrAbove()) {
            // Priority is set only before Oreo; from Oreo on, the channel's importance decides
            // instead.
            notification.setPriority(Notification.PRIORITY_MAX);
        }

        final Notification notify = notification.build();
        manager.notify(getNotificationId(), notify);
	}
    
    public static void collapseStatusBar(Context context) {
        try {
            // Reaches the status bar service by reflection, since its collapse method is not
            // public API. The method name differs after API 16, and any failure is only printed.
            Object statusBarService = context.getSystemService("statusbar");
            if (statusBarService == null) {
                return;
            }
		    Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
            } catch (Exception ex) {
                ex.printStackTrace();
		}
	}

    /*
     * 构建通知按钮的广播Intent
     */
    private static Intent buildActionIntent(String action, boolean isPause, boolean island) {
        // 构造广播Intent
        Intent intent = new Intent();
        // 通知ID
        intent.putExtra("notification_id", getNotificationId());
        // 是否暂停中
        intent.putExtra("notification_pause", isPause);
        //是否横屏
        intent.putExtra("notification_land", island);
        // 设置action
        intent.setAction(action);
        // From Oreo on, the Intent names its receiver class explicitly, because Oreo limits
        // implicit broadcasts to manifest-declared receivers.
        if (AndroidVersion.isOreoOrAbove()) {
            // 显式指定接收者组件
            intent.setComponent(new ComponentName(CommonApplication.getInstance().getPackageName(), "com.wh2007.common.receivers.SSNotificationReceive"));
        }
        return intent;
    }
	
	/*
	 * 清除通知栏
	 */
	public static void cancelNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
		// Cancels by the same id the notification was posted with, then closes the shade and
		// removes every channel except the current one.
		manager.cancel(getNotificationId());
        collapseStatusBar(context);
        deleteStaleChannels(manager, context);
	}


    private static void deleteStaleChannels(NotificationManager manager, Context context) {
        if (AndroidVersion.isOreoOrAbove()) {
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                // Deletes every channel except the one for the current notification id. A failed
                // delete is logged and the loop goes on to the next channel.
                if (channel.getId() != null && !channel.getId().equals(String.valueOf(getNotificationId()))) {
                    try {
                        manager.deleteNotificationChannel(channel.getId());
                    } catch (Exception e) {
                        LogUtil.error("Notification4ShareUtil", "deleteNotificationChannelfaild");
                    }

                }
            }
        }

    }
    public static int getNotificationId() {
        // The id is 2007, plus the OEM id when OemConfig reports an OEM build; an OEM id of 5
        // gives 2012.
        int notificationId = 2007;
        if (OemConfig.isOem()) {
            notificationId = OemConfig.getOemId() + 2007;
        }

        return notificationId;
    }
}
