package com.wh2007.conf.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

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
import com.wh2007.include.config.ConfMessage;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.CipherHelper;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The engine behind ConfManager: owns the session (login and links), the room manager (with its
 * RoomController) and the file-share manager, routes packets and events between them, sends the
 * requests the tree has no builder for, and turns the engine events into ConfManager.notify*
 * calls. Requests it defines (each answered by the reply type one above):
 * 303 enter room {i32 roomId, str password}, 306 leave room or cancel the entry {i32 roomId},
 * 312 attendee list {i32 roomId}, 364 room list {}, 9006 shared-file list {i32 roomId} (reply 9007),
 * 366 become temporary host {i32 roomId, str host password} (reply 367 {i32 roomId, i64 userId, i16 result}),
 * 369 change the own account password {i64 userId, str old, str new} (both as encoded at login; no reply).
 * The room type goes by 358 (RoomAttr), a nickname by 368 (ConfMessage), both built by RoomController.
 * A chat text goes by the relay 327 to the listed users (none: all), sub id SUB_CHAT, payload
 * {bool toAll, i64 receiver or 0, str text, i32 font size, bool bold, bool italic, bool underline,
 * i32 colour, str font name}; it arrives as 328 (event 65000).
 * A room notice from the server comes as 351 {i32 roomId, i16 notice, i64 operatorId, str text}
 * (event 45199): 1 the room was closed, 2 the own user is put out of the room, to a host: 3 the user
 * operatorId (text: the nickname) waits for approval to join, 4 it waits no longer (withdrawn or
 * answered). A host answers by 371 {i32 roomId, bool accept, i32 n, i64 userId x n}.
 * Further notices: 5 the own account was disabled, 6 it was deleted, 7 its password was changed
 * (by an administrator or another client): these end the session and come in the hall too (roomId
 * -1 there); 8 the room was deleted (everyone is out of it).
 * The screen share (332/333, 334/335, pictures 3010 on link 1) and its marks and invitations
 * (relay sub ids 2-6): ConfShare.
 * An operator (a host at a desk client or the server console) acts on a user by the relay 328 from
 * it: SUB_ROLL_CALL {i32 seconds} a roll call with a countdown (0: it ends), answered by
 * SUB_ROLL_ANSWER {} to the operator; SUB_SPEAKER {i64 userId} the room's main speaker (0: none; a
 * user entering is told after its attendee list); SUB_CAMERA_QUERY {} asks for the own camera's
 * settings, answered by SUB_CAMERA_INFO {i32 facing, i32 n, i32 size id x n, i32 fps, i32 rotation}
 * to the operator; SUB_CAMERA_SET {i32 size id, i32 fps} sets the own camera.
 */
public class ConfSession2 implements ConfigApi, ConfEventSink, ConfRoomCallback, IFileShareCallback {
    static final short REQ_ENTER_ROOM = 303;
    static final short REQ_LEAVE_ROOM = 306;
    static final short REQ_USER_LIST = 312;
    static final short REQ_ROOM_LIST = 364;
    static final short REQ_FILE_LIST = 9006;
    /** Sub id of a chat text in the 327/328 relay. */
    static final short SUB_CHAT = 1;
    static final short REQ_TEMP_HOST = 366;
    static final short REQ_PASSWORD = 369;
    static final short REQ_ADMIT = 371;
    /** Relay sub ids of an operator's actions and of the answers to it (see above). */
    static final short SUB_ROLL_CALL = 7;
    static final short SUB_ROLL_ANSWER = 8;
    static final short SUB_SPEAKER = 9;
    static final short SUB_CAMERA_QUERY = 10;
    static final short SUB_CAMERA_INFO = 11;
    static final short SUB_CAMERA_SET = 12;

    private final ConfManager manager = ConfManager.getInstance();
    private final ConfSession session = new ConfSession();
    private final ConfRoomManager roomManager = new ConfRoomManager();
    private final FileShareManager fileShare = new FileShareManager();

    private volatile long selfId = 0;
    private volatile int roomId = -1;
    /** Users waiting for approval to join the current room (id, nickname), told to a host by 351. */
    private final HashMap<Long, String> waiting = new HashMap<>();
    /** The room's main speaker (0: none) and the operator of the running roll call (0: none). */
    private volatile long speakerId = 0;
    private volatile long rollCaller = 0;
    private volatile MediaEventListener mediaListener;
    /** Module 0 (video, cameras) and module 1 (audio). */
    private final ConfVideo video = new ConfVideo(this);
    private final ConfAudio audio = new ConfAudio(this, video);
    /** The screen share and its marks. */
    private final ConfShare share = new ConfShare(this);
    /** The meeting server of the login: further links (openLink) go there too. */
    private volatile String serverHost;
    private volatile int serverPort;
    /** The room's shared files (9007), and downloads kept after their file left the room. */
    private final ArrayList<FileShareItem> files = new ArrayList<>();
    private final ArrayList<FileShareItem> records = new ArrayList<>();
    private short fileIndex = 0;
    /** The room's attributes as last told to the screens (45200, 45502). */
    private volatile RoomInfo shownRoom;
    /** The server's time (ms, the main link's 259) less the local clock then. */
    private volatile long serverClock;

    @Override
    public void startTimers() {
        session.start(this);
        roomManager.setCallback(this);
        fileShare.register(this);
    }

    @Override
    public void stopAll() {
        roomManager.close();
        audio.release();
        video.release();
        share.release();
        fileShare.close();
        session.stop();
    }

    /** Drops the links and the room of a previous login before a new one. */
    private int login(String host, int port) {
        session.removeRequest((char) 0xff, (short) 0);
        roomManager.destroySession();
        roomId = -1;
        selfId = 0;
        serverHost = host;
        serverPort = port;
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
        speakerId = 0;
        synchronized (waiting) {
            waiting.clear();
        }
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

    /** Host (identity bit 1), admin (bit 2) or temporary host (bit 4, set by 367 and 357). */
    @Override
    public boolean hasItem(long userId) {
        UserInfo user = getUser(userId);
        return user != null && (user.getIdentity() & 7) != 0;
    }

    /** Speaking (status flag 2, set by 316 and cleared by 319). */
    @Override
    public boolean isSpeaker(long userId) {
        UserInfo user = getUser(userId);
        return user != null && user.getStatusBit(2);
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
        audio.setListener(listener);
    }

    /** The ConfManager this engine reports to (the modules reach it only through here). */
    ConfManager getManager() {
        return manager;
    }

    /** Opens a further link (5 video, 3 audio, 4 files) to the login's server; it enters the room once logged in. */
    void openLink(char connType) {
        session.addRequest(serverHost, serverPort, connType, (short) 0);
    }

    // ---- ConfEventSink: what the session reports ----

    @Override
    public int onRequestResult(INetNioPoint point, int errCode) {
        if (point.getConnType() == 0 && point.getConnIndex() == 0) {
            if (errCode != 0) {
                session.removeRequest((char) 0, (short) 0);
            } else {
                video.startCameras();
                serverClock = point.getServerTime() - SystemClock.elapsedRealtime();
            }
            manager.notifyStatus((short) errCode);
        } else if (errCode == 0 && roomId != -1) {
            // a further link (file 4, video 5) enters the room too: its 304 makes it ready (45000)
            byte[] buf = new byte[64];
            ByteWriter out = new ByteWriter(buf, buf.length, false);
            out.writeInt(roomId);
            out.writeString("", false);
            session.sendPacketByRequest(point.getConnType(), point.getConnIndex(), REQ_ENTER_ROOM, buf, out.getPosition(), true);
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
        } else if (connType == 5) {
            video.onLinkIdle();
        }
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

    /** Module 0 is the video (3010: the screen share), 1 the audio, 2 the file share. */
    @Override
    public int postMessage(int module, int msgId, byte[] buf, int len) {
        return module == 2 ? fileShare.writeData(msgId, buf, len)
                : module == 0 && msgId == ConfShare.SHARE_FRAME ? share.onFrame(buf, len)
                : module == 0 ? video.onMessage(msgId, buf, len) : audio.onMessage(msgId, buf, len);
    }

    /** Relays a message (327) to the listed users (none: all others in the room); 328 brings it. */
    int relay(short subId, byte[] buf, int len, ArrayList<Long> ids) {
        RoomController room = room();
        try {
            return room == null ? -5494 : room.sendToUsers(subId, buf, len, ids, true);
        } finally {
            roomManager.releaseLock();
        }
    }

    /**
     * File-share events (FileShareManager) applied to the file's item: 45902 a
     * download requested (the item was marked by setStrings), 45905 a state set or progress,
     * 45907 a download cancelled, 45910 a transfer failed, 45911 a transfer done.
     */
    @Override
    public void sendEvent(int eventId, int len, byte[] buf) {
        ByteWriter in = new ByteWriter(buf, len, true);
        if (eventId == 45902) {
            manager.notifyUserUpdated((short) 0, in.readLong());
            return;
        }
        short result = 0;
        long fileId;
        if (eventId == 45905) { // {i32 localId, i64 id, i64 position, i64 totalOffset, i32 up, i32 down}
            in.readInt();
            fileId = in.readLong();
            long position = in.readLong();
            long offset = in.readLong();
            int up = in.readInt();
            int down = in.readInt();
            synchronized (files) {
                FileShareItem item = findFile(fileId);
                if (item != null && (down == 6 || down == 7)) {
                    item.setDownloadState(down);
                    item.setDownloadSize(offset);
                } else if (item != null && item.isSelfFile() && (up == 1 || up == 2)) {
                    item.setUploadState(up);
                    item.setUploadSize(position);
                }
            }
        } else { // {i32 state, i64 id, i64 fileSize, i64 position, i64 totalOffset, i32 up, i32 down, str path}
            result = (short) in.readInt();
            fileId = in.readLong();
            long fileSize = in.readLong();
            in.readLong();
            in.readLong();
            in.readInt();
            int down = in.readInt();
            synchronized (files) {
                FileShareItem item = findFile(fileId);
                if (item == null) {
                    fileId = 0;
                } else if (eventId == 45907) {
                    item.setDownloadState(4);
                } else if (down == 5 || down == 8) {
                    item.setDownloadState(down);
                    item.setDownloadSize(down == 8 ? fileSize : 0);
                    item.setDownloading(down == 5);
                } else {
                    item.setUploadState(eventId == 45911 ? 3 : 0);
                }
            }
        }
        manager.notifyUserLeft(result, fileId);
        notifyFiles();
    }

    /** The item of a file: a shared one, else a kept download. Callers hold the files lock. */
    private FileShareItem findFile(long fileId) {
        for (FileShareItem item : files) {
            if (item.getFileID() == fileId) {
                return item;
            }
        }
        for (FileShareItem item : records) {
            if (item.getFileID() == fileId) {
                return item;
            }
        }
        return null;
    }

    /** A file left the room: its download, running, failed or done, stays in the records. */
    private void dropFile(FileShareItem item) {
        files.remove(item);
        if (item.isDownloading() || item.getDownloadState() == 8) {
            records.add(item);
        }
    }

    private void notifyFiles() {
        manager.notifyFileShares((short) 0, getFileShares(), getDownloadFiles());
    }

    /** The own user is out of the room: its room, share and media links go. */
    private void dropRoom() {
        share.release();
        session.removeRequest((char) 1, (short) 0);
        roomManager.destroySession();
        roomId = -1;
        session.removeRequest((char) 5, (short) 0);
        session.removeRequest((char) 3, (short) 0);
    }

    /**
     * What changed in the room's attributes, to the screens: the room type (chat notice), the
     * lock, the rights to watch videos, to chat, to record, to share the screen, media and sync,
     * and the room's name.
     */
    private void roomChanged(RoomInfo was, RoomInfo now) {
        if (was.getRoomType() != now.getRoomType()) {
            manager.notifyPairStarted(roomId, now.getRoomType());
        }
        if (was.getRoomIsLocked() != now.getRoomIsLocked()) {
            manager.notifyRecordingChanged(now.getRoomIsLocked() != 1);
        }
        if (was.getVideoPrivilege() != now.getVideoPrivilege()) {
            manager.notifyPairChanged(was.getVideoPrivilege(), now.getVideoPrivilege());
        }
        if (was.getTextPrivilege() != now.getTextPrivilege()) {
            manager.notifyPairAdded(was.getTextPrivilege(), now.getTextPrivilege());
        }
        if (was.getRecPrivilege() != now.getRecPrivilege()) {
            manager.notifyPairUpdated(was.getRecPrivilege(), now.getRecPrivilege());
        }
        if (was.getScrPrivilege() != now.getScrPrivilege()) {
            manager.notifyPairMoved(was.getScrPrivilege(), now.getScrPrivilege());
        }
        if (was.getMediaPrivilege() != now.getMediaPrivilege()) {
            manager.notifyPairSelected(was.getMediaPrivilege(), now.getMediaPrivilege());
        }
        if (was.getSyncPrivilege() != now.getSyncPrivilege()) {
            manager.notifyPairCleared(was.getSyncPrivilege(), now.getSyncPrivilege());
        }
        if (!was.getURoomName().equals(now.getURoomName())) {
            manager.notifyRoomName(was.getURoomName(), now.getURoomName());
        }
    }

    /**
     * The session ends (notices 5 account disabled, 6 deleted, 7 password changed): ConfManager
     * stops the engine before it tells the screens, so this goes to the main thread, after the
     * screens' messages already queued there (none of them then finds the engine gone).
     */
    private void endSession(final short notice, final long operatorId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (notice == 5) {
                    manager.notifyRoomClosed(notice);
                } else if (notice == 6) {
                    manager.notifyKickedOut(notice, operatorId);
                } else {
                    manager.notifyLoginFailed(notice);
                }
            }
        });
    }

    /** Engine events to the ConfManager callbacks. */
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
                    synchronized (files) {
                        files.clear();
                    }
                    sendRoomRequest(REQ_FILE_LIST, room, null);
                    openLink((char) 4);
                    shownRoom = getRoomInfo();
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
                    dropRoom();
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
                RoomInfo was = shownRoom;
                shownRoom = getRoomInfo();
                if (room == roomId && was != null && shownRoom != null) {
                    roomChanged(was, shownRoom);
                }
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
                String name = in.readString(false);
                if (userId == selfId) {
                    session.setNickName(name);
                }
                manager.notifyUserRenamed(result, userId, name);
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
                long userId = DeviceIds.toUserId(in.readLong()); // sent as the speaker's device id (type 0)
                if (eventId == 45217) {
                    manager.notifyCameraOpened(result, operatorId, userId);
                } else {
                    manager.notifyCameraClosed(result, operatorId, userId);
                }
                break;
            }
            case 65000: { // a relay of 327 (328): a chat text when its sub id is SUB_CHAT
                long srcId = in.readLong();
                short subId = in.readShort();
                if (subId >= SUB_ROLL_CALL) {
                    return onOperator(subId, srcId, in);
                } else if (subId != SUB_CHAT) {
                    return share.onRelay(subId, srcId, in, manager);
                }
                boolean toAll = in.readBoolean();
                long dstId = in.readLong();
                String text = in.readString(false);
                int fontSize = in.readInt();
                boolean bold = in.readBoolean();
                boolean italic = in.readBoolean();
                boolean underline = in.readBoolean();
                int color = in.readInt();
                manager.notifyRoomInvite(srcId, dstId, toAll, text, fontSize, bold, italic, underline, color,
                        in.readString(false));
                break;
            }
            case 45908: { // the shared files (9007): records {i32 roomId, i64 ownerId, i64 fileId,
                // str nickName, str fileName, i64 size, i64 uploaded, bool}; the items keep their transfer states
                ArrayList<FileShareItem> list = new ArrayList<>();
                synchronized (files) {
                    while (in.remaining() > 0) {
                        in.readInt();
                        long ownerId = in.readLong();
                        long fileId = in.readLong();
                        String nickName = in.readString(false);
                        String fileName = in.readString(false);
                        long size = in.readLong();
                        long uploaded = in.readLong();
                        in.readBoolean();
                        FileShareItem item = findFile(fileId);
                        if (item == null || !files.contains(item)) {
                            item = new FileShareItem(ownerId, fileId, fileName, nickName, size, uploaded, 0, ownerId == selfId);
                        } else if (uploaded > item.getUploadSize()) {
                            item.setUploadSize(uploaded);
                        }
                        list.add(item);
                    }
                    for (FileShareItem item : new ArrayList<>(files)) {
                        if (!list.contains(item)) {
                            dropFile(item);
                        }
                    }
                    files.clear();
                    files.addAll(list);
                }
                manager.notifyFileShares((short) 0, getFileShares(), getDownloadFiles());
                break;
            }
            case 45904: { // a shared file removed (9005) {i64 userId, i64 fileId, i16 result}
                in.readLong();
                long fileId = in.readLong();
                short result = in.readShort();
                synchronized (files) {
                    FileShareItem item = findFile(fileId);
                    if (result == 0 && item != null && files.contains(item)) {
                        dropFile(item);
                    }
                }
                manager.notifyUserJoined(result, fileId);
                notifyFiles();
                break;
            }
            case 45204: // a stream opened (322) {i64 videoId, i16 result}
            case 45211: { // the same for an own stream
                long videoId = in.readLong();
                manager.notifyDeviceOpened(in.readShort(), DeviceIds.toUserId(videoId), (byte) videoId);
                break;
            }
            case 45207: { // a stream released (325) {i64 owner, i64 videoId, bool local}
                in.readLong();
                long videoId = in.readLong();
                manager.notifyDeviceClosed((short) 0, DeviceIds.toUserId(videoId), (byte) videoId);
                break;
            }
            case 45235: { // a screen share started (333)
                short result = in.readShort();
                long operatorId = in.readLong();
                long sharer = share.onStarted(result, in.readLong());
                manager.notifyMessageSent(result, operatorId, sharer, in.readString(false));
                break;
            }
            case 45236: { // a screen share ended (335, or the sharer's flag 32 lost)
                short result = in.readShort();
                long operatorId = in.readLong();
                manager.notifyCameraRequested(result, operatorId, share.onStopped(result, in.readLong()));
                break;
            }
            case 45199: { // a room notice (351) {i32 roomId, i16 notice, i64 operatorId, str text}:
                // 1 the room was closed (everyone is out of it), 2 the own user is put out of the
                // room (the client leaves by itself)
                int room = in.readInt();
                short notice = in.readShort();
                long operatorId = in.readLong();
                if (room != roomId) {
                    return -5485;
                } else if (notice == 1) {
                    dropRoom();
                    manager.notifyItemSelected(operatorId);
                } else if (notice == 2) {
                    manager.notifyChatMessage(operatorId, selfId, in.readString(false));
                } else if (notice == 3 || notice == 4) {
                    String nickName = in.readString(false);
                    synchronized (waiting) {
                        if (notice == 3) {
                            waiting.put(operatorId, nickName);
                        } else {
                            waiting.remove(operatorId);
                        }
                    }
                    manager.notifyInviteResult(room, operatorId, nickName, notice == 4);
                } else if (notice >= 5 && notice <= 7) {
                    endSession(notice, operatorId);
                } else if (notice == 8) {
                    dropRoom();
                    manager.notifyClose();
                } else {
                    return -5489;
                }
                break;
            }
            default:
                // not handled: subtitles and notices (45276-45278, 45305, 45310,
                // 45503, 45507, 45508, 45512)
                return -5489;
        }
        return 0;
    }

    // ---- an operator's actions: roll call, main speaker, the own camera's settings ----

    /** An operator's action (relay 328 from operatorId, see the class comment) to the callbacks. */
    private int onOperator(short subId, long operatorId, ByteWriter in) {
        switch (subId) {
            case SUB_ROLL_CALL: {
                int seconds = in.readInt();
                rollCaller = seconds > 0 ? operatorId : 0;
                if (seconds > 0) {
                    manager.notifyFileReceived(operatorId, selfId, "", 0, seconds);
                } else {
                    manager.notifyItemRemoved(operatorId);
                }
                return 0;
            }
            case SUB_SPEAKER: {
                long old = speakerId;
                speakerId = in.readLong();
                if (speakerId != 0) {
                    manager.notifyMessageReceived((short) 0, speakerId, operatorId, "");
                } else if (old != 0) {
                    manager.notifyCameraRejected((short) 0, old, operatorId);
                }
                return 0;
            }
            case SUB_CAMERA_QUERY:
                manager.notifyItemUpdated(operatorId);
                return 0;
            case SUB_CAMERA_SET: {
                int size = in.readInt();
                manager.notifyMediaResized(operatorId, selfId, (byte) 0, size, in.readInt());
                return 0;
            }
            default:
                return -5489;
        }
    }

    // ---- media, audio and camera (ConfVideo, ConfAudio) ----

    /** The FrameBuffer of a user's stream (own: the camera preview), null while not open. */
    @Override
    public FrameBuffer getFrameBuffer(long userId, byte index) {
        return video.getFrameBuffer(userId, index);
    }

    /** Whether another user's stream is open here (322 until 325 or closeDevice). */
    @Override
    public boolean isDeviceOpen(long userId, byte index) {
        return video.isDeviceOpen(userId, index);
    }

    /** The room's main speaker, 0 when none. */
    @Override
    public long getSpeakerId() {
        return speakerId;
    }

    /** An own device state: 3 audio output, 4 microphone; nonzero on, 0 off. */
    @Override
    public int getIntByIndex(int index) {
        return audio.getState(index);
    }

    /** Sets an own device state (see getIntByIndex). */
    @Override
    public int getValue(int index, int value) {
        return audio.setState(index, value);
    }

    /** The echo cancellation level (0 off). */
    @Override
    public int getIntAt(int level) {
        return audio.setEchoLevel(level);
    }

    /** Audio focus lost: playback and capture wait. */
    @Override
    public void pauseAudio() {
        audio.pause();
    }

    @Override
    public void resumeAudio() {
        audio.resume();
    }

    @Override
    public void restartAudio() {
        audio.restart();
    }

    /** A phone call: the meeting's audio waits until resumeAudio or restartAudio. */
    @Override
    public void onPhoneCall() {
        audio.pause();
    }

    @Override
    public ArrayList<CameraConfig> getCameras() {
        return video.getCameras();
    }

    @Override
    public ArrayList<CameraConfig> getOpenCameras() {
        return video.getOpenCameras();
    }

    /** Opens the own camera; the result comes as onCameraChanged (47004). */
    @Override
    public int openCamera(CameraConfig config) {
        return video.openCamera(config);
    }

    /** Closes the own camera. */
    @Override
    public void setValue(int cameraId, int type) {
        video.closeCamera(cameraId, type);
    }

    /** Own video: 0 sent, 1 held back. */
    @Override
    public int getVideoState() {
        return video.getVideoState();
    }

    @Override
    public void selectItem(int state) {
        video.setVideoState(state);
    }

    /** Marking on the share (FloatViewService): while on, the sharer grants viewers' mark requests. */
    @Override
    public void setCaptureEnabled(boolean enabled) {
        share.setMarking(enabled);
    }

    /** A viewer asks the sharer to mark (SUB_MARK_REQUEST); the answer: onOpResult, or onForceModeChanged(false). */
    @Override
    public void stopCapture() {
        share.requestMark();
    }

    /** The sharer ends marking. */
    @Override
    public void pauseCapture() {
        share.setMarking(false);
    }

    /** The size ids (VideoSize) an open camera supports. */
    @Override
    public ArrayList<Integer> getIntList(int cameraId, int type) {
        return video.getSizes(cameraId, type);
    }

    /** The frame rate of an open camera, -1 when it is not open. */
    @Override
    public int getIntPairA(int cameraId, int type) {
        return video.getFps(cameraId, type);
    }

    @Override
    public int setFps(int cameraId, int type, int fps) {
        return video.setFps(cameraId, type, fps);
    }

    @Override
    public int setVideoSize(int cameraId, int type, int size) {
        return video.setVideoSize(cameraId, type, size);
    }

    /** The rotation (0, 90, 180, 270) of an open camera's picture. */
    @Override
    public int setTriple(int cameraId, int type, int angle) {
        return video.setRotation(cameraId, type, angle);
    }

    /** The own camera's settings to the operator userId who asked (SUB_CAMERA_INFO). */
    @Override
    public void setIntList(long userId, int facing, ArrayList<Integer> sizes, int fps, int rotation) {
        byte[] buf = new byte[16 + 4 * sizes.size()];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt(facing);
        out.writeInt(sizes.size());
        for (int size : sizes) {
            out.writeInt(size);
        }
        out.writeInt(fps);
        out.writeInt(rotation);
        relay(SUB_CAMERA_INFO, buf, out.getPosition(), new ArrayList<>(Collections.singletonList(userId)));
    }

    @Override
    /**
     * The room's audio mode (next) or video mode: the own status flag 0x200000 set or cleared,
     * told to the room by the relay 342 (sub 345 {i32 flag, i32 value}); its 343 is the result.
     */
    public int switchViewMode(boolean next) {
        return sendStatus(0x200000, next ? 1 : 0);
    }

    /** An own status flag set (value != 0) or cleared for the room (relay 342, sub 345). */
    int sendStatus(int flag, int value) {
        byte[] buf = new byte[8];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt(flag);
        out.writeInt(value);
        RoomController room = room();
        try {
            return room == null ? -5494 : room.sendUserList((short) 345, buf, out.getPosition(), true);
        } finally {
            roomManager.releaseLock();
        }
    }

    // ---- room management, waiting room, chat ----

    @Override
    public HashMap<Long, String> getWaitingUsers() {
        synchronized (waiting) {
            return new HashMap<>(waiting);
        }
    }

    /** Admits (accept) or refuses the first count of the waiting users ids (371). */
    @Override
    public int queryList(boolean accept, ArrayList<Long> ids, int count) {
        if (roomId == -1) {
            return -5494;
        }
        byte[] buf = new byte[64 + 8 * count];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt(roomId);
        out.writeBoolean(accept);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeLong(ids.get(i));
        }
        return send(REQ_ADMIT, buf, out.getPosition());
    }

    /** Asks to become temporary host with the room's host password (366); 367 answers. */
    @Override
    public int getIdOf(String password) {
        return roomId == -1 ? -5494 : sendRoomRequest(REQ_TEMP_HOST, roomId, password);
    }

    /** A new nickname (368, answered by 363 to the room) and/or a new account password (369). */
    @Override
    public int updateUser(long userId, String name, String nickName, String password) {
        int result = 0;
        if (nickName != null) {
            ConfMessage msg = new ConfMessage();
            msg.setUserId(userId);
            msg.setNickName(nickName);
            RoomController room = room();
            try {
                result = room == null ? -5494 : room.sendPacketToUser(userId, msg);
            } finally {
                roomManager.releaseLock();
            }
        }
        if (password != null && result == 0) {
            byte[] buf = new byte[1024];
            ByteWriter out = new ByteWriter(buf, buf.length, false);
            out.writeLong(userId);
            out.writeString(encode(session.getPassword()), false);
            out.writeString(encode(password), false);
            result = send(REQ_PASSWORD, buf, out.getPosition());
            if (result == 0) {
                session.setLoginInfo(name, password);
            }
        }
        return result;
    }

    private static String encode(String password) {
        byte[] bytes = password.getBytes();
        return new CipherHelper().encode(bytes, bytes.length);
    }

    @Override
    public boolean setName(long userId, String privilege) {
        // a room right ("chat": the text privilege, "vquery": the video one) by its level:
        // 0 host/admin, 1 speaker, 2 host/admin or speaker, 3 everybody, 4 nobody
        RoomInfo info = getRoomInfo();
        if (info == null) {
            return false;
        }
        int level = "chat".equals(privilege) ? info.getTextPrivilege()
                : "vquery".equals(privilege) ? info.getVideoPrivilege() : 4;
        return level == 3 || (level == 0 || level == 2) && hasItem(userId)
                || (level == 1 || level == 2) && isSpeaker(userId);
    }

    /** The room type (RoomInfo's, RoomAttr maxUsers) by 358; 359 to the room answers. */
    @Override
    public int setRoomType(int type) {
        RoomController room = room();
        try {
            if (room == null) {
                return -5494;
            }
            RoomAttr attr = new RoomAttr();
            attr.setRoomId(roomId);
            attr.setMaxUsers(type);
            return room.sendSessionInfo(attr);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** The room's heartbeat: the server's time now (ms), against which the room's end time is checked. */
    @Override
    public void sendHeartbeat() {
        manager.notifyItemAdded(serverClock + SystemClock.elapsedRealtime());
    }

    @Override
    public void refresh() {
        leaveRoom();
    }

    @Override
    public void requestHost() {
    }

    @Override
    public void close() {
    }

    /** The user answers the running roll call (SUB_ROLL_ANSWER to its operator). */
    @Override
    public void stopCountdown() {
        long caller = rollCaller;
        rollCaller = 0;
        if (caller != 0) {
            relay(SUB_ROLL_ANSWER, new byte[0], 0, new ArrayList<>(Collections.singletonList(caller)));
        }
    }

    @Override
    public int queryFull(boolean label, String what, int what1, boolean orderBy, boolean desc,
            boolean database, int kind, String userName, long number, ArrayList<Long> array) {
        // a chat text (private flag, font name, size, bold, italic, underline, colour, text,
        // receiver or 0 for all, the receivers' ids) relayed by 327 to the listed users; a public
        // text lists none, which the relay takes as everybody
        byte[] buf = new byte[userName.length() * 3 + what.length() * 3 + 64];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeBoolean(!label);
        out.writeLong(number);
        out.writeString(userName, false);
        out.writeInt(what1);
        out.writeBoolean(orderBy);
        out.writeBoolean(desc);
        out.writeBoolean(database);
        out.writeInt(kind);
        out.writeString(what, false);
        RoomController room = room();
        try {
            return room == null ? -5494 : room.sendToUsers(SUB_CHAT, buf, out.getPosition(), label ? array : null, true);
        } finally {
            roomManager.releaseLock();
        }
    }

    // ---- screen share and marks (ConfShare) ----

    /** Starts the own share (332); the room hears of it by 333. */
    @Override
    public int startScreenShare() {
        return roomId == -1 ? -5494 : share.start();
    }

    /** Ends the own share (334); the room hears of it by 335. */
    @Override
    public void stopScreenShare() {
        share.stop();
    }

    /** The own share sends no pictures until startRecord. */
    @Override
    public void pauseScreenShare() {
        share.setPaused(true);
    }

    /** The own capture: 0 none, 1 sending, 2 paused. */
    @Override
    public int getScreenShareState() {
        return !share.isCapturing() ? 0 : share.isPaused() ? 2 : 1;
    }

    /** Asks the user for the screen capture (MediaProjection); the caller's onActivityResult(requestCode) hands the answer to onCaptureResult. */
    @Override
    public void prepareScreenCapture(Activity caller, int requestCode, int frameRate, int keyInterval, int smallIcon, int largeIcon) {
        share.prepare(caller, requestCode, frameRate, keyInterval);
    }

    @Override
    public void onCaptureResult(int resultCode, Intent data) {
        share.onCaptureResult(resultCode, data, manager);
    }

    /** Ends the own share, as stopScreenShare. */
    @Override
    public void flush() {
        stopScreenShare();
    }

    /** The own share sends pictures again. */
    @Override
    public void startRecord() {
        share.setPaused(false);
    }

    /** Drops the own capture at once (the room's 335 ends the share). */
    @Override
    public void resetShare() {
        share.releaseCapture();
    }

    @Override
    public boolean isSharing() {
        return share.getOwnerId() != 0;
    }

    @Override
    public long getShareOwnerId() {
        return share.getOwnerId();
    }

    /** The frames of another user's share; null when none is watched. */
    @Override
    public ScrShareAdapter getShareAdapter() {
        return share.getAdapter();
    }

    /** A host asks a user to share (true) or to stop sharing (false). */
    @Override
    public int getBoolResult(long userId, boolean invite) {
        return share.invite(userId, invite);
    }

    @Override
    public void refuseShare(long inviterId) {
        share.refuse(inviterId);
    }

    /** A mark in the sharer's screen px: the sharer draws it at once, others send it to the sharer. */
    @Override
    public void addMark(MarkMoveInfo coord) {
        if (share.getOwnerId() == selfId) {
            manager.notifyMarkMoved(coord.getUserID(), coord);
        } else {
            share.sendMark(coord, false);
        }
    }

    /** A viewer's mark, drawn over the share view, to the sharer. */
    @Override
    public void updateMark(MarkMoveInfo coord) {
        share.sendMark(coord, true);
    }

    /** The marking menu's Save (FloatViewService): the shared screen with its marks to dir as a picture named by time. */
    @Override
    public void setPair(String dir, String time) {
        share.savePicture(dir, time);
    }

    // ---- file share: file ids are the owner's device ids of type 7 ----

    @Override
    public ArrayList<FileShareItem> getFileShares() {
        synchronized (files) {
            return new ArrayList<>(files);
        }
    }

    /** Downloads whose file has left the room. */
    @Override
    public ArrayList<FileShareItem> getDownloadFiles() {
        synchronized (files) {
            return new ArrayList<>(records);
        }
    }

    /** Announces a file, its path as its name (9000); the server's 9001 starts its upload on the file link. */
    @Override
    public int shareFile(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            return -5535;
        }
        RoomController room = room();
        try {
            if (room == null) {
                return -5494;
            }
            long fileId = DeviceIds.makeDeviceId(selfId, (byte) 7, ++fileIndex);
            return room.sendCreateRoom(selfId, fileId, file.length(), session.getNickName(), file.getAbsolutePath(), true);
        } finally {
            roomManager.releaseLock();
        }
    }

    /** Removes a shared file from the room (9004); 9005 answers. */
    @Override
    public int deleteFile(long fileId) {
        RoomController room = room();
        try {
            return room == null ? -5494 : room.sendNetSpeedRequest(fileId, DeviceIds.toUserId(fileId), selfId);
        } finally {
            roomManager.releaseLock();
        }
    }

    @Override
    public boolean isFileDownloaded(long fileId) {
        synchronized (files) {
            FileShareItem item = findFile(fileId);
            return item != null && item.getDownloadState() == 8;
        }
    }

    /** Downloads a shared file into dirPath (a folder) as fileName (9053 on the file link). */
    @Override
    public int setStrings(long fileId, String dirPath, String fileName) {
        String dir = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        FileShareItem item;
        synchronized (files) {
            item = findFile(fileId);
            if (item == null || !files.contains(item)) {
                return -5535;
            }
            item.setDstPath(dir + fileName);
            item.setDstName(fileName);
            item.setDownloadState(6);
            item.setDownloading(true);
        }
        return fileShare.handleRequest(item, dir, fileName);
    }

    /** Pauses (2) or resumes (1) an own upload, pauses (7) or resumes (6) a download. */
    @Override
    public int getIntFor(long fileId, int state) {
        return fileShare.writeChunk(fileId, state);
    }

    /** Ends a download: a running one is cancelled, its part deleted; the local file too when deleteLocal. */
    @Override
    public int setBoolFor(long fileId, boolean deleteLocal) {
        fileShare.readChunk(fileId);
        String path = null;
        synchronized (files) {
            FileShareItem item = findFile(fileId);
            if (item != null) {
                path = item.getDstPath();
                records.remove(item);
                item.setDownloadState(4);
            }
        }
        if (deleteLocal && path != null && !path.isEmpty()) {
            new File(path).delete();
        }
        notifyFiles();
        return 0;
    }

    @Override
    public void clearCache() {
    }
}
