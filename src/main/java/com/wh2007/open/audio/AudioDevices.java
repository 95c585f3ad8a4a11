/*
 * Keeps one static listener list and forwards every system device-change report to each listener,
 * first as the raw device array and then as the input-availability flag.
 * addOnAudioDeviceChangeListener both adds the listener and, on the first call for a given
 * AudioManager, installs the callback that does the forwarding. AppContext.init must have run
 * first, because every path asks AppContext for the context.
 */
package com.wh2007.open.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.wh2007.open.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio device changes (API 23+). The system callback is registered with the first listener (once
 * per AudioManager) and reports on the main thread; the boolean passed with each change is isCommunicationAvailable().
 */
@TargetApi(Build.VERSION_CODES.M)
public final class AudioDevices {
    private static final CopyOnWriteArrayList<AudioDeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static AudioDeviceCallback callback;
    private static AudioManager registeredManager;

    public interface AudioDeviceChangeListener {
        void onDeviceAdded(boolean communicationAvailable);

        void onDeviceRemoved(boolean communicationAvailable);

        void onDevicesAdded(AudioDeviceInfo[] devices);

        void onDevicesRemoved(AudioDeviceInfo[] devices);
    }

    private AudioDevices() {
    }

    private static AudioManager getAudioManager() {
        // Before AppContext.init the context is null and this call throws NullPointerException.
        return (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized, so two threads adding their first listener at once install only one callback.
     * The listener is added before the early return, so later listeners join the existing
     * callback.
     */
    public static synchronized void addOnAudioDeviceChangeListener(AudioDeviceChangeListener listener) {
        listeners.addIfAbsent(listener);
        AudioManager audioManager = getAudioManager();
        if (audioManager == registeredManager) {
            return;
        }
        registeredManager = audioManager;
        callback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Computed once per report, before the loop, so every listener receives the same
                // value; it reflects the inputs present when the callback runs.
                boolean available = isCommunicationAvailable();
                // The copy-on-write list iterates over a snapshot, so a listener added during
                // dispatch first hears the next report.
                for (AudioDeviceChangeListener l : listeners) {
                    l.onDevicesAdded(addedDevices);
                    l.onDeviceAdded(available);
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                boolean available = isCommunicationAvailable();
                for (AudioDeviceChangeListener l : listeners) {
                    l.onDevicesRemoved(removedDevices);
                    l.onDeviceRemoved(available);
                }
            }
        };
        audioManager.registerAudioDeviceCallback(callback, new Handler(Looper.getMainLooper()));
    }

    /**
     * True while a voice input is attached (built-in, wired, Bluetooth SCO or USB microphone).
     */
    public static boolean isCommunicationAvailable() {
        // Only input devices are checked, and the first matching type returns at once. An empty
        // list, or inputs of any other type, gives false.
        for (AudioDeviceInfo device : getAudioManager().getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
