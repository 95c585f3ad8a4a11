package com.wh2007.conf.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.config.AvDeviceConfig;
import app.config.CameraControlConfig;
import app.config.CameraSettings;
import app.config.IndexedName;
import app.config.RoomInfo;
import app.config.SubtitleStyle;
import app.config.UserInfo;
import app.config.VideoSettings;
import app.config.VolumeSettings;

import com.wh2007.base.draw.ShortConsumer;
import com.wh2007.conf.api.ConfigApi;
import com.wh2007.conf.api.ConfigNotifier;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.buffer.VideoCodecManager;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.open.AppContext;
import com.wh2007.open.network.NetworkMonitor;
import com.wh2007.scrshare.engine.ScrShareAdapter;
import com.wh2007.scrshare.engine.ScrShareManager;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ConfigApi 的代理，并把回调分发给已注册的 ConfigNotifier。
 */
public final class ConfManager {

    /**
     * Double-checked locking in getInstance relies on this field being volatile, so a second
     * thread never sees a half-built instance.
     */
    private volatile static ConfManager instance;

    /**
     * Written only while holding the ConfSession2.class monitor. It is volatile so that start()
     * can skip the lock on its fast path once a session exists.
     */
    private volatile ConfigApi impl = null;

    /**
     * One list shared by every notify method. snapshotListeners fills it and returns it, the
     * dispatch loop walks it, and the caller clears it afterwards.
     */
    private LinkedList<ConfigNotifier> snapshot = new LinkedList<>();
    /**
     * The registered listeners, guarded by lock. The list may hold the same listener more than
     * once, and that listener is then called once per entry.
     */
    private LinkedList<ConfigNotifier> listeners = new LinkedList<>();

    private ReentrantLock lock = new ReentrantLock();

    private ConfManager() {
    }

    /**
     * Lazily created singleton. Only the first call on a null instance takes the class lock.
     */
    public static ConfManager getInstance() {
        if (instance == null) {
            synchronized (ConfManager.class) {
                if (instance == null) {
                    instance = new ConfManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static setup, kept apart from start(). The instance methods that call checkInstalled throw
     * IllegalStateException until AppContext reports itself installed.
     */
    public static void init(Application app) {
        AppContext.init(app);
        NetworkMonitor.start(app);
    }

    /**
     * The int is narrowed to short, so only its low 16 bits survive; for example 65537 becomes 1.
     * The same mode goes to both the video codec and screen sharing, so the two stay in step.
     */
    public static void setChannel(int channel) {
        short mode = (short) channel;
        VideoCodecManager.setStreamMode(mode);
        ScrShareManager.setStreamMode(mode);
    }

    /**
     * Reads the mode back from the codec side only.
     */
    public static short getStreamMode() {
        return VideoCodecManager.getStreamMode();
    }

    public static void setDebug(boolean debug) {
        AppContext.setDebug(debug);
    }

    public static void setLogEnabled(boolean enabled) {
        AppContext.setLogEnabled(enabled);
    }

    /**
     * Every instance entry point that reaches impl runs this check first. The listener add and
     * remove methods and the notify methods skip it.
     */
    private void checkInstalled() {
        if (!AppContext.isInstalled()) {
            throw new IllegalStateException("ConfManager has not been initialed! pls to call method 'ConfManager.install()' first!");
        }
    }

    /**
     * 返回已启动的 impl，未启动时抛出异常。
     */
    private ConfigApi requireImpl() {
        // Runs before the started check, so a missing install is reported ahead of a missing
        // start().
        checkInstalled();

        // This is the same monitor used by start() and stopImpl(). A caller therefore never gets
        // an instance that is still inside startTimers or already past stopAll.
        synchronized (ConfSession2.class) {
            if (impl == null) {
                throw new IllegalStateException("ConfManager has not been started! pls to call method 'ConfManager.start()' first!");
            }
            return impl;
        }
    }

    /**
     * 停止并丢弃 impl，然后通知监听者。
     *
     * @param fromEvent true 表示由会话事件触发，false 表示由 stop() 触发
     */
    private void stopImpl(boolean fromEvent) {
        // Even the stop path needs an installed context. Stopping before install throws instead of
        // being a no-op.
        checkInstalled();

        // stopAll runs while the monitor is held, so requireImpl callers block until the session
        // is fully stopped and impl is null.
        synchronized (ConfSession2.class) {
            if (impl != null) {
                impl.stopAll();
                impl = null;
            }
        }

        // Listeners are told on every call, even when impl was already null. A second stop() or a
        // session-ending event after stop() therefore delivers notifySessionStopped again.
        notifySessionStopped(fromEvent);
    }

    /**
     * The int is narrowed to short, so values above 32767 wrap around; for example 70000 becomes
     * 4464.
     */
    public static void setMaxDecodeLoad(int threadCount) {
        VideoCodecManager.setMaxDecodeLoad((short) threadCount);
    }

    @Deprecated
    public static void consume(int value) {
        // The int is narrowed to short before it is passed on, with the same wrap as
        // setMaxDecodeLoad.
        ShortConsumer.consume((short) value);
    }

    @TargetApi(21)
    public void startScreenShare() {
        requireImpl().startScreenShare();
    }

    public void flush() {
        requireImpl().flush();
    }

    public void release() {
        requireImpl().release();
    }

    public void reset() {
        requireImpl().reset();
    }

    public void close() {
        requireImpl().close();
    }

    /**
     * 启动 impl，已启动时不做任何事。
     */
    public void start() {
        // An instance that is already running is kept as it is, and nothing is restarted.
        checkInstalled();

        // This unsynchronized read is the fast path. The check is repeated under the monitor so
        // that two concurrent starts create only one session.
        if (impl == null) {
            synchronized (ConfSession2.class) {
                if (impl == null) {
                    // impl is published before startTimers returns. requireImpl waits on the same
                    // monitor, so no caller gets it until the timers have started.
                    impl = new ConfSession2();
                    impl.startTimers();
                }
            }
        }
    }

    public void stop() {
        // false tells listeners that the stop was requested by the app rather than caused by a
        // session event.
        stopImpl(false);
    }

    @TargetApi(21)
    public void stopScreenShare() {
        requireImpl().stopScreenShare();
    }

    @TargetApi(21)
    public int getScreenShareState() {
        return requireImpl().getScreenShareState();
    }

    public void syncNow() {
        requireImpl().syncNow();
    }

    public int getCount() {
        return requireImpl().getCount();
    }

    public UserInfo getUser(long userId) {
        return requireImpl().getUser(userId);
    }

    public boolean hasItem(long id) {
        return requireImpl().hasItem(id);
    }

    public ArrayList<FileShareItem> getFileShares() {
        return requireImpl().getFileShares();
    }

    public long getRoomId() {
        return requireImpl().getRoomId();
    }

    public long getSelfId() {
        return requireImpl().getSelfId();
    }

    public long getHostId() {
        return requireImpl().getHostId();
    }

    public String getName() {
        return requireImpl().getName();
    }

    public RoomInfo getRoomInfo() {
        return requireImpl().getRoomInfo();
    }

    public long getOwnerId() {
        return requireImpl().getOwnerId();
    }

    public void leaveRoom() {
        requireImpl().leaveRoom();
    }

    public ScrShareAdapter getScrShareInfo() {
        return requireImpl().getScrShareInfo();
    }

    public long getConfId() {
        return requireImpl().getConfId();
    }

    public void stopCapture() {
        requireImpl().stopCapture();
    }

    public String getNickName() {
        return requireImpl().getNickName();
    }

    public String getPassword() {
        return requireImpl().getPassword();
    }

    public int getLevel() {
        return requireImpl().getLevel();
    }

    public HashMap<Long, String> getNames() {
        return requireImpl().getNames();
    }

    public boolean isRunning() {
        return requireImpl().isRunning();
    }

    public void clearCache() {
        requireImpl().clearCache();
    }

    public void createRoom(String name, String nickName, String pwd, int type) {
        requireImpl().createRoom(name, nickName, pwd, type);
    }

    public int getSizeOf(long id) {
        return requireImpl().getSizeOf(id);
    }

    public int getIntOfByte(long id, byte codec) {
        return requireImpl().getIntOfByte(id, codec);
    }

    public void setFlag(long id, byte flag) {
        requireImpl().setFlag(id, flag);
    }

    public boolean isValid(long id) {
        return requireImpl().isValid(id);
    }

    public boolean isPresent(long id) {
        return requireImpl().isPresent(id);
    }

    public ArrayList<CameraConfig> getCameras() {
        return requireImpl().getCameras();
    }

    public int getCountOf(long id) {
        return requireImpl().getCountOf(id);
    }

    public int getValue(int key, int defValue) {
        return requireImpl().getValue(key, defValue);
    }

    public void setValue(int key, int value) {
        // The started check comes first, so calling this before start() throws that error rather
        // than a camera type error.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(value);

        api.setValue(key, value);
    }

    public void setString(String name, int value, String nickName, int pwd) {
        requireImpl().setString(name, value, nickName, pwd);
    }

    public int getIntFor(long id, int field) {
        return requireImpl().getIntFor(id, field);
    }

    public int getIntAt(int what) {
        return requireImpl().getIntAt(what);
    }

    public int getFlag(boolean next) {
        return requireImpl().getFlag(next);
    }

    public ArrayList<UserInfo> getUsers() {
        return requireImpl().getUsers();
    }

    public ArrayList<CameraConfig> getHardwareDevices() {
        return requireImpl().getHardwareDevices();
    }

    public void applyItem(long id) {
        requireImpl().applyItem(id);
    }

    public int getIdOf(String filePath) {
        return requireImpl().getIdOf(filePath);
    }

    public void refresh() {
        requireImpl().refresh();
    }

    public void selectItem(int what) {
        requireImpl().selectItem(what);
    }

    public int getIntValue(int index) {
        return requireImpl().getIntValue(index);
    }

    public int getIntByIndex(int index) {
        return requireImpl().getIntByIndex(index);
    }

    public void setEnabled(boolean enabled) {
        requireImpl().setEnabled(enabled);
    }

    @TargetApi(21)
    public void pauseScreenShare() {
        requireImpl().pauseScreenShare();
    }

    public ArrayList<FileShareItem> getSharedFiles() {
        return requireImpl().getSharedFiles();
    }

    public void setStringAt(int what, String nickName) {
        requireImpl().setStringAt(what, nickName);
    }

    public void setPair(String first, String second) {
        requireImpl().setPair(first, second);
    }

    public int setBoolFor(long id, boolean value) {
        return requireImpl().setBoolFor(id, value);
    }

    public int setTriple(int cameraId, int action, int resource) {
        // Both arguments are checked before anything reaches impl. action is checked before
        // resource, so when both are bad the error is about action.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(action);
        CameraConfig.checkDataAngle(resource);

        return api.setTriple(cameraId, action, resource);
    }

    public int queryList(boolean flag, ArrayList<Long> ids, int kind) {
        return requireImpl().queryList(flag, ids, kind);
    }

    public void updateMark(MarkMoveInfo markMoveInfo) {
        requireImpl().updateMark(markMoveInfo);
    }

    public boolean setName(long id, String name) {
        return requireImpl().setName(id, name);
    }

    public int setTripleB(int position, int value, int definition) {
        // definition is checked before value, which is the reverse of the parameter order. When
        // both are invalid, the error names the resolution.
        ConfigApi api = requireImpl();
        CameraConfig.checkResolution(definition);
        CameraConfig.checkCameraType(value);

        return api.setTripleB(position, value, definition);
    }

    public int getBoolResult(long id, boolean value) {
        return requireImpl().getBoolResult(id, value);
    }

    public int setStrings(long meetingNumber, String nickName, String pwd) {
        return requireImpl().setStrings(meetingNumber, nickName, pwd);
    }

    public ArrayList<Integer> getIntList(int what, int type) {
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(type);

        return api.getIntList(what, type);
    }

    public int loadFile(File file) {
        return requireImpl().loadFile(file);
    }

    public int updateUser(long id, String first, String second, String third) {
        return requireImpl().updateUser(id, first, second, third);
    }

    public FrameBuffer getMedia(long token, byte kind) {
        return requireImpl().getMedia(token, kind);
    }

    public int getIntOf(long id) {
        return requireImpl().getIntOf(id);
    }

    public void setMediaListener(MediaEventListener listener) {
        requireImpl().setMediaListener(listener);
    }

    public void requestHost() {
        requireImpl().requestHost();
    }

    @TargetApi(21)
    public void prepareScreenCapture(Activity activity, int width, int height, int dpi, int bitRate, int frameRate) {
        // This is checked before requireImpl. A null or finishing Activity fails with
        // IllegalArgumentException even when no session has been started.
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("Activity Unavailable!");
        }
        requireImpl().prepareScreenCapture(activity, width, height, dpi, bitRate, frameRate);
    }

    @TargetApi(21)
    public void onCaptureResult(int resultCode, Intent data) {
        requireImpl().onCaptureResult(resultCode, data);
    }

    public void addMark(MarkMoveInfo markMoveInfo) {
        requireImpl().addMark(markMoveInfo);
    }

    public int queryFull(boolean label, String what, int what1, boolean orderBy, boolean desc, boolean database, int kind, String userName, long number, ArrayList<Long> array) {
        return requireImpl().queryFull(label, what, what1, orderBy, desc, database, kind, userName, number, array);
    }

    public void setIntList(long id, int type, ArrayList<Integer> values, int from, int to) {
        requireImpl().setIntList(id, type, values, from, to);
    }

    public int getIntPair(long id, int first, int second) {
        return requireImpl().getIntPair(id, first, second);
    }

    public int openCamera(CameraConfig camera) {
        // Unlike prepareScreenCapture, the started check runs before the null check here. A null
        // camera before start() therefore reports the session error.
        ConfigApi api = requireImpl();
        if (camera == null) {
            throw new IllegalArgumentException("The CameraInfo can't be null !");
        }
        return api.openCamera(camera);
    }

    public int getTripleA(int objId, int kind, int values) {
        ConfigApi api = requireImpl();
        // The fps check runs before the kind check, which is the reverse of the parameter order.
        CameraConfig.checkFps(values);
        CameraConfig.checkCameraType(kind);

        return api.getTripleA(objId, kind, values);
    }

    public boolean hasFlag(long id, byte flag) {
        return requireImpl().hasFlag(id, flag);
    }

    public int getIntPairA(int mode, int type) {
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(type);

        return api.getIntPairA(mode, type);
    }

    /**
     * Removes only the first matching entry, so a listener added twice still receives callbacks
     * once more. Removing a listener that is not registered does nothing.
     */
    public void removeListener(ConfigNotifier listener) {
        lock.lock();
        try {
            if (listeners == null) {
                return;
            }
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Duplicates are not filtered. Adding the same listener twice makes it receive every event
     * twice.
     */
    public void addListener(ConfigNotifier listener) {
        lock.lock();
        try {
            if (listeners == null) {
                listeners = new LinkedList<>();
            }
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The listeners are copied under the lock and the callbacks run outside it. A listener added
     * or removed during a callback only takes effect from the next notification.
     */
    private LinkedList<ConfigNotifier> snapshotListeners() {
        //在锁内复制监听者，回调在锁外执行
        snapshot.clear();
        // The clear above runs before the lock is taken. It also empties whatever a previous
        // dispatch left behind when a listener threw before that dispatch reached its own clear.
        lock.lock();
        try {
            snapshot.addAll(listeners);
        } finally {
            lock.unlock();
        }
        return snapshot;
    }

    void notifyFinish() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        // There is no try/catch around the callbacks. An exception from one listener propagates to
        // the caller, and the listeners after it are not called for this event. The same holds for
        // every notify method below.
        for (ConfigNotifier listener : tmp) {
            listener.notifyFinish();
        }
        tmp.clear();
    }

    void notifyReset() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyReset();
        }
        tmp.clear();
    }

    void notifyStop() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyStop();
        }
        tmp.clear();
    }

    void notifyResume() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyResume();
        }
        tmp.clear();
    }

    void notifyPause() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPause();
        }
        tmp.clear();
    }

    void notifyClose() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyClose();
        }
        tmp.clear();
    }

    void notifyKickedOut(short code, long id) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // By the time these callbacks run, impl is null and notifySessionStopped(true) has already
        // been delivered. Proxy calls from here throw IllegalStateException unless start() has
        // been called again.
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyKickedOut(code, id);
        }
        tmp.clear();
    }

    void notifyItemAdded(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemAdded(id);
        }
        tmp.clear();
    }

    void notifyItemUpdated(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemUpdated(id);
        }
        tmp.clear();
    }

    void notifyItemRemoved(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemRemoved(id);
        }
        tmp.clear();
    }

    void notifyItemSelected(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemSelected(id);
        }
        tmp.clear();
    }

    void notifyItemShown(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemShown(id);
        }
        tmp.clear();
    }

    void notifyItemHidden(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemHidden(id);
        }
        tmp.clear();
    }

    void notifyItemCleared(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyItemCleared(id);
        }
        tmp.clear();
    }

    void notifyPairChanged(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairAdded(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairAdded(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairRemoved(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairRemoved(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairUpdated(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairUpdated(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairMoved(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairMoved(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairSelected(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairSelected(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairCleared(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairCleared(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairStarted(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairStarted(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairStopped(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairStopped(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairPaused(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairPaused(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairResumed(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairResumed(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairFailed(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyPairFailed(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyUserJoined(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserJoined(event, id);
        }
        tmp.clear();
    }

    void notifyUserLeft(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserLeft(event, id);
        }
        tmp.clear();
    }

    void notifyUserUpdated(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserUpdated(event, id);
        }
        tmp.clear();
    }

    void notifyHostChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyHostChanged(event, id);
        }
        tmp.clear();
    }

    void notifySpeakerChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifySpeakerChanged(event, id);
        }
        tmp.clear();
    }

    void notifyMicRequested(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMicRequested(event, id);
        }
        tmp.clear();
    }

    void notifyMicReleased(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMicReleased(event, id);
        }
        tmp.clear();
    }

    void notifyCameraChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraChanged(event, id);
        }
        tmp.clear();
    }

    void notifyVideoSizeChanged(int event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            // The int event is narrowed to short for the listener, so values above 32767 wrap to
            // negative; for example 32768 becomes -32768.
            listener.notifyVideoSizeChanged((short) event, arg1, arg2);
        }
        tmp.clear();
    }

    void notifyShareSizeChanged(short event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyShareSizeChanged(event, arg1, arg2);
        }
        tmp.clear();
    }

    void notifyLayoutChanged(short event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyLayoutChanged(event, arg1, arg2);
        }
        tmp.clear();
    }

    /**
     * The parameter is fromEvent from stopImpl. true means a kick-out, a failed login or a closed
     * room ended the session, and false means stop() did.
     */
    private void notifySessionStopped(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifySessionStopped(state);
        }
        tmp.clear();
    }

    void notifyNetworkChanged(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyNetworkChanged(state);
        }
        tmp.clear();
    }

    void notifyRecordingChanged(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRecordingChanged(state);
        }
        tmp.clear();
    }

    void notifyError(short event) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyError(event);
        }
        tmp.clear();
    }

    void notifyLoginFailed(short event) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // impl has already been stopped and cleared, so listeners here see
        // notifySessionStopped(true) before notifyLoginFailed.
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyLoginFailed(event);
        }
        tmp.clear();
    }

    void notifyRoomClosed(short event) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // impl has already been stopped and cleared, so listeners here see
        // notifySessionStopped(true) before notifyRoomClosed.
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoomClosed(event);
        }
        tmp.clear();
    }

    void notifyStatus(short event) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyStatus(event);
        }
        tmp.clear();
    }

    void notifyCameraOpened(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraOpened(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraClosed(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraClosed(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraRequested(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraRequested(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraRejected(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraRejected(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyVideoOpened(short event, long id, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyVideoOpened(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyVideoClosed(short event, long id, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyVideoClosed(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyAudioOpened(short event, long id1, long id2, boolean ok) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyAudioOpened(event, id1, id2, ok);
        }
        tmp.clear();
    }

    void notifyAudioClosed(short event, long id1, long id2, boolean ok) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyAudioClosed(event, id1, id2, ok);
        }
        tmp.clear();
    }

    void notifyMessageSent(short event, long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMessageSent(event, id1, id2, str);
        }
        tmp.clear();
    }

    void notifyMessageReceived(short event, long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMessageReceived(event, id1, id2, str);
        }
        tmp.clear();
    }

    void notifyDeviceOpened(short event, long id, byte state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyDeviceOpened(event, id, state);
        }
        tmp.clear();
    }

    void notifyDeviceClosed(short event, long id, byte state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyDeviceClosed(event, id, state);
        }
        tmp.clear();
    }

    void notifyNameChanged(long id, String name) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyNameChanged(id, name);
        }
        tmp.clear();
    }

    void notifyStreamModeChanged(short event, short code, short sizeMode) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyStreamModeChanged(event, code, sizeMode);
        }
        tmp.clear();
    }

    void notifyUserStateChanged(long id, boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserStateChanged(id, state);
        }
        tmp.clear();
    }

    void notifyHostTransferred(long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyHostTransferred(id1, id2);
        }
        tmp.clear();
    }

    void notifyUserMoved(long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserMoved(id1, id2);
        }
        tmp.clear();
    }

    void notifyNotice(short event, String text) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyNotice(event, text);
        }
        tmp.clear();
    }

    void notifyFileShares(short event, ArrayList<FileShareItem> existing, ArrayList<FileShareItem> abort) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyFileShares(event, existing, abort);
        }
        tmp.clear();
    }

    void notifyRoleChanged(int what, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoleChanged(what, id);
        }
        tmp.clear();
    }

    void notifySubtitle(short event, SubtitleStyle style) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifySubtitle(event, style);
        }
        tmp.clear();
    }

    void notifyUserRenamed(short event, long id, String name) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserRenamed(event, id, name);
        }
        tmp.clear();
    }

    void notifyChatMessage(long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyChatMessage(id1, id2, str);
        }
        tmp.clear();
    }

    void notifyVolumeChanged(long id1, long id2, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyVolumeChanged(id1, id2, arg2);
        }
        tmp.clear();
    }

    void notifyVideoResized(long id1, long id2, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyVideoResized(id1, id2, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyMediaResized(long id1, long id2, byte arg2, int arg3, int arg4) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMediaResized(id1, id2, arg2, arg3, arg4);
        }
        tmp.clear();
    }

    void notifyRoomInvite(long id1, long id2, boolean arg2, String arg3, int arg4, boolean arg5, boolean arg6, boolean arg7, int arg8, String arg9) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoomInvite(id1, id2, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
        tmp.clear();
    }

    void notifyFileReceived(long id1, long id2, String str, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyFileReceived(id1, id2, str, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyUserLevel(long id, int level) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserLevel(id, level);
        }
        tmp.clear();
    }

    void notifyMarkMoved(long roomId, MarkMoveInfo info) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyMarkMoved(roomId, info);
        }
        tmp.clear();
    }

    void notifyVideoListChanged(long objId, ArrayList<CameraSettings> users, ArrayList<CameraSettings> broadcasters, VideoSettings current) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyVideoListChanged(objId, users, broadcasters, current);
        }
        tmp.clear();
    }

    void notifyAvDevice(AvDeviceConfig config) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyAvDevice(config);
        }
        tmp.clear();
    }

    void notifyAudioListChanged(long id, ArrayList<IndexedName> first, ArrayList<IndexedName> second, VolumeSettings settings) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyAudioListChanged(id, first, second, settings);
        }
        tmp.clear();
    }

    void notifyCameraControl(long id, byte code, String text, CameraControlConfig config) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyCameraControl(id, code, text, config);
        }
        tmp.clear();
    }

    void notifyDeviceState(short event, long id, byte arg2, byte arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyDeviceState(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyUserInfo(long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserInfo(id, user);
        }
        tmp.clear();
    }

    void notifyInviteResult(int what, long id, String number, boolean started) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyInviteResult(what, id, number, started);
        }
        tmp.clear();
    }

    void notifyUserChanged(short event, int what, long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserChanged(event, what, id, user);
        }
        tmp.clear();
    }

    void notifyUserAdded(short event, long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyUserAdded(event, id, user);
        }
        tmp.clear();
    }

    void notifyRoomList(short event, int index, ArrayList<RoomInfo> list) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoomList(event, index, list);
        }
        tmp.clear();
    }

    void notifyRoomChanged(short event, int what, long id, RoomInfo room) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoomChanged(event, what, id, room);
        }
        tmp.clear();
    }

    void notifyRoomName(String roomName, String roomNickName) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.notifyRoomName(roomName, roomNickName);
        }
        tmp.clear();
    }
}
