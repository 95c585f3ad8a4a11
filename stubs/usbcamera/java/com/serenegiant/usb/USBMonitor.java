/*
 * Stand-in for com.serenegiant.usb.USBMonitor of the UVCCamera library (libuvccamera), which
 * cannot be had here. It watches the USB devices that Android's UsbManager reports: register()
 * reports the devices already attached through onAttach, attach/detach broadcasts give
 * onAttach/onDetach (onDisconnect first for a connected device), and requestPermission leads to
 * onConnect (permission held or granted) or onCancel (denied). Only the members the app calls.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * An opened device: the device and its connection.
     */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        private UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager manager;
    private final HashMap<String, UsbControlBlock> connected = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect(device);
                    } else {
                        listener.onCancel(device);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbControlBlock block;
                    synchronized (USBMonitor.this) {
                        block = connected.remove(device.getDeviceName());
                    }
                    if (block != null) {
                        if (block.connection != null) {
                            block.connection.close();
                        }
                        listener.onDisconnect(device, block);
                    }
                    listener.onDetach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                listener.onAttach(device);
            }
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public synchronized boolean isRegistered() {
        return receiver != null;
    }

    /**
     * Closes the open connections and stops watching.
     */
    public void destroy() {
        unregister();
        synchronized (this) {
            for (UsbControlBlock block : connected.values()) {
                if (block.connection != null) {
                    block.connection.close();
                }
            }
            connected.clear();
        }
    }

    /**
     * Returns true when the request could not be made (no device or no USB service).
     */
    public boolean requestPermission(UsbDevice device) {
        if (device == null || manager == null) {
            return true;
        }
        if (manager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        }
        return false;
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew;
        synchronized (this) {
            block = connected.get(device.getDeviceName());
            createNew = block == null;
            if (createNew) {
                block = new UsbControlBlock(device, manager.openDevice(device));
                connected.put(device.getDeviceName(), block);
            }
        }
        // This stub calls onConnect right away, on the thread that called requestPermission or on
        // the thread running the permission broadcast. The library's USBMonitor instead posts
        // onConnect to its own worker thread, so listener code here runs before requestPermission
        // returns.
        listener.onConnect(device, block, createNew);
    }
}
