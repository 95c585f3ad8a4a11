package com.wh2007.conf.manager;

import android.app.Activity;
import android.content.Intent;

import app.config.RoomInfo;
import app.config.UserInfo;
import com.wh2007.conf.api.ConfEventSink;
import com.wh2007.conf.api.ConfRoomCallback;
import com.wh2007.conf.api.ConfigApi;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.fileshare.FileShareManager;
import com.wh2007.fileshare.listener.IFileShareCallback;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.config.AttenderConfig;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine behind ConfManager: owns the session (login and links), the room manager (with its
 * RoomController) and the file-share manager, routes packets and events between them, sends the
 * requests the tree has no builder for, and turns the engine events into ConfManager.notify*
 * calls. Requests it defines (each answered by the reply type one above):
 * 303 enter room {i32 roomId, str password}, 306 leave room or cancel the entry {i32 roomId},
 * 312 attendee list {i32 roomId}, 364 room list {}.
 * Parts marked "later" belong to the media, chat, file-share and screen-share work.
 */
public class ConfSession2 implements ConfigApi, ConfEventSink, ConfRoomCallback, IFileShareCallback {
    static final short REQ_ENTER_ROOM = 303;
    static final short REQ_LEAVE_ROOM = 306;
    static final short REQ_USER_LIST = 312;
    static final short REQ_ROOM_LIST = 364;

    private final ConfManager manager = ConfManager.getInstance();
    private final ConfSession session = new ConfSession();
    private final ConfRoomManager roomManager = new ConfRoomManager();
    private final FileShareManager fileShare = new FileShareManager();

    private volatile long selfId = 0;
    private volatile int roomId = -1;
    private volatile MediaEventListener mediaListener;

    @Override
    public void startTimers() {
        session.start(this);
        roomManager.setCallback(this);
        fileShare.register(this);
    }

    @Override
    public void stopAll() {
        roomManager.close();
        fileShare.close();
        session.stop();
    }

    /** Drops the links and the room of a previous login before a new one. */
    private int login(String host, int port) {
        session.removeRequest((char) 0xff, (short) 0);
        roomManager.destroySession();
        roomId = -1;
        selfId = 0;
        return session.addRequest(host, port, (char) 0, (short) 0) == -1 ? -5536 : 0;
    }

    @Override
    public int connectAccount(String name, String password, String host, int port) {
        session.reset();
        session.setLoginInfo(name, password);
        return login(host, port);
    }

    @Override
    public int connect(String nickName, int inviteCode, String host, int port) {
        session.reset();
        session.setSession(nickName, inviteCode);
        return login(host, port);
    }

    private int send(short type, byte[] buf, int len) {
        return session.sendPacketByRequest((char) 0, (short) 0, type, buf, len, true);
    }

    private int sendRoomRequest(short type, int room, String password) {
        byte[] buf = new byte[1024];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt(room);
        if (password != null) {
            out.writeString(password, false);
        }
        return send(type, buf, out.getPosition());
    }

    /** The current room, locked: every caller gives the lock back with roomManager.releaseLock(). */
    private RoomController room() {
        return roomManager.findSession(roomId);
    }

    @Override
    public void syncNow() {
        send(REQ_ROOM_LIST, new byte[0], 0);
    }

    @Override
    public void setStringAt(int roomId, String password) {
        RoomAttr attr = new RoomAttr();
        attr.setRoomId(roomId);
        roomManager.getOrCreateSession(attr);
        this.roomId = roomId;
        sendRoomRequest(REQ_ENTER_ROOM, roomId, password);
    }

    @Override
    public void leaveRoom() {
        sendRoomRequest(REQ_LEAVE_ROOM, roomId, null);
    }

    /** Cancels a pending room entry (or leaves the room): 0 once the request is sent. */
    @Override
    public int getCount() {
        return roomId == -1 ? -5494 : sendRoomRequest(REQ_LEAVE_ROOM, roomId, null);
    }

    @Override
    public long getRoomId() {
        return roomId;
    }

    @Override
    public RoomInfo getRoomInfo() {
        RoomController room = room();
        try {
            return room == null ? null : new RoomInfo(room.getSession());
        } finally {
            roomManager.releaseLock();
        }
    }

    /** The room an invite code leads into (from the login reply). */
    @Override
    public long getConfId() {
        return session.getRoomId();
    }

    @Override
    public long getLocalUserId() {
        return selfId;
    }

    @Override
    public String getName() {
        return session.getUserName();
    }

    @Override
    public String getNickName() {
        return session.getNickName();
    }

    @Override
    public String getPassword() {
        return session.getPassword();
    }

    @Override
    public ArrayList<UserInfo> getUserList() {
        RoomController room = room();
        try {
            return room == null ? new ArrayList<UserInfo>() : room.getUserInfos();
        } finally {
            roomManager.releaseLock();
        }
    }

    @Override
    public UserInfo getUser(long userId) {
        RoomController room = room();
        try {
            return room == null ? null : room.getUserInfo(userId);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Host (identity bit 1) or admin (bit 2). */
    @Override
    public boolean hasItem(long userId) {
        UserInfo user = getUser(userId);
        return user != null && (user.getIdentity() & 3) != 0;
    }

    /** Speaking (identity bit 4). */
    @Override
    public boolean isSpeaker(long userId) {
        UserInfo user = getUser(userId);
        return user != null && (user.getIdentity() & 4) != 0;
    }

    /** Apply to speak (315), answered by 316. */
    @Override
    public void applySpeech() {
        getCountOf(selfId);
    }

    /** Let a user speak (315). */
    @Override
    public int getCountOf(long userId) {
        RoomController room = room();
        try {
            return room == null ? -5494 : room.queryUserVideo(selfId, userId);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Stop a user's speech (318), answered by 319. */
    @Override
    public int cancelSpeech(long userId) {
        RoomController room = room();
        try {
            return room == null ? -5494 : room.sendMediaState(selfId, userId);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Open (321) a user's video stream. */
    @Override
    public int openDevice(long userId, byte index) {
        RoomController room = room();
        try {
            return room == null ? -5494 : room.requestVideo(userId, index);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Release (324) a user's video stream. */
    @Override
    public void closeDevice(long userId, byte index) {
        RoomController room = room();
        try {
            if (room != null) {
                room.releaseVideo(userId, index, true);
            }
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Remote device control: device 3 (audio) on (336) or off (339). */
    @Override
    public int getIntPair(long userId, int device, int state) {
        RoomController room = room();
        try {
            if (room == null || device != 3) {
                return -5494;
            }
            return state != 0 ? room.sendAudioStatus(selfId, userId) : room.sendUserControl(selfId, userId);
        } finally {
            roomManager.releaseLock();
        }
    }

    @Override
    public void setMediaListener(MediaEventListener listener) {
        mediaListener = listener;
    }

    // ---- ConfEventSink: what the session reports ----

    @Override
    public int onRequestResult(INetNioPoint point, int errCode) {
        if (point.getConnType() == 0 && point.getConnIndex() == 0) {
            if (errCode != 0) {
                session.removeRequest((char) 0, (short) 0);
            }
            manager.notifyStatus((short) errCode);
        }
        return 0;
    }

    @Override
    public int onPacket(short pointId, short type, byte[] buf, int len) {
        return roomManager.dispatch(pointId, type, buf, len);
    }

    @Override
    public void onDataUpdate(short pointId, char connType, short connIndex) {
        if (connType == 4) {
            fileShare.reportCode((short) 0);
        }
        // later: the pull of the video (5) and audio (3) links
    }

    @Override
    public void onStatus(int state, short pointId) {
        // a failed send: the link's own error report follows
    }

    @Override
    public int onRequestEnd(INetNioPoint point) {
        if (point.getConnType() == 0 && point.getConnIndex() == 0) {
            roomManager.destroySession();
            roomId = -1;
            manager.notifyStreamModeChanged((short) -4528, (short) 0, (short) 0);
        }
        return 0;
    }

    // ---- ConfRoomCallback / IFileShareCallback ----

    @Override
    public INetNioPoint acquirePoint(short pointId) {
        return session.getRequest(pointId);
    }

    @Override
    public void releasePoint(short pointId) {
        session.closeRequest(pointId);
    }

    @Override
    public long getUserId() {
        return selfId;
    }

    @Override
    public int getLocalId() {
        return (int) selfId;
    }

    @Override
    public int sendPacket(char connType, short connIndex, short cmd, byte[] buf, int len, boolean reliable) {
        return session.sendPacketByRequest(connType, connIndex, cmd, buf, len, reliable);
    }

    /** Module 2 is the file share; modules 0 (video) and 1 (audio) come later. */
    @Override
    public int postMessage(int module, int msgId, byte[] buf, int len) {
        return module == 2 ? fileShare.writeData(msgId, buf, len) : 0;
    }

    @Override
    public void sendEvent(int eventId, int len, byte[] buf) {
        // later: the file-share events 45902, 45905, 45907, 45910, 45911
    }

    /** Engine events (notes: A-core 8.7, 8.8, 8.12) to the ConfManager callbacks. */
    @Override
    public int notifyEvent(int eventId, int len, byte[] buf) {
        ByteWriter in = new ByteWriter(buf, len, true);
        switch (eventId) {
            case 45505: { // room list
                short result = in.readShort();
                int count = in.readVarInt();
                ArrayList<RoomInfo> rooms = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    RoomAttr attr = new RoomAttr();
                    in.readRoomAttr(attr);
                    rooms.add(new RoomInfo(attr));
                }
                manager.notifyRoomList(result, count, rooms);
                break;
            }
            case 45200: { // enter-room result of the own user
                int room = in.readVarInt();
                short result = in.readShort();
                selfId = in.readLong();
                if (result == 0) {
                    sendRoomRequest(REQ_USER_LIST, room, null);
                } else if (result != -5472) {
                    roomManager.destroySession();
                    roomId = -1;
                }
                manager.notifyUserChanged(result, room, selfId, null);
                break;
            }
            case 45202: { // another user joined (the own entry was told by 45200)
                AttenderConfig user = new AttenderConfig();
                in.readAttender(user);
                if (user.getAttenderId() != selfId) {
                    manager.notifyUserChanged((short) 0, roomId, user.getAttenderId(), new UserInfo(user));
                }
                break;
            }
            case 45201: { // a user left
                long userId = in.readLong();
                short reason = in.readShort();
                UserInfo info = null;
                if (in.readBoolean()) {
                    AttenderConfig user = new AttenderConfig();
                    in.readAttender(user);
                    info = new UserInfo(user);
                }
                if (userId == selfId) {
                    roomManager.destroySession();
                    roomId = -1;
                }
                manager.notifyUserAdded(reason, userId, info);
                break;
            }
            case 45205: { // a user's record changed
                AttenderConfig user = new AttenderConfig();
                in.readAttender(user);
                manager.notifyUserInfo(roomId, new UserInfo(user));
                break;
            }
            case 45502: { // room attributes changed
                short result = in.readShort();
                int room = in.readVarInt();
                long userId = in.readLong();
                RoomAttr attr = new RoomAttr();
                in.readRoomAttr(attr);
                manager.notifyRoomChanged(result, room, userId, new RoomInfo(attr));
                break;
            }
            case 45504: { // host right set (1) or cleared (2)
                int cmd = in.readInt();
                manager.notifyRoleChanged(cmd, in.readLong());
                break;
            }
            case 45280: { // a right granted or revoked
                long userId = in.readLong();
                long targetId = in.readLong();
                boolean on = in.readBoolean();
                manager.notifyAudioOpened(in.readShort(), userId, targetId, on);
                break;
            }
            case 45281: { // nickname changed
                short result = in.readShort();
                long userId = in.readLong();
                manager.notifyUserRenamed(result, userId, in.readString(false));
                break;
            }
            case 45282: { // user attribute (status) changed
                short result = in.readShort();
                long userId = in.readLong();
                int kind = in.readVarInt();
                manager.notifyVideoClosed(result, userId, kind, in.readVarInt());
                break;
            }
            case 45261: { // a user's status flag changed
                short result = in.readShort();
                long userId = in.readLong();
                int flag = in.readInt();
                manager.notifyVideoOpened(result, userId, flag, in.readInt());
                break;
            }
            case 45217: // speech granted / apply result
            case 45218: { // speech cancelled
                short result = in.readShort();
                long operatorId = in.readLong();
                long userId = in.readLong();
                if (eventId == 45217) {
                    manager.notifyCameraOpened(result, operatorId, userId);
                } else {
                    manager.notifyCameraClosed(result, operatorId, userId);
                }
                break;
            }
            default:
                // later: media (45204, 45207, 45211), screen share (45235, 45236), chat (65000),
                // files (45904, 45908), subtitles and notices (45199, 45276-45278, 45305, 45310,
                // 45503, 45507, 45508, 45512)
                return -5489;
        }
        return 0;
    }

    // ---- later: media, audio and camera ----

    @Override
    public FrameBuffer getFrameBuffer(long index, byte srcType) {
        return null;
    }

    @Override
    public boolean isDeviceOpen(long index, byte srcType) {
        return false;
    }

    @Override
    public long getSpeakerId() {
        return 0;
    }

    @Override
    public int getIntByIndex(int index) {
        return 0;
    }

    @Override
    public int getValue(int index, int value) {
        return -5489;
    }

    @Override
    public int getIntAt(int level) {
        return -5489;
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void resumeAudio() {
    }

    @Override
    public void restartAudio() {
    }

    @Override
    public void onPhoneCall() {
    }

    @Override
    public ArrayList<CameraConfig> getCameras() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<CameraConfig> getOpenCameras() {
        return new ArrayList<>();
    }

    @Override
    public int openCamera(CameraConfig config) {
        return -5489;
    }

    @Override
    public void setValue(int cameraId, int type) {
    }

    @Override
    public int getVideoState() {
        return 0;
    }

    @Override
    public void selectItem(int state) {
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void pauseCapture() {
    }

    @Override
    public ArrayList<Integer> getIntList(int cameraId, int type) {
        return new ArrayList<>();
    }

    @Override
    public int getIntPairA(int cameraId, int type) {
        return 0;
    }

    @Override
    public int setFps(int cameraId, int type, int fps) {
        return -5489;
    }

    @Override
    public int setVideoSize(int cameraId, int type, int size) {
        return -5489;
    }

    @Override
    public int setTriple(int cameraId, int type, int angle) {
        return -5489;
    }

    @Override
    public void setIntList(long userId, int facing, ArrayList<Integer> sizes, int fps, int rotation) {
    }

    @Override
    public int switchViewMode(boolean next) {
        return -5489;
    }

    // ---- later: room management, waiting room, chat ----

    @Override
    public HashMap<Long, String> getWaitingUsers() {
        return new HashMap<>();
    }

    @Override
    public int queryList(boolean accept, ArrayList<Long> ids, int count) {
        return -5489;
    }

    @Override
    public int getIdOf(String password) {
        return -5489;
    }

    @Override
    public int updateUser(long userId, String name, String nickName, String password) {
        return -5489;
    }

    @Override
    public boolean setName(long userId, String privilege) {
        return false;
    }

    @Override
    public int setRoomType(int type) {
        return -5489;
    }

    @Override
    public void sendHeartbeat() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void requestHost() {
    }

    @Override
    public void close() {
    }

    @Override
    public void stopCountdown() {
    }

    @Override
    public int queryFull(boolean label, String what, int what1, boolean orderBy, boolean desc,
            boolean database, int kind, String userName, long number, ArrayList<Long> array) {
        return -5489;
    }

    // ---- later: screen share and marks ----

    @Override
    public int startScreenShare() {
        return -5489;
    }

    @Override
    public void stopScreenShare() {
    }

    @Override
    public void pauseScreenShare() {
    }

    @Override
    public int getScreenShareState() {
        return 0;
    }

    @Override
    public void prepareScreenCapture(Activity caller, int width, int height, int dpi, int bitRate, int frameRate) {
    }

    @Override
    public void onCaptureResult(int resultCode, Intent data) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void startRecord() {
    }

    @Override
    public void resetShare() {
    }

    @Override
    public boolean isSharing() {
        return false;
    }

    @Override
    public long getShareOwnerId() {
        return 0;
    }

    @Override
    public ScrShareAdapter getShareAdapter() {
        return null;
    }

    @Override
    public int getBoolResult(long userId, boolean invite) {
        return -5489;
    }

    @Override
    public void refuseShare(long inviterId) {
    }

    @Override
    public void addMark(MarkMoveInfo coord) {
    }

    @Override
    public void updateMark(MarkMoveInfo coord) {
    }

    @Override
    public void setPair(String dir, String time) {
    }

    // ---- later: file share ----

    @Override
    public ArrayList<FileShareItem> getFileShares() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<FileShareItem> getDownloadFiles() {
        return new ArrayList<>();
    }

    @Override
    public int shareFile(File file) {
        return -5489;
    }

    @Override
    public int deleteFile(long fileId) {
        return -5489;
    }

    @Override
    public boolean isFileDownloaded(long fileId) {
        return false;
    }

    @Override
    public int setStrings(long fileId, String dirPath, String fileName) {
        return -5489;
    }

    @Override
    public int getIntFor(long fileId, int state) {
        return -5489;
    }

    @Override
    public int setBoolFor(long fileId, boolean deleteLocal) {
        return -5489;
    }

    @Override
    public void clearCache() {
    }
}
