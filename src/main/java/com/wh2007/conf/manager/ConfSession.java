/*
 * Manages the conference network connection. start creates an NioTcpManager and registers this
 * object as its sink. addRequest opens connection points keyed by a (command, param) pair and
 * records them in pendingRequests, and the INetNioTcpSink callbacks report outcomes back to a
 * ConfEventSink. Login state lives in volatile fields, and commandCode selects whether sendLogin
 * sends a password login or the form set up by setSession. pendingRequests is guarded by lock, and
 * the (0, 0) entry must exist before any other request type can be added.
 */
package com.wh2007.conf.manager;

import android.text.TextUtils;

import com.wh2007.conf.api.ConfEventSink;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.network.api.INetNioTcp;
import com.wh2007.network.api.INetNioTcpSink;
import com.wh2007.network.nio.NioTcpManager;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.CipherHelper;
import com.wh2007.open.util.CryptoUtils;
import com.wh2007.open.util.DeviceIds;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class ConfSession implements INetNioTcpSink {
    private volatile int userId = 0; // 本终端的用户ID
    private volatile int roomId = -1; // 本终端所在的房间号

    private volatile int clientIp = 0;
    private volatile long challengeCode = 0;
    /**
     * setLoginInfo and reset put this back to the login command; setSession switches it to 0x010e,
     * which changes what sendLogin writes and lets getRoomId return a value.
     */
    private volatile short commandCode = (short) 0x0106;  // 登录命令
    private volatile String userName = "";
    private volatile String nickName = "";
    private volatile String password = "";
    /**
     * Each entry maps a (command, param) pair to the point id opened for it; guarded by lock.
     */
    private ArrayList<RequestEntry> pendingRequests = new ArrayList<>();

    private ConfEventSink eventSink;//事件回调
    private INetNioTcp connection = null;//连接对象

    private ReentrantLock lock = new ReentrantLock(); //数据锁

    /**
     * The sink is stored before the null check, so a null argument throws and leaves eventSink
     * null. A new connection is created on each call.
     */
    int start(ConfEventSink sink) {
        eventSink = sink;
        // 检查对象
        if (null == eventSink) {
            throw new NullPointerException("INetEventSink can't be null !");
        }

        connection = new NioTcpManager();
        connection.setSink(this); // 指定事件处理对象

        return 0;
    }

    short getCommandCode() {
        return commandCode;
    }

    int getRoomId() {
        // Reports -1 until setSession has switched the command code, even if roomId was already
        // received.
        if (commandCode != (short) 0x010e) {
            return -1;
        }
        return roomId;
    }

    String getNickName() {
        return nickName;
    }

    int getClientIp() {
        return clientIp;
    }

    long getChallengeCode() {
        return challengeCode;
    }

    String getUserName() {
        return userName;
    }

    String getPassword() {
        return password;
    }

    /**
     * Disconnects every recorded request before stopping the connection, because removeRequest
     * with 0xff still needs the connection.
     */
    int stop() {
        removeRequest((char) 0xff, (short) 0);
        INetNioTcp connection = this.connection;
        if (connection != null) {
            connection.stop();
            this.connection = null;
        }
        eventSink = null;
        return 0;
    }

    /**
     * Linear scan that returns the first matching point id, or -1. Callers must hold lock.
     */
    private short findRequestId(char type, short param) {
        int count = pendingRequests.size();
        for (int i = 0; i < count; i++) {
            RequestEntry entry = pendingRequests.get(i);
            if (entry.command == type && entry.param == param) {
                return entry.requestId;
            }
        }
        return -1;
    }

    /**
     * Keeps entries equal to (command, param), and disconnects and drops all the others. When
     * nothing matched, the whole connection is cleared. Null entries are discarded silently.
     */
    void cancelOthers(char command, short param) {
        if (connection == null) return;
        lock.lock();
        try {
            boolean sameFound = false;
            // 断开并移除其他的请求，保留与参数相同的请求
            for (Iterator<RequestEntry> iter = pendingRequests.iterator(); iter.hasNext(); ) {
                RequestEntry entry = iter.next();
                if (entry == null) {
                    iter.remove();
                    continue;
                }
                if (entry.command == command && entry.param == param) {
                    sameFound = true;
                } else {
                    iter.remove();
                    connection.disconnectPoint(entry.requestId);
                    // The entry has already been removed by the iterator, so this call finds
                    // nothing; the lock is reentrant, so it does not block.
                    removeRequestEntry(entry.command, entry.requestId, entry.param);
                }
            }

            if (!sameFound) {
                connection.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    void closeRequest(short requestId) {
        if (null != connection) {
            connection.closePoint(requestId);
        }
    }

    /**
     * Switching back to the login command makes the next sendLogin send name and encoded password.
     */
    void setLoginInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
        this.commandCode = (short) 0x0106;
        this.userId = 0;
    }

    short lookupRequestId(char type, short param) {
        lock.lock();
        try {
            return findRequestId(type, param);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The same name fills both userName and nickName, and the command code moves to the session
     * form used by sendLogin and getRoomId.
     */
    void setSession(String userName, int userId) {
        this.nickName = userName;
        this.userName = userName;
        this.userId = userId;
        this.commandCode = (short) 0x010e;
    }

    void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Clears all login state, but leaves the connection and pendingRequests untouched.
     */
    void reset() {
        userId = 0;
        this.roomId = -1;
        this.commandCode = (short) 0x0106;
        this.challengeCode = 0;
        this.userName = "";
        this.nickName = "";
        this.password = "";
    }

    boolean isRequestReady(short requestId) {
        return connection != null && connection.isReady(requestId);
    }

    /**
     * Passes the result to the sink, then drops the entry using the point's type and index. The
     * point is closed and disconnected even if the sink threw, in which case -4516 is returned.
     */
    @Override
    public int onRequestResult(short requestId, int errCode) {
        if (connection == null) {
            return -5536;
        }
        final INetNioPoint point = connection.getPoint(requestId);
        int res = 0;
        if (point != null) {
            try {
                res = eventSink.onRequestResult(point, errCode);
                removeRequestEntry(point.getConnType(), requestId, point.getConnIndex());
            } catch (Exception e) {
                e.printStackTrace();
                res = -4516;
            }
            connection.closePoint(requestId);
        }

        // 结束此连接
        connection.disconnectPoint(requestId);
        return res;
    }

    /**
     * Returns the existing id when (type, param) is already recorded. Any non-zero type also needs
     * the (0, 0) entry. Returns -1 for an empty ip, a missing (0, 0) entry, or a failed point
     * creation or connect. Requires start() to have created the connection.
     */
    short addRequest(String ip, int port, char type, short param) {
        if (TextUtils.isEmpty(ip)) {
            return -1;
        }
        lock.lock();
        try {
            short res = findRequestId(type, param);
            if (res != -1) {
                return res; // 返回ID
            }

            if (type != 0) {
                if (findRequestId((char) 0, (short) 0) == -1) {
                    return -1; // 必须要有登录
                }
            }

            INetNioPoint point = connection.newPoint();
            if (point == null || point.connect2(ip, port, type, param) != 0) {
                return -1;
            }
            // 保存
            RequestEntry entry = new RequestEntry();
            entry.requestId = point.getPointId();
            entry.command = type;
            entry.param = param;
            res = entry.requestId;

            pendingRequests.add(entry);
            return res;
        } finally {
            lock.unlock();
        }
    }

    INetNioPoint getRequest(short requestId) {
        return connection != null ? connection.getPoint(requestId) : null;
    }

    /**
     * Type 0xff disconnects every recorded point and empties the list; any other type removes only
     * the entry that matches (type, param).
     */
    void removeRequest(char type, short param) {
        if (type == 0xff) {
            lock.lock();
            try {
                int count = pendingRequests.size();
                for (int i = 0; i < count; i++) {
                    RequestEntry entry = pendingRequests.get(i);
                    connection.disconnectPoint(entry.requestId);
                }
                pendingRequests.clear();
            } finally {
                lock.unlock();
            }
        } else {
            short reqId = lookupRequestId(type, param);
            connection.disconnectPoint(reqId);

            removeRequestEntry(type, reqId, param);
        }
    }

    /**
     * A point id of -1, the value lookups return for "not found", is rejected with -5536.
     */
    int sendPacket(short pointId, short type, byte[] buf, int bufLen, boolean bReliable) {
        if (connection == null || (short) -1 == pointId) {
            return -5536;
        }
        return connection.send(pointId, type, buf, bufLen, bReliable);
    }

    int sendPacketByRequest(char command, short param,
                            short packetType, byte[] bytes, int bufLen, boolean reliable) {
        short pointId = lookupRequestId(command, param);
        int result = -5536;
        if ((short) -1 != pointId && null != connection) {
            result = connection.send(pointId, packetType, bytes, bufLen, reliable);
        }

        return result;
    }

    /**
     * With a connection present this is the same as sendPacketByRequest.
     */
    int sendPacketWithOptions(char type, short param,
                              short commandCode, byte[] buf, int bufLen,
                              boolean reliable, FrameHeader tag) {
        if (connection != null) {
            return sendPacketByRequest(type, param, commandCode, buf, bufLen, reliable);
        }
        return -5536;
    }

    /**
     * Builds the login payload for the point's connection type and encrypts it with a key derived
     * from the point's user data. It then sends the frame with the command id chosen below. The
     * request point is closed afterwards in every case, including when building or sending threw.
     */
    @Override
    public int sendLogin(short requestId, InetSocketAddress peer) {
        if (connection == null) {
            return -5536;
        }
        INetNioPoint point = connection.getPoint(requestId);
        if (point == null) {
            return -5536;
        }
        try {
            byte[] cmd = new byte[8192];
            ByteWriter out = new ByteWriter(cmd, cmd.length, false);
            byte[] key;

            String userName;
            long pointUserId = point.getUserData();
            // User data is printed as an unsigned decimal. Example: -1 masks to 2^63-1, and adding
            // 2^63-1 and then 1 gives 18446744073709551615.
            if (pointUserId >= 0) {
                userName = Long.toString(point.getUserData(), 10);
            } else {
                // 按无符号数转为字符串
                BigDecimal vc = BigDecimal.valueOf(pointUserId & 0x7FFFFFFFFFFFFFFFL);
                vc = vc.add(BigDecimal.valueOf(0x7FFFFFFFFFFFFFFFL)).add(BigDecimal.valueOf(1));
                userName = vc.toString();
            }
            CipherHelper cipher = new CipherHelper();
            // 由连接点的用户ID编码得到密钥
            key = cipher.encode(userName.getBytes(), userName.length()).getBytes();

            int cmdId = 20000;
            // Type-0 points also record the peer address as clientIp. Under the login command they
            // send user name and encoded password; under 0x010e they send user id, challenge code
            // and nickname. A command code with neither value leaves the payload empty and keeps
            // cmdId 20000.
            if (point.getConnType() == 0) {
                clientIp = DeviceIds.toIpValue(peer);
                if (commandCode == (short) 0x0106) {
                    String encodePwd = cipher.encode(password.getBytes(), password.getBytes().length);
                    out.writeString(this.userName, false);
                    out.writeString(encodePwd, false);

                    cmdId = 0x0106;
                } else if (commandCode == (short) 0x010e) {
                    out.writeVarInt(this.userId);
                    out.writeLong(this.challengeCode);
                    out.writeString(this.nickName, false);

                    cmdId = 0x010e;
                }
            } else {
                // Non-login points report the login point's remote id (-1 if that point is gone)
                // together with the stored challengeCode, and the login point is closed.
                final short reqId = lookupRequestId((char) 0, (short) 0);
                short lastError = -1;
                INetNioPoint point2 = connection.getPoint(reqId);
                if (point2 != null) {
                    try {
                        lastError = point2.getRemoteId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    connection.closePoint(reqId);
                }

                out.writeShort(lastError);
                out.writeLong(this.challengeCode);

                cmdId = 0x010a;
            }

            // 加密
            try {
                // The ciphertext covers the bytes written so far. It is appended after them behind
                // a zero int and a varint length, so the sent frame holds both parts. An
                // InvalidKeyException skips the send.
                byte[] temp = new byte[out.getPosition()];
                System.arraycopy(cmd, 0, temp, 0, out.getPosition());
                byte[] ciphertext = CryptoUtils.encrypt(key, temp, 16);
                out.writeInt(0);
                out.writeVarInt(ciphertext.length); // 长度
                out.writeBytes(ciphertext, ciphertext.length);
                connection.send(point.getPointId(), (short) cmdId, cmd, out.getPosition(), true);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection.closePoint(requestId); //关闭连接点
        return 0;
    }

    /**
     * Type 263 with at least two bytes is a login reply and is handled here. Any other packet goes
     * straight to the sink. Exceptions become -4516.
     */
    @Override
    public int onPacket(short from, short type, byte[] buf, int bufLen) {
        if ((short) -1 == from) {
            return -5536;
        }
        int res = 0;
        try {
            if (263 == type && bufLen >= 2) {
                ByteWriter in = new ByteWriter(buf, bufLen, true);
                short errCode = in.readShort();
                INetNioPoint point = connection.getPoint(from);
                if (point == null) return -5536;
                if (errCode == 0) {
                    // A zero error needs at least 8 more bytes, otherwise the result is -5513.
                    // Type-0 points store the challenge code, the nickname and an optional room
                    // id. Other points must echo the stored challenge code, or get -5484. On
                    // success the challenge code becomes the point's user data.
                    if (in.remaining() >= 8) {
                        if (point.getConnType() == 0) {
                            challengeCode = in.readLong();
                            nickName = in.readString(false);
                            if (in.remaining() > 0) {
                                roomId = in.readInt();
                            }
                        } else {
                            long cc = in.readLong();
                            if (challengeCode != cc) {
                                errCode = (short) -5484;
                            }
                        }

                        if (errCode == 0) {
                            point.setUserData(challengeCode);
                        }
                    } else {
                        errCode = (short) -5513;
                    }
                }
                // 返回
                if (eventSink != null) {
                    // The reply point is closed once the sink has the result, whether the reply
                    // succeeded or not.
                    res = eventSink.onRequestResult(point, DeviceIds.toResultCode(errCode));
                }
                // 结束此连接对象
                connection.closePoint(from);
                return res;
            }

            // 其他的直接回调通知
            if (eventSink != null) {
                res = eventSink.onPacket(from, type, buf, bufLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = -4516;
        }
        return res;
    }

    @Override
    public int onDataUpdate(short to, char type, short param) {
        if (eventSink != null) {
            eventSink.onDataUpdate(to, type, param);
        }

        return 0;
    }

    @Override
    public int onStatus(int state, short to) {
        if (eventSink != null) {
            eventSink.onStatus(state, to);
        }
        return 0;
    }

    /**
     * If reading the point's type and index throws, type stays 0xff and reserve 0, so
     * removeRequestEntry finds no entry. The point is still closed and disconnected.
     */
    @Override
    public int onRequestFinished(short requestId, int errCode) {
        if (connection == null) {
            return 0;
        }
        final INetNioPoint point = connection.getPoint(requestId);
        if (point == null) {
            return -5536;
        }
        char type = (char) 0xff;
        short reserve = 0;
        int res = 0;

        try {
            type = point.getConnType();
            reserve = point.getConnIndex();

            if (eventSink != null) {
                res = eventSink.onRequestEnd(point);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = -4516;
        }
        // 结束此连接点对象
        connection.closePoint(requestId);
        removeRequestEntry(type, requestId, reserve);

        connection.disconnectPoint(requestId);
        return res;
    }

    /**
     * Scans from the end and removes at most one entry, which must match id, command and param.
     * The int reserve is compared with the short param by value.
     */
    void removeRequestEntry(char type, short requestId, int reserve) {
        lock.lock();
        try {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                RequestEntry entry = pendingRequests.get(i);
                if (entry.requestId == requestId && entry.command == type && entry.param == reserve) {
                    pendingRequests.remove(i);
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The defaults are id -1 and command 0xff, the values this class uses for "no request" and
     * "all requests".
     */
    static class RequestEntry {
        short requestId = -1;
        char command = (char) 0xff;
        short param = 0;
    }
}
