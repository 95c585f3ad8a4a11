/*
 * Shows an ongoing foreground notification with a single tappable "app stop" line, and removes it
 * when the service is destroyed. onStartCommand picks a notification layout to suit the theme.
 * From Oreo on, it deletes every other notification channel of the app and creates one silent
 * channel keyed by getNotificationId. It then builds the notification and calls startForeground. A
 * tap on the title sends a broadcast whose intent carries that same id. onDestroy collapses the
 * status bar through reflection before dropping the foreground state.
 */
package com.wh2007.meeting.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.wh2007.cloudworld.R;
import com.wh2007.common.CommonApplication;
import com.wh2007.common.audio.NotificationTextColor;
import com.wh2007.common.error.BaseStatusCodes;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.LogUtil;

import java.lang.reflect.Method;

public class AppStopService extends Service implements BaseStatusCodes {

    private static final String TAG = AppStopService.class.getSimpleName();

    /**
     * The "notification_id" extra matches the channel id, so the receiver can tell which
     * notification was tapped. From Oreo on, implicit broadcasts no longer reach receivers
     * declared in the manifest, so the receiver component is set explicitly.
     */
    private static Intent createActionIntent(String action) {
        Intent i = new Intent();
        i.putExtra("notification_id", getNotificationId());
        i.setAction(action);
        if (AndroidVersion.isOreoOrAbove()) {
            i.setComponent(new ComponentName(CommonApplication.getInstance().getPackageName(),
                    "com.wh2007.common.receivers.SSNotificationReceive"));
        }

        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug(TAG, "onBind()");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        LogUtil.debug(TAG, "onDestroy()");

        // Collapsing first closes the shade in case it was opened to tap the notification;
        // stopForeground(true) then also removes the notification.
        collapseStatusBar(getApplicationContext());
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug(TAG, "onStartCommand()");
        Context context = getApplicationContext();

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The white layout is the default and is replaced by the black one only when
            // NotificationTextColor reports a dark theme, so the title stays readable.
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_appstop_white);
            if (NotificationTextColor.isDarkTheme(context)) {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_appstop_black);
            }
            remoteView.setTextViewText(R.id.tv_title, WHApp.getInstance().getString(R.string.notification_app_stop));
            NotificationCompat.Builder builder;
            if (AndroidVersion.isOreoOrAbove()) {
                NotificationChannel stopNC = new NotificationChannel(
                        String.valueOf(getNotificationId()),
                        AppContext.getString(R.string.act_menu_screen_share),
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Every channel except this one is cleared before creating it; creating a channel
                // with an id that already exists only updates that channel.
                removeStaleChannels(nm, context);
                stopNC.enableLights(false);
                stopNC.enableVibration(false);
                stopNC.setShowBadge(false);
                // A null sound together with disabled lights, vibration and badge keeps this
                // ongoing notification silent.
                stopNC.setSound(null, null);
                nm.createNotificationChannel(stopNC);
                builder =
                        new NotificationCompat.Builder(context,
                                String.valueOf(getNotificationId()));
            } else {
                builder =
                        new NotificationCompat.Builder(context);
            }
            if (AndroidVersion.isPie() && !AndroidVersion.isQ()) {
                builder.setSmallIcon(CommonApplication.getInstance().getApplicationInfo().icon);
            } else {
                builder.setSmallIcon(CommonApplication.getInstance().getApplicationInfo().icon);
            }
            // The same RemoteViews is passed as both the collapsed and the expanded content, so
            // the notification looks the same either way.
            builder
                    .setContent(remoteView)
                    .setColor(Color.parseColor("#222222"))
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis())
                    .setCustomBigContentView(remoteView);
            // Priority is set only from Lollipop up to before Oreo; from Oreo on, the channel
            // importance takes its place.
            if (AndroidVersion.isLollipopOrAbove() && !AndroidVersion.isOreoOrAbove()) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
            Notification noti = builder.build();

            PendingIntent pIntent = PendingIntent.getBroadcast(context,
                    8, createActionIntent("action_app_stop_notification"), PendingIntent.FLAG_UPDATE_CURRENT);

            remoteView.setOnClickPendingIntent(R.id.tv_title,
                    pIntent);


            startForeground(110, noti);
        }
        // For a plain Service the default return asks the system to restart the service after it
        // is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    private static void removeStaleChannels(NotificationManager nm, Context context) {
        if (!AndroidVersion.isOreoOrAbove()) {
            return;
        }
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            // The null check comes before equals. Only the channel whose id equals
            // getNotificationId() survives; a failed delete is logged, and the loop goes on to the
            // next channel.
            if (channel.getId() != null && !channel.getId().equals(String.valueOf(getNotificationId()))) {
                try {
                    nm.deleteNotificationChannel(channel.getId());
                } catch (Exception e) {
                    LogUtil.error("AppStopService", "deleteNotificationChannelfaild");
                }
            }
        }
    }

    /**
     * Offset from the OEM id, so an OEM id of 5 gives 2012; the result serves as both the channel
     * id and the tap intent extra.
     */
    public static int getNotificationId() {
        return OemConfig.getOemId() + 2007;
    }

    /**
     * The status bar service has no public collapse call, so the method is looked up by
     * reflection: "collapse" up to API 16, "collapsePanels" afterwards. Any failure, such as a
     * missing method or a denied permission, is caught and printed, so callers never see an
     * exception.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            if (statusBarService == null) {
                return;
            }
            Class<?> statusbarManager = statusBarService.getClass();
            Method collapseStatusBar = null;

            if (android.os.Build.VERSION.SDK_INT <= 16) {
                collapseStatusBar = statusbarManager.getMethod("collapse");
            } else {
                collapseStatusBar = statusbarManager.getMethod("collapsePanels");
            }
            collapseStatusBar.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
