/*
 * An abstract Application base that sets up app-wide services and broadcast listeners. initCore
 * calls OemConfig.init with the subclass's getOemId first, then starts ConfManager and sets up
 * prefs and a logger named after the OEM. registerListeners adds phone, headset and Bluetooth
 * receivers plus a network listener, and network and foreground changes are reposted as events on
 * the default EventBus. exitApp undoes this through unregisterReceivers and then ends the process.
 */
package com.wh2007.common;

import android.content.IntentFilter;

import com.wh2007.common.event.ForegroundEvent;
import com.wh2007.common.event.NetworkTypeEvent;
import com.wh2007.common.receivers.BluetoothPlugReceiver;
import com.wh2007.common.receivers.HeadsetReceiver;
import com.wh2007.common.receivers.PhoneCallReceiver;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.mvp.app.App;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.LogUtils;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.network.NetworkMonitor;

import org.greenrobot.eventbus.EventBus;

public abstract class CommonApplication extends App implements NetworkMonitor.NetworkChangeListener {
    private PhoneCallReceiver phoneCallReceiver;
    private HeadsetReceiver headsetReceiver;
    private BluetoothPlugReceiver bluetoothReceiver;

    /**
     * Assigned in onCreate after super.onCreate, so getInstance returns null until onCreate has
     * run.
     */
    private static CommonApplication instance;

    public static CommonApplication getInstance() {
        return instance;
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, filter);
    }

    private void registerPhoneCallReceiver() {
        phoneCallReceiver = new PhoneCallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // The highest priority, so this receiver comes first for ordered broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(phoneCallReceiver, filter);
    }

    @Override
    public void onReleaseMode() {
        super.onReleaseMode();
        // The build mode is passed on to ConfManager's debug flag; onDebugMode below sets it to
        // true.
        ConfManager.setDebug(false);
    }

    @Override
    public void onDebugMode() {
        super.onDebugMode();
        ConfManager.setDebug(true);
    }

    @Override
    protected void initCore() {
        super.initCore();

        // OemConfig goes first because the logger set up below takes its name from
        // OemConfig.getOemName().
        OemConfig.init(getOemId(), this);

        ConfManager.init(this);
        ConfManager.getInstance().start();
        PrefsUtils.setApplication(this);
        LogUtils.initLogger(false, OemConfig.getOemName());
    }

    @Override
    protected void initThirdParty() {
        super.initThirdParty();
    }

    @Override
    protected void initServices() {
        super.initServices();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        registerPhoneCallReceiver();
        registerHeadsetReceiver();
        registerBluetoothReceiver();
        NetworkMonitor.addOnNetworkChangeListener(this);
    }


    /**
     * Receivers and services are released before the process is killed.
     */
    public void exitApp() {
        unregisterReceivers();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void registerBluetoothReceiver() {
        bluetoothReceiver = new BluetoothPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Stops ConfManager, closes all activities and releases OemConfig before removing receivers.
     * Each receiver is unregistered only if its field was set, so this also runs when
     * registerListeners never did.
     */
    protected void unregisterReceivers() {
        ConfManager.getInstance().stop();
        AppActivityManager.getInstance().finishAllActivities();
        OemConfig.release();

        if (phoneCallReceiver != null) {
            unregisterReceiver(phoneCallReceiver);
        }

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        NetworkMonitor.removeOnNetworkChangeListener(this);
    }

    /**
     * Supplied by each subclass and handed to OemConfig.init in initCore.
     */
    protected abstract int getOemId();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onForegroundChanged(boolean isFront) {
        // Foreground changes reach other code only as ForegroundEvent posts on the default bus.
        EventBus.getDefault().post(new ForegroundEvent(isFront));
    }

    @Override
    public void onNetworkChanged(int type, boolean isOk) {
        // The network type and its ok flag are reposted unchanged as a NetworkTypeEvent.
        EventBus.getDefault().post(new NetworkTypeEvent(type, isOk));
    }
}
