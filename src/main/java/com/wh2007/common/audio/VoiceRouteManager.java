/*
 * Chooses where call audio plays (loudspeaker, earpiece, wired headset or Bluetooth headset) by
 * switching the speakerphone, Bluetooth SCO and the AudioManager mode, and reports route changes
 * through VoiceCallback. The constructor requests voice-call audio focus and then handles a focus
 * gain at once, which marks the manager active and picks the first route. Later focus changes
 * arrive through onAudioFocusChange. Most route-switching methods depend on the active flag and on
 * the current state. pauseRouting records the route it leaves in preferredState, so
 * applyPreferredRoute can return to it when leaving the speaker. The AudioManager obtained in
 * requestAudioFocus is shared by every method until release clears it, after which the
 * null-checked methods do nothing.
 */
package com.wh2007.common.audio;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.wh2007.open.audio.AudioDevices;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音路由管理类 (通话调用)
 */
@SuppressLint("MissingPermission")
public class VoiceRouteManager implements AudioManager.OnAudioFocusChangeListener, AudioDevices.AudioDeviceChangeListener {

    // 输出路由类型
    private static final int AUDIO_ROUTE_SPEAKER = 0;
    private static final int AUDIO_ROUTE_EARPIECE = 1;
    private static final int AUDIO_ROUTE_HEADSET = 2;
    private static final int AUDIO_ROUTE_BLUETOOTH = 3;

    // 当前输出路由的类型
    private int state = AUDIO_ROUTE_SPEAKER;
    /**
     * Route that applyPreferredRoute tries first when leaving the speaker. It starts as the
     * earpiece, and pauseRouting overwrites it with the route being left.
     */
    private int preferredState = AUDIO_ROUTE_EARPIECE;
    /**
     * Set true on focus gain and false on permanent focus loss. While it is false, the automatic
     * switching methods report onStateChanged(-1, true) and change nothing.
     */
    private boolean active = false;
    /**
     * Null until requestAudioFocus obtains the service, and null again after release.
     * enableSpeakerphone and disableSpeakerphone use it without a null check, so they must only
     * run between those two calls.
     */
    private AudioManager audioManager = null;
    private VoiceCallback focusCallback = null;
    /**
     * Buffer returned by getAvailableRoutes; each call clears and refills this same list instance.
     */
    private List<Integer> availableRoutes;


    /**
     * Order matters here. requestAudioFocus must set audioManager first, because
     * onAudioFocusChange returns early while it is null. The callback must be stored before the
     * simulated AUDIOFOCUS_GAIN, because that gain calls onGain on it. The gain is handled
     * immediately, whatever the focus request returned.
     */
    public VoiceRouteManager(Context context, VoiceCallback callback) {
        this.requestAudioFocus(context);
        this.focusCallback = callback;
        availableRoutes = new ArrayList<>();

        // Below the platform audio device API this manager is not registered for device changes.
        if (AndroidVersion.isAudioDeviceSupported()) {
            AudioDevices.addOnAudioDeviceChangeListener(this);
        }
        // With the initial state SPEAKER, this gain goes through pauseRouting. state becomes -1,
        // preferredState stays the earpiece, the speakerphone is switched on and state returns to
        // SPEAKER.
        this.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Without the device API, communication mode is treated as always allowed; otherwise
     * AudioDevices decides.
     */
    private boolean isCommunicationAllowed() {
        if (!AndroidVersion.isAudioDeviceSupported()) {
            return true;
        }
        return AudioDevices.isCommunicationAvailable();
    }

    /**
     * 设置输出路由 (系统自带方法)
     *
     * @param type AUDIO_ROUTE_SPEAKER：扬声器
     *             AUDIO_ROUTE_EARPIECE：听筒
     *             AUDIO_ROUTE_HEADSET：有线耳机
     *             AUDIO_ROUTE_BLUETOOTH：蓝牙耳机
     */
    public int setAudioRoute(int type) {
        // Return codes, as produced below: 1 when already on the requested route; 3 when the
        // needed device is absent, or, for the earpiece, when a wired headset is plugged in; 2 for
        // an unknown type, after reporting -1; 0 after switching. For example, type 1 with a wired
        // headset on returns 3 and leaves state unchanged. Unlike the automatic methods, this
        // method does not check the active flag, and it reports with isForce false.
        if (type == state) {
            return 1;
        }

        switch (type) {
            case AUDIO_ROUTE_SPEAKER:
                enableSpeakerphone();
                // SCO is stopped whenever a Bluetooth profile is connected, even if the current
                // route was not Bluetooth.
                if (isBluetoothConnected()) {
                    stopBluetoothSco();
                }
                break;
            case AUDIO_ROUTE_EARPIECE:
                if (this.isWiredHeadsetConnected()) {
                    return 3;
                }
                if (isBluetoothConnected()) {
                    stopBluetoothSco();
                }
                // The earpiece route means speakerphone off, no SCO, and the mode chosen by
                // updateAudioMode.
                disableSpeakerphone();
                updateAudioMode();
                break;
            case AUDIO_ROUTE_HEADSET:
                if (!this.isWiredHeadsetConnected()) {
                    return 3;
                }
                this.setCommunicationMode();
                if (isBluetoothConnected()) {
                    stopBluetoothSco();
                }
                disableSpeakerphone();
                break;
            case AUDIO_ROUTE_BLUETOOTH:
                if (!isBluetoothConnected()) {
                    return 3;
                }
                startBluetoothSco();
                disableSpeakerphone();
                break;
            default:
                if (this.focusCallback != null) {
                    this.focusCallback.onStateChanged(-1, false);
                }
                return 2;
        }

        // state changes only after a successful switch; every early return above leaves it as it
        // was.
        this.state = type;

        if (this.focusCallback != null) {
            this.focusCallback.onStateChanged(this.state, false);
        }

        return 0;
    }

    public void disableSpeakerphone() {
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * 工作状态下，动态更新输出路由设备
     * 调用时机：获得音频焦点时
     */
    public void applyPreferredRoute() {
        // Acts only while active and only when the current route is the speaker. In that case it
        // moves off the speaker to the best available non-speaker route.
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (state != AUDIO_ROUTE_SPEAKER) {
            return;
        }
        // 关闭扬声器
        disableSpeakerphone();

        boolean findOutput = true;
        // 选择输出设备
        switch (preferredState) {
            // Earpiece and headset preferences share one order: wired headset first, then
            // Bluetooth. For example, preferredState HEADSET with no cable but a connected
            // Bluetooth profile ends in BLUETOOTH with SCO started.
            case AUDIO_ROUTE_EARPIECE:
            case AUDIO_ROUTE_HEADSET: // 有线耳机
                if (this.isWiredHeadsetConnected()) {
                    state = AUDIO_ROUTE_HEADSET;
                    // 设置输出路由到通话模式
                    this.setCommunicationMode();
                    if (this.focusCallback != null) {
                        this.focusCallback.onStateChanged(state, true);
                    }
                } else if (isBluetoothConnected()) {
                    state = AUDIO_ROUTE_BLUETOOTH;
                    // 启动蓝牙 sco
                    startBluetoothSco();
                    if (this.focusCallback != null) {
                        this.focusCallback.onStateChanged(state, true);
                    }
                } else {
                    findOutput = false;
                }
                break;
            // A Bluetooth preference reverses the order: Bluetooth first, then the wired headset.
            case AUDIO_ROUTE_BLUETOOTH: // 蓝牙耳机
                if (this.isBluetoothConnected()) {
                    state = AUDIO_ROUTE_BLUETOOTH;
                    // 启动蓝牙 sco
                    startBluetoothSco();
                    if (this.focusCallback != null) {
                        this.focusCallback.onStateChanged(state, true);
                    }
                } else if (isWiredHeadsetConnected()) {
                    state = AUDIO_ROUTE_HEADSET;
                    // 设置输出路由到通话模式
                    this.setCommunicationMode();
                    if (this.focusCallback != null) {
                        this.focusCallback.onStateChanged(state, true);
                    }
                } else {
                    findOutput = false;
                }
                break;
            default:
                findOutput = false;
                break;
        }

        // Reached when neither device is present, or when preferredState holds a value outside the
        // route codes.
        if (!findOutput) { // 如果指定的输出路由不可用，选择听筒作为输出设备
            state = AUDIO_ROUTE_EARPIECE;
            // 设置输出路由到通话模式
            this.updateAudioMode();
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(this.state, true);
            }
        }
    }

    public int getAudioRoute() {
        return state;
    }

    public List<Integer> getAvailableRoutes() {
        // The speaker is always listed first. A plugged wired headset replaces the earpiece, and
        // Bluetooth is appended when connected; for example, cable plus Bluetooth gives [0, 2, 3].
        // Callers receive the shared list, which the next call clears.
        availableRoutes.clear();

        availableRoutes.add(AUDIO_ROUTE_SPEAKER);
        if (this.isWiredHeadsetConnected()) {
            availableRoutes.add(AUDIO_ROUTE_HEADSET);
        } else {
            availableRoutes.add(AUDIO_ROUTE_EARPIECE);
        }
        if (this.isBluetoothConnected()) {
            availableRoutes.add(AUDIO_ROUTE_BLUETOOTH);
        }
        return availableRoutes;
    }

    /**
     * Priority is Bluetooth, then the wired headset, then the speaker. It ignores the active flag
     * and the current state, and only the speaker case reports with isForce false.
     */
    public void selectBestRoute() {
        if (this.isBluetoothConnected()) {
            disableSpeakerphone();
            startBluetoothSco();
            state = AUDIO_ROUTE_BLUETOOTH;
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        } else if (this.isWiredHeadsetConnected()) {
            state = AUDIO_ROUTE_HEADSET;
            
            disableSpeakerphone();
            setCommunicationMode();
            
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        } else {
            enableSpeakerphone();
            state = AUDIO_ROUTE_SPEAKER;

            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, false);
            }
        }
    }

    /**
     * 蓝牙是否已连接
     * HEADSET：1，A2DP：2
     */
    public boolean isBluetoothConnected() {
        // Counts as connected when the adapter exists, is enabled, and either the A2DP or the
        // HEADSET profile is connected. A missing or disabled adapter gives false.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isEnabled()) {
            int a2dp = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            return a2dp == BluetoothProfile.STATE_CONNECTED || headset == BluetoothProfile.STATE_CONNECTED;
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * 有线耳机已接入
     */
    public boolean isWiredHeadsetConnected() {
        // Before requestAudioFocus or after release, this reports no headset.
        if (audioManager == null) {
            return false;
        }
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * 重新连接蓝牙 SCO
     */
    public void reconnectBluetooth() {
        // Restarts SCO only when active, a Bluetooth profile is connected and the current route is
        // already Bluetooth. state and the callback are left untouched.
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (!isBluetoothConnected()) {
            return;
        }
        if (state != AUDIO_ROUTE_BLUETOOTH) {
            return;
        }
        // 关闭蓝牙 SCO
        stopBluetoothSco();
        startBluetoothSco();
    }

    /**
     * 从蓝牙设备转换到耳机/其他输出设备
     */
    public void fallbackFromBluetooth() {
        // Leaves the Bluetooth route for the wired headset if one is plugged in, otherwise for the
        // speaker. Nothing happens unless the current route is Bluetooth.
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (state != AUDIO_ROUTE_BLUETOOTH) {
            return;
        }
        //关闭蓝牙 SCO
        stopBluetoothSco();
        if (this.isWiredHeadsetConnected()) {
            this.setCommunicationMode();
            state = AUDIO_ROUTE_HEADSET;
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        } else {
            enableSpeakerphone();
            state = AUDIO_ROUTE_SPEAKER;
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        }
    }

    /**
     * 将输出路由设置到蓝牙
     */
    public void routeToBluetooth() {
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (state == AUDIO_ROUTE_BLUETOOTH) {
            return;
        }
        // Only the speaker needs undoing first. The earpiece and headset routes already have the
        // speakerphone off, because the code that selects them turns it off.
        if (state == AUDIO_ROUTE_SPEAKER) { // 当前为扬声器时先关闭扬声器
            disableSpeakerphone();
        }
        startBluetoothSco();
        state = AUDIO_ROUTE_BLUETOOTH;
        if (this.focusCallback != null) {
            this.focusCallback.onStateChanged(state, true);
        }
    }

    /**
     * 从耳机转换到其他输出设备
     */
    public void fallbackFromWiredRoute() {
        // Mirror of fallbackFromBluetooth: from the headset route it moves to Bluetooth if
        // connected, otherwise to the speaker.
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (state != AUDIO_ROUTE_HEADSET) {
            return;
        }
        if (this.isBluetoothConnected()) {
            startBluetoothSco();
            state = AUDIO_ROUTE_BLUETOOTH;
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        } else {
            enableSpeakerphone();
            state = AUDIO_ROUTE_SPEAKER;
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(state, true);
            }
        }
    }

    /**
     * 将输出路由设置到耳机
     */
    public void routeToWiredHeadset() {
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        if (state == AUDIO_ROUTE_HEADSET) {
            return;
        }
        // Leaving Bluetooth requires stopping SCO before the headset takes over.
        if (state == AUDIO_ROUTE_BLUETOOTH) {
            stopBluetoothSco();
        }
        // applyPreferredRoute turns the speakerphone off, but it may also start and report an
        // interim route. If that route is Bluetooth, its SCO is stopped again, so the callback can
        // fire twice in one call.
        if (state == AUDIO_ROUTE_SPEAKER) { // 当前为扬声器时先按首选路由重新选择
            this.applyPreferredRoute();
            if (state == AUDIO_ROUTE_BLUETOOTH) {
                stopBluetoothSco();
            }
        }
        this.setCommunicationMode();
        state = AUDIO_ROUTE_HEADSET;
        if (this.focusCallback != null) {
            this.focusCallback.onStateChanged(state, true);
        }
    }

    /**
     * Additions are ignored; only onDeviceRemoved reacts to device changes.
     */
    @Override
    public void onDeviceAdded(boolean connected) {

    }

    @Override
    public void onDevicesAdded(AudioDeviceInfo[] devices) {
    }

    @Override
    public void onDevicesRemoved(AudioDeviceInfo[] devices) {
    }

    /**
     * 启动蓝牙 sco
     */
    public void startBluetoothSco() {
        // 允许蓝牙 sco
        try {
            // Starts the SCO link and marks SCO as on. Any exception is printed and swallowed,
            // including a NullPointerException once release has cleared audioManager.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 音频焦点变化回调
     *
     * @param focusChange 当前音频焦点变化的 flag
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ignored once released. Transient loss and ducking only notify the callback; permanent
        // loss deactivates the manager and abandons focus.
        if (audioManager == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            this.focusCallback.onTransientLoss();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.focusCallback.onGain();
            setActive(true);
            // Communication mode is set on every gain, before any route is chosen.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A gain flips the routing. From the speaker, state is first set to -1 so pauseRouting
            // does not return early and keeps preferredState. From any other route, state is set
            // to the speaker so applyPreferredRoute picks a non-speaker route again.
            if (state == AUDIO_ROUTE_SPEAKER) {
                state = -1;
                this.pauseRouting();
            } else {
                state = AUDIO_ROUTE_SPEAKER;
                applyPreferredRoute();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Clearing active first makes later route requests report -1 until focus is gained
            // again.
            setActive(false);
            audioManager.abandonAudioFocus(this);
            this.focusCallback.onLoss();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            this.focusCallback.onDuck();
        }
    }

    /**
     * 设置输出路由到通话模式
     */
    public void setCommunicationMode() {
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * 更新当前音频状态
     */
    public void updateAudioMode() {
        if (audioManager == null) {
            return;
        }
        // With the device API present and no communication device available, the mode falls back
        // to MODE_NORMAL; every other case uses MODE_IN_COMMUNICATION.
        if (AndroidVersion.isAudioDeviceSupported()) {
            if (!this.isCommunicationAllowed()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                return;
            }
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * 打开扬声器
     */
    public void enableSpeakerphone() {
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * 记录当前路由为首选路由，并切换到扬声器
     */
    public void pauseRouting() {
        if (!this.isActive()) {
            if (this.focusCallback != null) {
                this.focusCallback.onStateChanged(-1, true);
            }
            return;
        }
        // Already on the speaker: there is no route to remember and no callback.
        if (state == AUDIO_ROUTE_SPEAKER) {
            return;
        }

        // The route being left becomes the preference. A state outside the route codes, such as
        // the -1 set during focus gain, leaves preferredState unchanged.
        if (state == AUDIO_ROUTE_EARPIECE) {
            preferredState = AUDIO_ROUTE_EARPIECE;
        }
        if (state == AUDIO_ROUTE_HEADSET) {
            preferredState = AUDIO_ROUTE_HEADSET;
        }
        if (state == AUDIO_ROUTE_BLUETOOTH) {
            preferredState = AUDIO_ROUTE_BLUETOOTH;
            // 关闭蓝牙 SCO
            stopBluetoothSco();
        }
        // 启动扬声器
        enableSpeakerphone();
        state = AUDIO_ROUTE_SPEAKER;

        if (this.focusCallback != null) {
            this.focusCallback.onStateChanged(state, true);
        }
    }

    /**
     * 释放管理器对象
     */
    public void release() {
        // The callback is dropped first, so nothing below reports a change. Then the current route
        // is undone (speaker off or SCO stopped), the mode returns to normal, focus is abandoned,
        // and audioManager is cleared so the null-checked methods become no-ops.
        focusCallback = null;
        if (audioManager == null) {
            return;
        }
        switch (state) {
            case AUDIO_ROUTE_SPEAKER:
                disableSpeakerphone();
                break;
            case AUDIO_ROUTE_EARPIECE:
            case AUDIO_ROUTE_HEADSET:
                break;
            case AUDIO_ROUTE_BLUETOOTH:
                stopBluetoothSco();
                break;
            default:
                break;
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(this);
        this.audioManager = null;
    }

    /**
     * 申请音频焦点
     *
     * @param context 上下文
     */
    public void requestAudioFocus(Context context) {
        // Skipped while active, so a repeated request during a call keeps the existing
        // audioManager.
        if (this.isActive()) {
            return;
        }
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            LogUtil.error("VoiceUtil", "VoiceUtils resume failed!");
            return;
        }
        // Requests focus for the voice-call stream; later focus changes are delivered to
        // onAudioFocusChange on this object.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 关闭蓝牙音频 sco
     */
    public void stopBluetoothSco() {
        if (audioManager == null) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onDeviceRemoved(final boolean b) {
        // After a device disappears, only the audio mode is re-evaluated; the route state is not
        // changed here.
        this.updateAudioMode();
    }

    /**
     * 音频输出发生变化的回调
     */
    public interface VoiceCallback {

        /**
         * 当前音频输出状态改变后的回调
         *
         * @param newType 新的输出设备的类型
         * @param isForce 标志位
         */
        void onStateChanged(int newType, boolean isForce);

        /**
         * 失去永久焦点
         */
        void onLoss();

        /**
         * 暂时失去焦点
         */
        void onTransientLoss();

        /**
         * 降低音频混合时
         */
        void onDuck();

        /**
         * 获得焦点
         */
        void onGain();
    }
}
