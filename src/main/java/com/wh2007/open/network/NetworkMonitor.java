/*
 * Turns connectivity broadcasts into change callbacks without repeats, using a static listener
 * list. Listeners may be added or removed before or after start; only broadcasts arriving after
 * start are seen.
 */
package com.wh2007.open.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connectivity broadcast from start on and tells the listeners the active network's
 * type (ConnectivityManager.TYPE_*, -1 for none) and whether it is connected, on every change.
 */
public final class NetworkMonitor {
    private static final CopyOnWriteArrayList<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * -2 is a type the receiver never produces, so the first broadcast always differs and is
     * reported.
     */
    private static int lastType = -2;
    private static boolean lastOk;

    public interface NetworkChangeListener {
        void onNetworkChanged(int type, boolean isOk);
    }

    private NetworkMonitor() {
    }

    public static synchronized void start(Application app) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                int type = info == null ? -1 : info.getType();
                boolean ok = info != null && info.isConnected();
                // A repeat of the same type and state is dropped. For example, two broadcasts in a
                // row for Wi-Fi (1) connected give a single callback.
                if (type == lastType && ok == lastOk) {
                    return;
                }
                lastType = type;
                lastOk = ok;
                // Runs on the main thread, where a receiver registered without a handler is
                // called. The copy-on-write snapshot means a listener added during the loop misses
                // this change.
                for (NetworkChangeListener listener : listeners) {
                    listener.onNetworkChanged(type, ok);
                }
            }
        };
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addOnNetworkChangeListener(NetworkChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeOnNetworkChangeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }
}
