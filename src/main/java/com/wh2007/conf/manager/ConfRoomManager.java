/*
 * Holds at most one RoomController and routes incoming room packets to it. dispatch handles a
 * fixed set of packet types itself: it re-encodes their payloads and pushes them to the
 * ConfRoomCallback as numbered events. Every other type goes to the session whose room id matches.
 * The session is guarded by sessionLock and the callback by callbackLock. findSession returns with
 * sessionLock still held, so each caller frees it through releaseLock in a finally block once it
 * is done with the session. setCallback must come before any handler that should emit events, and
 * close or destroySession release the session.
 */
package com.wh2007.conf.manager;

import com.wh2007.conf.api.ConfRoomCallback;
import com.wh2007.include.config.ConfMessage;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ConfRoomManager {
    /**
     * The single active room, replaced by getOrCreateSession when a different room id arrives.
     */
    private RoomController session = null;
    private ConfRoomCallback callback = null;

    /**
     * Guards session only; callback has its own lock so event delivery never waits on room work.
     */
    private ReentrantLock sessionLock = new ReentrantLock(); //数据锁
    private ReentrantLock callbackLock = new ReentrantLock(); //数据锁

    /**
     * Passes the payload through unchanged as one event; requestId is not used.
     */
    private int forwardRoomData(short requestId, byte[] buf, int bufLen) {
        final ConfRoomCallback call = getCallback();
        if (call == null) return -5536;

        return call.notifyEvent(45199, bufLen, buf);
    }

    /**
     * Returns 0 when no session exists, so dispatch then looks up room 0 for the 9051–9100 range.
     */
    private int getSessionId() {
        int id = 0;
        sessionLock.lock();
        try {
            if (session != null) {
                id = session.getRoomId();
            }
        } finally {
            sessionLock.unlock();
        }

        return id;
    }

    int setCallback(ConfRoomCallback callback) {
        // Checked before it is stored, so a null callback throws and leaves the previous one in
        // place.

        // 检查对象
        if (null == callback) {
            throw new NullPointerException("IConfRoomCallback can't be null !");
        }

        callbackLock.lock();
        try {
            this.callback = callback;
        } finally {
            callbackLock.unlock();
        }
        return 0;
    }

    /**
     * Counterpart of findSession. Unlocking from a thread that does not hold the lock throws
     * IllegalMonitorStateException, which is caught and printed instead of propagated.
     */
    void releaseLock() {
        try {
            sessionLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the room and then clears the callback, each under its own lock; the two locks are
     * never held together.
     */
    int close() {
        sessionLock.lock();
        try {
            if (session != null) {
                session.release();
                session = null;
            }
        } finally {
            sessionLock.unlock();
        }

        callbackLock.lock();
        try {
            callback = null;
        } finally {
            callbackLock.unlock();
        }
        return 0;
    }

    /**
     * Input is an int session id followed by two longs. They are re-emitted behind a zero status
     * short, with the session id written as a varint. The input is parsed before the callback
     * check, so a missing callback still consumes nothing but returns -5536.
     */
    private int sendRoomStatus(short requestId, byte[] buf, int bufLen) {
        ByteWriter in = new ByteWriter(buf, bufLen, true);
        int sessionId = in.readInt();
        long onLine = in.readLong();
        long sub = in.readLong();

        final ConfRoomCallback call = getCallback();
        if (call == null) return -5536;

        byte[] cmd = new byte[256];
        ByteWriter out = new ByteWriter(cmd, cmd.length, false);
        out.writeShort((short) 0);
        out.writeVarInt(sessionId);
        out.writeLong(onLine);
        out.writeLong(sub);

        return call.notifyEvent(45278, out.getPosition(), cmd);
    }


    /**
     * Takes a snapshot under the lock, so the caller keeps a stable reference even if close or
     * setCallback runs afterwards.
     */
    private ConfRoomCallback getCallback() {
        ConfRoomCallback conf = null;
        callbackLock.lock();
        try {
            conf = callback;
        } finally {
            callbackLock.unlock();
        }

        return conf;
    }

    // 返回时保持会话锁，由调用方通过 releaseLock() 释放
    RoomController findSession(int sessionId) {
        // The lock is taken on every path, including sessionId -1 and no match. Every call
        // therefore needs a matching releaseLock(). ReentrantLock lets the same thread nest calls,
        // as long as each lock is matched by an unlock.
        try {
            sessionLock.lock();

            if (-1 == sessionId) return null;
            if (session != null && session.getRoomId() == sessionId) {
                return session;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads session id, error short, the tc long and a name. When the request's point has
     * connection type 0, it also reads room attributes, stores tc as the point's user data and
     * applies the attributes to the session. For a zero error the code is then replaced by the
     * result of sendRoomInfo. Only type-0 points get the reply event, which echoes the final error
     * code.
     */
    private int handleSessionRequest(short requestId, byte[] buf, int bufLen) {
        final ConfRoomCallback call = getCallback();
        if (call == null) return -5536;

        RoomAttr attr;
        boolean autoCreate = true;

        ByteWriter in = new ByteWriter(buf, bufLen, true);
        int sessionId = in.readInt();
        int errCode = in.readShort();
        long tc = in.readLong();
        String ntUserName = in.readString(false);

        attr = new RoomAttr();
        final INetNioPoint point = call.acquirePoint(requestId);
        // Connection type 0 decides both whether room attributes follow in the buffer and whether
        // a reply event is sent.
        autoCreate = point.getConnType() == 0;
        if (errCode == 0) {
            if (autoCreate) {
                in.readRoomAttr(attr);
                point.setUserData(tc);
            }

            // findSession keeps sessionLock held; the finally below frees it even when room is
            // null.
            RoomController room = findSession(sessionId);
            try {
                if (room != null) {
                    try {
                        if (autoCreate) {
                            room.setSession(0, attr);
                        }
                        // Example: incoming error 0 and sendRoomInfo returns 0, so the reply event
                        // carries 0; a non-zero result from sendRoomInfo is reported instead.
                        errCode = room.sendRoomInfo(point, tc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                releaseLock();
            }

            call.releasePoint(requestId);
        }

        if (autoCreate) {
            byte[] cmd = new byte[8192];
            ByteWriter out = new ByteWriter(cmd, cmd.length, false);
            out.writeVarInt(sessionId);
            out.writeShort((short) errCode);
            out.writeLong(tc);
            out.writeString(ntUserName, false);

            call.notifyEvent(45200, out.getPosition(), cmd);
        }

        return errCode;
    }

    /**
     * Same release as close(), but the callback stays registered.
     */
    void destroySession() {
        try {
            sessionLock.lock();

            try {
                if (session != null) {
                    session.release();
                }
                session = null;
            } finally {
                sessionLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Input is an error short and an ignored int, then room attributes until the buffer is
     * exhausted. Output is the error, a varint count and each attribute. Returns 0 whatever
     * notifyEvent reports, and -5536 only when no callback exists.
     */
    private int handleUserList(short requestId, byte[] buf, int bufLen) {
        ByteWriter in = new ByteWriter(buf, bufLen, true);
        RoomAttr attr;

        short errCode = in.readShort();
        in.readInt();

        LinkedList<RoomAttr> attrList = new LinkedList<>();
        while (in.remaining() > 0) {
            attr = new RoomAttr();
            in.readRoomAttr(attr);

            attrList.add(attr);
        }

        final ConfRoomCallback call = getCallback();
        if (call == null) return -5536;

        byte[] cmd = new byte[655310];
        ByteWriter out = new ByteWriter(cmd, cmd.length, false);
        out.writeShort(errCode);
        out.writeVarInt(attrList.size());

        for (RoomAttr tmp : attrList) {
            out.writeRoomAttr(tmp);
        }
        call.notifyEvent(45505, out.getPosition(), cmd);
        return 0;
    }

    /**
     * A session for a different room id is released and replaced. The new controller receives the
     * callback current at creation time. Returns null only if an exception escapes.
     */
    RoomController getOrCreateSession(RoomAttr attr) {
        try {
            sessionLock.lock();
            try {
                if (session != null && session.getRoomId() != attr.getRoomId()) {
                    session.release();
                    session = null;
                }
                if (session == null) {
                    session = new RoomController(attr, getCallback());
                }
                return session;
            } finally {
                sessionLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Applies the update to the matching session under the lock, then emits one event per field of
     * the message that isFieldUnset reports as present: bits 16, 8, 32 and 64 each map to their
     * own event. The target user id combines the message's account and terminal ids.
     */
    private int handleRoomUpdate(short requestId, short type, byte[] buf, int bufLen) {
        ByteWriter in = new ByteWriter(buf, bufLen, true);
        int sessionId = in.readInt();

        ConfMessage conf = new ConfMessage();
        in.readConfMessage(conf);

        try {
            RoomController session = findSession(sessionId);
            try {
                if (session != null) {
                    session.updateUser(conf);
                }
            } finally {
                releaseLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final long userId = DeviceIds.makeUserId(conf.getAccountId(), conf.getTerminalId());

        final ConfRoomCallback call = getCallback();
        if (call != null) {
            if (!conf.isFieldUnset(16L)) {
                byte[] cmd = new byte[128];
                ByteWriter out = new ByteWriter(cmd, cmd.length, false);
                out.writeShort((short) 0);
                out.writeLong(userId);
                out.writeVarInt(1);
                // The status is reduced to a flag: any positive status gives 1, zero or negative
                // gives 0.
                out.writeVarInt(conf.getStatus() > 0 ? 1 : 0);

                call.notifyEvent(45282, out.getPosition(), cmd);
            }
            if (!conf.isFieldUnset(8L)) {
                byte[] cmd = new byte[8192];
                ByteWriter out = new ByteWriter(cmd, cmd.length, false);

                String userName = conf.getNickName();
                // A null or empty nickname falls back to the description as the reported name.
                if (userName == null || userName.isEmpty()) {
                    userName = conf.getDescription();
                } else {
                    userName = conf.getNickName();
                }
                out.writeShort((short) 0);
                out.writeLong(userId);
                out.writeString(userName, false);
                call.notifyEvent(45281, out.getPosition(), cmd);
            }
            if (!conf.isFieldUnset(32L)) {
                byte[] cmd = new byte[128];
                ByteWriter out = new ByteWriter(cmd, cmd.length, false);
                out.writeShort((short) 0);
                out.writeLong(userId);
                call.notifyEvent(45512, out.getPosition(), cmd);
            }
            if (!conf.isFieldUnset(64L)) {
                // Mode 1 and mode 2 map to different events; any other mode emits nothing.
                if (1 == conf.getMode()) {
                    byte[] cmd = new byte[128];
                    ByteWriter out = new ByteWriter(cmd, cmd.length, false);
                    out.writeShort((short) 0);
                    out.writeLong(userId);
                    call.notifyEvent(45508, out.getPosition(), cmd);
                } else if (2 == conf.getMode()) {
                    byte[] cmd = new byte[128];
                    ByteWriter out = new ByteWriter(cmd, cmd.length, false);
                    out.writeShort((short) 0);
                    out.writeLong(userId);
                    call.notifyEvent(45507, out.getPosition(), cmd);
                } else {
                    conf.getMode();
                }
            }
        }

        return 0;
    }

    /**
     * Six packet types are decoded here; any other type is forwarded to the room session. Types
     * 9051 to 9100 target the current session id, and every other type takes the room id from the
     * first int of the buffer. Example: type 9060 uses getSessionId(), while type 500 reads
     * peekInt(buf, 0).
     */
    int dispatch(short requestId, short type, byte[] buf, int bufLen) {
        int res;

        switch (type) {
            case 359: {
                res = handleUserInfo(requestId, buf, bufLen);
                return res;
            }
            case 353: {
                res = sendRoomStatus(requestId, buf, bufLen);
                return res;
            }
            case 351: {
                res = forwardRoomData(requestId, buf, bufLen);
                return res;
            }
            case 304: {
                res = handleSessionRequest(requestId, buf, bufLen);
                return res;
            }
            case 365: {
                res = handleUserList(requestId, buf, bufLen);
                return res;
            }
            case 363: {
                res = handleRoomUpdate(requestId, type, buf, bufLen);
                return res;
            }
        }

        // 查询房间对象，将其他的信息转发至房间
        int bufSessionId = ByteWriter.peekInt(buf, 0);
        int sessionId = type >= 9051 && type <= 9100 ? getSessionId() : bufSessionId;
        RoomController session = findSession(sessionId);
        try {
            if (session != null) {
                try {
                    res = session.dispatch(requestId, type, buf, bufLen);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A throwing session handler is reported as -4516, and a missing session as
                    // -5489.
                    res = -4516;
                }
            } else {
                res = -5489;
            }
        } finally {
            releaseLock();
        }
        return res;
    }

    /**
     * Input is a session id, status, user id and room attributes. A status of 3 also applies the
     * attributes to the session via updateUser. The event is sent for every status.
     */
    int handleUserInfo(short requestId, byte[] buf, int bufLen) {
        ByteWriter in = new ByteWriter(buf, bufLen, true);
        int sessionId = in.readInt();
        int status = in.readInt();
        long userId = in.readLong();
        RoomAttr attr = new RoomAttr();
        in.readRoomAttr(attr);

        if (3 == status) {
            // updateUser looks up the session by the attribute's own room id, not by the sessionId
            // read above.
            updateUser(userId, attr);
        }

        final ConfRoomCallback call = getCallback();
        if (call == null) return -5536;

        byte[] cmd = new byte[10254];
        ByteWriter out = new ByteWriter(cmd, cmd.length, false);
        out.writeShort((short) 0);
        out.writeVarInt(sessionId);
        out.writeLong(userId);
        out.writeRoomAttr(attr);

        return call.notifyEvent(45502, out.getPosition(), cmd);
    }

    /**
     * Returns -5494 when no session matches the attribute's room id; otherwise it returns the
     * session's own result.
     */
    int updateUser(long userId, RoomAttr attr) {
        final int sessionId = attr.getRoomId();
        int errCode = -5494;
        try {
            RoomController session = findSession(sessionId);
            try {
                if (session != null) {
                    errCode = session.setSession(userId, attr);
                }
            } finally {
                releaseLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errCode;
    }

    /**
     * Locks sessionLock directly rather than through findSession. It passes the point's user data,
     * connection type, index and id to the session, and returns -5494 when there is none.
     */
    int forwardPacket(INetNioPoint point) {
        int res = -5494;

        sessionLock.lock();
        try {
            if (session != null) {
                res = session.broadcastStatus(point.getUserData(), point.getConnType(), point.getConnIndex(), point.getPointId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sessionLock.unlock();
        }
        return res;
    }
}
