/*
 * Wraps a single conference session object in a process-wide singleton and passes session events
 * on to registered ConfigNotifier listeners. Static methods set global switches (application
 * context, network monitoring, stream mode, decode load, debug and logging) and need no started
 * session. Most instance methods first check that init has run and that start has created the
 * ConfSession2 held in impl, then forward the call. stop, or a session-ending event, discards
 * impl, so forwarded calls throw IllegalStateException until start runs again. impl is guarded by
 * the ConfSession2 class monitor and the listener list by its own ReentrantLock, which notify
 * methods hold only while copying the list.
 */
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
import com.wh2007.scrshare.adapter.ScrShareAdapter;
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
     * Created lazily by getInstance. It is volatile so that a thread seeing a non-null value
     * outside the synchronized block also sees the fully constructed object.
     */
    private volatile static ConfManager instance;

    /**
     * Null before start, and again after stop or a session-ending event. It is read and written
     * under the ConfSession2 class monitor, and volatile lets start test it before taking that
     * monitor.
     */
    private volatile ConfigApi impl = null;

    /**
     * Registered callbacks in insertion order, which is also the order of dispatch. Duplicates are
     * kept, so a listener added twice is called twice for each event.
     */
    private LinkedList<ConfigNotifier> listeners = new LinkedList<>();

    /**
     * Guards only the listeners field. It is never held while a listener callback runs.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ConfManager() {
    }

    /**
     * Double-checked locking: the unsynchronized test skips the monitor once the instance exists,
     * and the second test inside it stops two racing first callers from each creating one.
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
     * Static and independent of the singleton. It has to run before any instance method that calls
     * checkInstalled, and it also starts network monitoring with the given application.
     */
    public static void init(Application app) {
        AppContext.init(app);
        NetworkMonitor.start(app);
    }

    public static void setChannel(int channel) {
        // The int is narrowed to short by dropping its high bits, so 65537 becomes 1 and 32768
        // becomes -32768. The same value goes to both the video codec and the screen-share engine,
        // so the two use one mode.
        short mode = (short) channel;
        VideoCodecManager.setStreamMode(mode);
        ScrShareManager.setStreamMode(mode);
    }

    /**
     * Reads the mode back from the video codec side only. After setChannel, both sides hold the
     * same value.
     */
    public static short getStreamMode() {
        return VideoCodecManager.getStreamMode();
    }

    /**
     * These static flags are passed straight to AppContext and need neither init nor a started
     * session in this class.
     */
    public static void setDebug(boolean debug) {
        AppContext.setDebug(debug);
    }

    public static void setLogEnabled(boolean enabled) {
        AppContext.setLogEnabled(enabled);
    }

    /**
     * Shared first step of requireImpl, stopImpl and start. It runs before any session check, so
     * when neither init nor start has run, the error names init.
     */
    private void checkInstalled() {
        if (!AppContext.isInstalled()) {
            throw new IllegalStateException("ConfManager has not been initialed! pls to call method 'ConfManager.init(Application)' first!");
        }
    }

    /**
     * 返回已启动的 impl，未启动时抛出异常。
     */
    private ConfigApi requireImpl() {
        checkInstalled();

        // Holding the same monitor as start and stopImpl means this read cannot interleave with
        // stopAll and the clearing of impl. The returned reference is then used by the caller
        // outside the monitor.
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
        checkInstalled();

        // stopAll runs under the monitor, so requireImpl cannot hand the instance out
        // mid-shutdown. impl is then nulled, so forwarded calls throw until start is called again.
        synchronized (ConfSession2.class) {
            if (impl != null) {
                impl.stopAll();
                impl = null;
            }
        }

        // Runs outside the monitor, and runs even when impl was already null, so calling stop
        // twice delivers onSessionStopped(false) twice. For session-ending events, listeners get
        // onSessionStopped(true) before the event-specific callback.
        notifySessionStopped(fromEvent);
    }

    /**
     * Static and needs no session. The count is narrowed to short, so 70000 arrives as 4464 (70000
     * minus 65536).
     */
    public static void setMaxDecodeLoad(int threadCount) {
        VideoCodecManager.setMaxDecodeLoad((short) threadCount);
    }

    @Deprecated
    public static void consume(int value) {
        // Narrowed to short like setChannel before being passed on.
        ShortConsumer.consume((short) value);
    }

    @TargetApi(21)
    public int startScreenShare() {
        return requireImpl().startScreenShare();
    }

    /**
     * A plain forward, like most methods below: requireImpl throws IllegalStateException if init
     * or start has not run; otherwise the call and its result pass straight through.
     */
    public void flush() {
        requireImpl().flush();
    }

    public void resetShare() {
        requireImpl().resetShare();
    }

    public void applySpeech() {
        requireImpl().applySpeech();
    }

    public void close() {
        requireImpl().close();
    }

    /**
     * 启动 impl，已启动时不做任何事。
     */
    public void start() {
        // Double-checked like getInstance. The first test avoids the monitor when a session
        // already exists, so repeated start calls return without effect.
        checkInstalled();

        if (impl == null) {
            synchronized (ConfSession2.class) {
                if (impl == null) {
                    // ConfSession2 is the only implementation created here. startTimers runs while
                    // the monitor is held, so requireImpl in other threads waits until it returns.
                    impl = new ConfSession2();
                    impl.startTimers();
                }
            }
        }
    }

    public void stop() {
        // false marks a caller-requested stop, as opposed to the true passed by the session-ending
        // notify methods.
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

    public long getLocalUserId() {
        return requireImpl().getLocalUserId();
    }

    public long getSpeakerId() {
        return requireImpl().getSpeakerId();
    }

    public String getName() {
        return requireImpl().getName();
    }

    public RoomInfo getRoomInfo() {
        return requireImpl().getRoomInfo();
    }

    public long getShareOwnerId() {
        return requireImpl().getShareOwnerId();
    }

    public void leaveRoom() {
        requireImpl().leaveRoom();
    }

    public ScrShareAdapter getShareAdapter() {
        return requireImpl().getShareAdapter();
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

    public int getVideoState() {
        return requireImpl().getVideoState();
    }

    public HashMap<Long, String> getWaitingUsers() {
        return requireImpl().getWaitingUsers();
    }

    public boolean isSharing() {
        return requireImpl().isSharing();
    }

    public void clearCache() {
        requireImpl().clearCache();
    }

    public void connectAccount(String name, String password, String host, int port) {
        requireImpl().connectAccount(name, password, host, port);
    }

    public int deleteFile(long id) {
        return requireImpl().deleteFile(id);
    }

    public int openDevice(long userId, byte index) {
        return requireImpl().openDevice(userId, index);
    }

    public void closeDevice(long userId, byte index) {
        requireImpl().closeDevice(userId, index);
    }

    public boolean isSpeaker(long id) {
        return requireImpl().isSpeaker(id);
    }

    public boolean isFileDownloaded(long id) {
        return requireImpl().isFileDownloaded(id);
    }

    public ArrayList<CameraConfig> getCameras() {
        return requireImpl().getCameras();
    }

    public int getCountOf(long id) {
        return requireImpl().getCountOf(id);
    }

    public int getValue(int index, int value) {
        return requireImpl().getValue(index, value);
    }

    public void setValue(int cameraId, int cameraType) {
        // requireImpl runs before the camera-type check, so with no session the error is
        // IllegalStateException even when cameraType is also bad.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(cameraType);

        api.setValue(cameraId, cameraType);
    }

    public void connect(String nickName, int inviteCode, String host, int port) {
        requireImpl().connect(nickName, inviteCode, host, port);
    }

    public int getIntFor(long id, int field) {
        return requireImpl().getIntFor(id, field);
    }

    public int getIntAt(int what) {
        return requireImpl().getIntAt(what);
    }

    public int switchViewMode(boolean next) {
        return requireImpl().switchViewMode(next);
    }

    public ArrayList<UserInfo> getUserList() {
        return requireImpl().getUserList();
    }

    public ArrayList<CameraConfig> getOpenCameras() {
        return requireImpl().getOpenCameras();
    }

    public void refuseShare(long id) {
        requireImpl().refuseShare(id);
    }

    public int getIdOf(String password) {
        return requireImpl().getIdOf(password);
    }

    public void refresh() {
        requireImpl().refresh();
    }

    public void selectItem(int what) {
        requireImpl().selectItem(what);
    }

    public int setRoomType(int index) {
        return requireImpl().setRoomType(index);
    }

    public int getIntByIndex(int index) {
        return requireImpl().getIntByIndex(index);
    }

    public void setCaptureEnabled(boolean enabled) {
        requireImpl().setCaptureEnabled(enabled);
    }

    @TargetApi(21)
    public void pauseScreenShare() {
        requireImpl().pauseScreenShare();
    }

    public ArrayList<FileShareItem> getDownloadFiles() {
        return requireImpl().getDownloadFiles();
    }

    public void setStringAt(int roomId, String password) {
        requireImpl().setStringAt(roomId, password);
    }

    public void setPair(String first, String second) {
        requireImpl().setPair(first, second);
    }

    public int setBoolFor(long id, boolean value) {
        return requireImpl().setBoolFor(id, value);
    }

    public int setTriple(int cameraId, int cameraType, int angle) {
        // Both arguments are checked before anything reaches impl. cameraType is checked before
        // angle, so when both are bad the error is about cameraType.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(cameraType);
        CameraConfig.checkDataAngle(angle);

        return api.setTriple(cameraId, cameraType, angle);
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

    public int setVideoSize(int cameraId, int cameraType, int size) {
        // size is checked before cameraType, which is the reverse of the parameter order. When
        // both are invalid, the error names the resolution.
        ConfigApi api = requireImpl();
        CameraConfig.checkResolution(size);
        CameraConfig.checkCameraType(cameraType);

        return api.setVideoSize(cameraId, cameraType, size);
    }

    public int getBoolResult(long id, boolean value) {
        return requireImpl().getBoolResult(id, value);
    }

    public int setStrings(long fileId, String dirPath, String fileName) {
        return requireImpl().setStrings(fileId, dirPath, fileName);
    }

    public ArrayList<Integer> getIntList(int what, int type) {
        // Only type is checked here; what passes to impl without a local check.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(type);

        return api.getIntList(what, type);
    }

    public int shareFile(File file) {
        return requireImpl().shareFile(file);
    }

    public int updateUser(long id, String first, String second, String third) {
        return requireImpl().updateUser(id, first, second, third);
    }

    /**
     * Returns whatever impl provides; this layer keeps no copy of the buffer.
     */
    public FrameBuffer getFrameBuffer(long userId, byte index) {
        return requireImpl().getFrameBuffer(userId, index);
    }

    public int cancelSpeech(long id) {
        return requireImpl().cancelSpeech(id);
    }

    public void setMediaListener(MediaEventListener listener) {
        requireImpl().setMediaListener(listener);
    }

    public void requestHost() {
        requireImpl().requestHost();
    }

    @TargetApi(21)
    public void prepareScreenCapture(Activity activity, int requestCode, int frameRate, int keyInterval, int smallIcon, int largeIcon) {
        // Unlike openCamera, the argument check comes before requireImpl, so a null or finishing
        // activity throws IllegalArgumentException even when no session was started. isFinishing
        // is never called on null because the null test short-circuits.
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("Activity Unavailable!");
        }
        requireImpl().prepareScreenCapture(activity, requestCode, frameRate, keyInterval, smallIcon, largeIcon);
    }

    @TargetApi(21)
    public void onCaptureResult(int resultCode, Intent data) {
        requireImpl().onCaptureResult(resultCode, data);
    }

    public void addMark(MarkMoveInfo markMoveInfo) {
        requireImpl().addMark(markMoveInfo);
    }

    /**
     * All ten arguments are forwarded in the same positions with no local checks, so an order
     * change has to be made here and in the impl call together.
     */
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
        ConfigApi api = requireImpl();
        // The session check runs before the null check, so with no session a null camera yields
        // IllegalStateException rather than IllegalArgumentException.
        if (camera == null) {
            throw new IllegalArgumentException("The CameraInfo can't be null !");
        }
        return api.openCamera(camera);
    }

    public int setFps(int cameraId, int cameraType, int fps) {
        ConfigApi api = requireImpl();
        // The fps check runs before the cameraType check, which is the reverse of the parameter order.
        CameraConfig.checkFps(fps);
        CameraConfig.checkCameraType(cameraType);

        return api.setFps(cameraId, cameraType, fps);
    }

    public boolean isDeviceOpen(long userId, byte index) {
        return requireImpl().isDeviceOpen(userId, index);
    }

    public int getIntPairA(int mode, int type) {
        // Same order as getIntList: session first, then the camera type.
        ConfigApi api = requireImpl();
        CameraConfig.checkCameraType(type);

        return api.getIntPairA(mode, type);
    }

    public void sendHeartbeat() {
        requireImpl().sendHeartbeat();
    }

    public void pauseAudio() {
        requireImpl().pauseAudio();
    }

    public void resumeAudio() {
        requireImpl().resumeAudio();
    }

    public void restartAudio() {
        requireImpl().restartAudio();
    }

    public void onPhoneCall() {
        requireImpl().onPhoneCall();
    }

    public void startRecord() {
        requireImpl().startRecord();
    }

    public void pauseCapture() {
        requireImpl().pauseCapture();
    }

    public void stopCountdown() {
        requireImpl().stopCountdown();
    }

    public void removeListener(ConfigNotifier listener) {
        lock.lock();
        try {
            // A null list means nothing is registered, so removal returns quietly instead of
            // failing.
            if (listeners == null) {
                return;
            }
            // LinkedList.remove drops only the first equal entry, so a listener added twice needs
            // two removes to stop all of its callbacks.
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    public void addListener(ConfigNotifier listener) {
        lock.lock();
        try {
            // Re-creates the list if it is null, matching the null tolerance in removeListener.
            if (listeners == null) {
                listeners = new LinkedList<>();
            }
            // No duplicate check: registering the same listener twice doubles its callbacks.
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    private LinkedList<ConfigNotifier> snapshotListeners() {
        //在锁内复制监听者，回调在锁外执行
        // a new copy per notification: engine threads may notify at the same time
        LinkedList<ConfigNotifier> snapshot = new LinkedList<>();
        // The lock covers only the copy, so a callback may call addListener or removeListener
        // without blocking. Such a change affects the next event, not the one being delivered.
        lock.lock();
        try {
            snapshot.addAll(listeners);
        } finally {
            lock.unlock();
        }
        // The returned list is referenced only by the calling notify method.
        return snapshot;
    }

    /**
     * Package-private, so only code in this package can raise the event. Listeners are called in
     * registration order on the calling thread.
     */
    void notifyFinish() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLeaveRequest();
        }
        // Clearing the local copy drops its references to the listeners; nothing else holds this
        // list.
        tmp.clear();
    }

    void notifyReset() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onReconnecting();
        }
        tmp.clear();
    }

    /**
     * Only notifies listeners through onFocusReleased; impl is not stopped here, in contrast to
     * stopImpl.
     */
    void notifyStop() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFocusReleased();
        }
        tmp.clear();
    }

    void notifyResume() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onReconnected();
        }
        tmp.clear();
    }

    void notifyPause() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPause2();
        }
        tmp.clear();
    }

    /**
     * Does not touch impl, unlike notifyRoomClosed, so the session stays usable after
     * onRoomDeleted is delivered.
     */
    void notifyClose() {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onRoomDeleted();
        }
        tmp.clear();
    }

    void notifyKickedOut(short code, long id) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // The snapshot is taken after stopImpl, so listeners receive onSessionStopped(true) and
        // then onCountDeleted. Inside either callback requireImpl already throws, so a call such
        // as getRoomId there raises IllegalStateException.
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onCountDeleted(code, id);
        }
        tmp.clear();
    }

    /**
     * Listeners receive this event through onServerTime. Each notify method is paired with its
     * callback only by the call in its body, not by matching names.
     */
    void notifyItemAdded(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onServerTime(id);
        }
        tmp.clear();
    }

    void notifyItemUpdated(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onOperationChanged(id);
        }
        tmp.clear();
    }

    void notifyItemRemoved(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onOperatorLeft(id);
        }
        tmp.clear();
    }

    void notifyItemSelected(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onRoomClosed(id);
        }
        tmp.clear();
    }

    void notifyItemShown(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onOpResult(id);
        }
        tmp.clear();
    }

    void notifyItemHidden(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.sendUserStatus(id);
        }
        tmp.clear();
    }

    void notifyItemCleared(long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onHostChanged(id);
        }
        tmp.clear();
    }

    /**
     * The pair methods from here through notifyPairFailed have one shape: two ints forwarded in
     * the same order to one callback per listener, with no checks on either value.
     */
    void notifyPairChanged(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPrivilegeChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairAdded(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFrameChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairRemoved(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPrivilegeUpdate(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairUpdated(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMediaPrivilege(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairMoved(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSyncStateChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairSelected(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onScreenChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairCleared(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPrivilegeFlagChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairStarted(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onNetworkStateChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairStopped(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLevelChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairPaused(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onQualityChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairResumed(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSizeChanged(newKey, newValue);
        }
        tmp.clear();
    }

    void notifyPairFailed(int newKey, int newValue) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMuteChanged(newKey, newValue);
        }
        tmp.clear();
    }

    /**
     * The short event and long id pass through unchanged. This calls the two-argument
     * onFileResult, while notifyMessageReceived reaches the four-argument overload.
     */
    void notifyUserJoined(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFileResult(event, id);
        }
        tmp.clear();
    }

    void notifyUserLeft(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFileStateResult(event, id);
        }
        tmp.clear();
    }

    void notifyUserUpdated(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMeetingResult(event, id);
        }
        tmp.clear();
    }

    void notifyHostChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onRoleResult(event, id);
        }
        tmp.clear();
    }

    void notifySpeakerChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserResult(event, id);
        }
        tmp.clear();
    }

    void notifyMicRequested(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onAudioResult(event, id);
        }
        tmp.clear();
    }

    void notifyMicReleased(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMediaResult(event, id);
        }
        tmp.clear();
    }

    void notifyCameraChanged(short event, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onVideoResult(event, id);
        }
        tmp.clear();
    }

    void notifyVideoSizeChanged(int event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            // The event arrives as an int and is narrowed to short for each listener, so 65541 is
            // delivered as 5. The two size arguments stay ints.
            listener.onCameraChanged((short) event, arg1, arg2);
        }
        tmp.clear();
    }

    /**
     * Unlike notifyVideoSizeChanged, the event is already a short here and needs no narrowing.
     */
    void notifyShareSizeChanged(short event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPrivilegeResult(event, arg1, arg2);
        }
        tmp.clear();
    }

    void notifyLayoutChanged(short event, int arg1, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLayoutResult(event, arg1, arg2);
        }
        tmp.clear();
    }

    /**
     * Private, and raised only by stopImpl: true for session-ending events and false for stop().
     */
    private void notifySessionStopped(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSessionStopped(state);
        }
        tmp.clear();
    }

    void notifyNetworkChanged(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onForceModeChanged(state);
        }
        tmp.clear();
    }

    void notifyRecordingChanged(boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLockChanged(state);
        }
        tmp.clear();
    }

    /**
     * Only reports the code. Unlike notifyLoginFailed, it leaves the session running.
     */
    void notifyError(short event) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onErrorCode(event);
        }
        tmp.clear();
    }

    void notifyLoginFailed(short event) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // As with notifyKickedOut, impl is gone before onPasswordChanged reaches listeners, and
        // they have already received onSessionStopped(true).
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onPasswordChanged(event);
        }
        tmp.clear();
    }

    void notifyRoomClosed(short event) {
        //会话已结束，先停止 impl
        stopImpl(true);

        // The third session-ending event. stopImpl ran first, so onBanned follows
        // onSessionStopped(true), and start must be called again before any forwarded method
        // works.
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onBanned(event);
        }
        tmp.clear();
    }

    /**
     * Not session-ending: impl stays in place while onLoginResult is delivered.
     */
    void notifyStatus(short event) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLoginResult(event);
        }
        tmp.clear();
    }

    void notifyCameraOpened(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSpeakerResult(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraClosed(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onCancelSpeakResult(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraRequested(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onDestinationResult(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyCameraRejected(short event, long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onOperationResult(event, id1, id2);
        }
        tmp.clear();
    }

    void notifyVideoOpened(short event, long id, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserStatusChanged(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyVideoClosed(short event, long id, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserInfoUpdated(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyAudioOpened(short event, long id1, long id2, boolean ok) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onGrantResult(event, id1, id2, ok);
        }
        tmp.clear();
    }

    void notifyAudioClosed(short event, long id1, long id2, boolean ok) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onAnswer(event, id1, id2, ok);
        }
        tmp.clear();
    }

    /**
     * The string is passed by reference, without copying or a null check.
     */
    void notifyMessageSent(short event, long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onDestinationMessageResult(event, id1, id2, str);
        }
        tmp.clear();
    }

    /**
     * Uses the four-argument onFileResult overload; notifyUserJoined calls the two-argument one.
     */
    void notifyMessageReceived(short event, long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFileResult(event, id1, id2, str);
        }
        tmp.clear();
    }

    /**
     * The byte state arrives unchanged; no range is imposed at this layer.
     */
    void notifyDeviceOpened(short event, long id, byte state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onVideoIndexResult(event, id, state);
        }
        tmp.clear();
    }

    void notifyDeviceClosed(short event, long id, byte state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onIndexChanged(event, id, state);
        }
        tmp.clear();
    }

    void notifyNameChanged(long id, String name) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMessageReceived(id, name);
        }
        tmp.clear();
    }

    /**
     * All three shorts are passed through in their original order.
     */
    void notifyStreamModeChanged(short event, short code, short sizeMode) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onConnectionChanged(event, code, sizeMode);
        }
        tmp.clear();
    }

    void notifyUserStateChanged(long id, boolean state) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onGrantChanged(id, state);
        }
        tmp.clear();
    }

    void notifyHostTransferred(long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSpeedUpdate(id1, id2);
        }
        tmp.clear();
    }

    void notifyUserMoved(long id1, long id2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onTimeUpdate(id1, id2);
        }
        tmp.clear();
    }

    void notifyNotice(short event, String text) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSubtitleInput(event, text);
        }
        tmp.clear();
    }

    /**
     * Both lists reach every listener as the same objects, so a listener that modifies one changes
     * what later listeners in the loop see.
     */
    void notifyFileShares(short event, ArrayList<FileShareItem> existing, ArrayList<FileShareItem> abort) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onFileListUpdated(event, existing, abort);
        }
        tmp.clear();
    }

    void notifyRoleChanged(int what, long id) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserPrivilegeChanged(what, id);
        }
        tmp.clear();
    }

    void notifySubtitle(short event, SubtitleStyle style) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onSubtitleStateEvent(event, style);
        }
        tmp.clear();
    }

    void notifyUserRenamed(short event, long id, String name) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserRenamed(event, id, name);
        }
        tmp.clear();
    }

    void notifyChatMessage(long id1, long id2, String str) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onInvitedOut(id1, id2, str);
        }
        tmp.clear();
    }

    void notifyVolumeChanged(long id1, long id2, int arg2) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserVideoChanged(id1, id2, arg2);
        }
        tmp.clear();
    }

    void notifyVideoResized(long id1, long id2, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onTypeValueChanged(id1, id2, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyMediaResized(long id1, long id2, byte arg2, int arg3, int arg4) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onVideoSettingChanged(id1, id2, arg2, arg3, arg4);
        }
        tmp.clear();
    }

    /**
     * Ten arguments are forwarded in the same positions. Any reordering must change this signature
     * and the onChatReceived call together.
     */
    void notifyRoomInvite(long id1, long id2, boolean arg2, String arg3, int arg4, boolean arg5, boolean arg6, boolean arg7, int arg8, String arg9) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onChatReceived(id1, id2, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
        tmp.clear();
    }

    void notifyFileReceived(long id1, long id2, String str, int arg2, int arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onCountDown(id1, id2, str, arg2, arg3);
        }
        tmp.clear();
    }

    void notifyUserLevel(long id, int level) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserMoved(id, level);
        }
        tmp.clear();
    }

    void notifyMarkMoved(long roomId, MarkMoveInfo info) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onMarkMoved(roomId, info);
        }
        tmp.clear();
    }

    /**
     * users and broadcasters are shared across listeners the same way as the lists in
     * notifyFileShares.
     */
    void notifyVideoListChanged(long objId, ArrayList<CameraSettings> users, ArrayList<CameraSettings> broadcasters, VideoSettings current) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onVideoLayoutInfo(objId, users, broadcasters, current);
        }
        tmp.clear();
    }

    void notifyAvDevice(AvDeviceConfig config) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onConfigInfo(config);
        }
        tmp.clear();
    }

    void notifyAudioListChanged(long id, ArrayList<IndexedName> first, ArrayList<IndexedName> second, VolumeSettings settings) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onLayoutInfo(id, first, second, settings);
        }
        tmp.clear();
    }

    /**
     * code stays a byte, and text and config are handed on as the same references to each
     * listener.
     */
    void notifyCameraControl(long id, byte code, String text, CameraControlConfig config) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onVAInfo(id, code, text, config);
        }
        tmp.clear();
    }

    void notifyDeviceState(short event, long id, byte arg2, byte arg3) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onDeviceStateResult(event, id, arg2, arg3);
        }
        tmp.clear();
    }

    /**
     * The same UserInfo object reaches every listener.
     */
    void notifyUserInfo(long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserInfo(id, user);
        }
        tmp.clear();
    }

    void notifyInviteResult(int what, long id, String number, boolean started) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserCancelled(what, id, number, started);
        }
        tmp.clear();
    }

    void notifyUserChanged(short event, int what, long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserJoinedRoom(event, what, id, user);
        }
        tmp.clear();
    }

    void notifyUserAdded(short event, long id, UserInfo user) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onUserLeftRoom(event, id, user);
        }
        tmp.clear();
    }

    /**
     * index and list are forwarded unchanged; an empty list is still delivered to every listener.
     */
    void notifyRoomList(short event, int index, ArrayList<RoomInfo> list) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onRoomListUpdate(event, index, list);
        }
        tmp.clear();
    }

    void notifyRoomChanged(short event, int what, long id, RoomInfo room) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onRoomEvent(event, what, id, room);
        }
        tmp.clear();
    }

    /**
     * Like every dispatcher here, it runs on whichever thread calls it and holds no lock while
     * listeners run.
     */
    void notifyRoomName(String roomName, String roomNickName) {
        LinkedList<ConfigNotifier> tmp = snapshotListeners();

        for (ConfigNotifier listener : tmp) {
            listener.onNowNameChanged(roomName, roomNickName);
        }
        tmp.clear();
    }
}
