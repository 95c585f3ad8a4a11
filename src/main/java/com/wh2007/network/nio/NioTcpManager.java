/*
 * Manages a table of numbered TCP points and moves packets between them and a single sink through
 * two queues. Outgoing packets go into a send queue (except command 3000, which is sent at once)
 * that SendTask drains into sendPacket; sendPacket frames each packet, splits large ones into
 * numbered fragments and hands the bytes to the point. Incoming packets are copied into a receive
 * queue that PackageHandler drains, reassembling fragments before calling the sink's onPacket.
 * Points are reference counted: getPoint adds a reference, closePoint drops one, and a point is
 * closed and removed once its count reaches zero. Each shared collection has its own
 * ReentrantLock, and setSink must run first because it creates the task queue that runs both
 * workers.
 */
package com.wh2007.network.nio;

import android.text.TextUtils;

import com.wh2007.base.queue.TaskQueue;
import com.wh2007.network.bean.Frame;
import com.wh2007.network.bean.Listener;
import com.wh2007.network.bean.PointInfo;
import com.wh2007.network.bean.Record;
import com.wh2007.network.api.INetNioMgr;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.network.api.INetNioTcp;
import com.wh2007.network.api.INetNioTcpSink;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class NioTcpManager implements INetNioMgr, INetNioTcp {
    /**
     * Id counter for new points. Only its short cast is used as an id, so ids wrap through the
     * short range.
     */
    private long nextPointId = 0;

    /**
     * Partially received fragmented packets, one Frame per package id, guarded by assemblyLock in
     * PackageHandler.
     */
    private LinkedList<Frame> assemblies = new LinkedList<>();
    private INetNioTcpSink sink;
    /**
     * Records waiting for SendTask, guarded by sendLock.
     */
    private LinkedList<Record> sendQueue = new LinkedList<>();
    /**
     * Records handed in by receivePacket and waiting for PackageHandler, guarded by receiveLock.
     */
    private LinkedList<Record> receiveQueue = new LinkedList<>();

    private TaskQueue threadPool = null;
    private SendTask sendTask;
    private PackageHandler handlerTask;
    /**
     * Keys returned by TaskQueue.addTask in setSink; stop needs them to remove the two workers.
     */
    private String sendTaskKey;
    private String handlerKey;

    /**
     * Live points by id, guarded by pointLock; each value carries a pending count kept by getPoint
     * and closePointNow.
     */
    private Map<Short, NetNioPoint> points = new HashMap<>();
    /**
     * Per-point status (connected, state, resends, acks) guarded by infoLock; state 4 is set on
     * open and state 5 on reset or close.
     */
    private ArrayList<PointInfo> pointInfos = new ArrayList<>();

    private ReentrantLock sendLock, receiveLock, assemblyLock, pointLock, infoLock;

    /**
     * Takes at most one record from the send queue per run and returns at once when it is empty.
     * The lock is released before sendPacket, so callers of send are not held up while the packet
     * is framed and written.
     */
    class SendTask implements Runnable {
        @Override
        public void run() {
            Record record = null;
            try {
                sendLock.lock();
                try {
                    if (sendQueue.size() > 0) {
                        record = sendQueue.removeFirst();
                    }
                } finally {
                    sendLock.unlock();
                }
                if (record == null) {
                    return;
                }
                sendPacket(record.code, record.index, record.body, record.value, record.valid, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes at most one received record per run. Fragment records are collected into a Frame and
     * delivered to the sink only when the last fragment arrives; other records go straight to
     * onPacket.
     */
    class PackageHandler implements Runnable {
        @Override
        public void run() {
            try {
                Record record = null;
                receiveLock.lock();
                try {
                    if (receiveQueue.size() > 0) {
                        record = receiveQueue.removeFirst();
                    }
                } finally {
                    receiveLock.unlock();
                }
                if (record == null) {
                    return;
                }
                try {
                    // 0xFE marks one fragment of a large packet that has to be reassembled
                    if (0xFE == record.index) {
                        // The fragment body is read as an int package id, a short command, and one
                        // byte each for fragment count and index, with the payload after that.
                        // Both bytes are masked with 0xFF, so counts up to 255 read as positive.
                        ByteWriter writer = new ByteWriter(record.body, record.value, true);
                        int hPackage = writer.readInt();
                        short hType = writer.readShort();

                        int fragmentCount = writer.readByte() & 0xFF;
                        int fragmentIndex = writer.readByte() & 0xFF;

                        // Payload length after the 8-byte header; it must fit one 65521-byte slot,
                        // or the copy below would overrun into the next slot.
                        int hLength = record.value - writer.getPosition();
                        // Headers with an impossible count or index, or with a payload longer than
                        // one slot, are logged and dropped before any frame is touched.
                        if (fragmentCount <= 0 || fragmentIndex < 0 || fragmentIndex >= fragmentCount || hLength < 0 || hLength > 65521) {
                            LogUtil.error("NetNioTcpMgr", "invalid fragment header cmd = " + hType);
                            return;
                        }

                        assemblyLock.lock();
                        try {
                            boolean hasPackage = false;
                            // Fragments must arrive in order. A frame with the same package id
                            // accepts only the fragment whose index is one past the last stored,
                            // with the same command and count; any other fragment for that id
                            // discards the frame.
                            for (final Iterator<Frame> iterator = assemblies.iterator(); iterator.hasNext(); ) {
                                Frame frame = iterator.next();
                                if (frame != null && frame.packageId == hPackage) {
                                    if (frame.type == hType && frame.fragmentCount == fragmentCount && frame.fragmentIndex + 1 == fragmentIndex) {
                                        frame.fragmentIndex = fragmentIndex;
                                        // Fragment i lands at offset i * 65521, matching how
                                        // sendPacket cut the original body.
                                        System.arraycopy(record.body, writer.getPosition(), frame.payload, fragmentIndex * 65521, (record.value - writer.getPosition()));

                                        if (frame.fragmentIndex == frame.fragmentCount - 1) {
                                            if (sink != null) {
                                                // Total length is the full fragments plus the last
                                                // one. A 100000-byte body sent as two fragments
                                                // gives 1 * 65521 + 34479 = 100000.
                                                sink.onPacket(record.code, hType, frame.payload, (frame.fragmentCount - 1) * 65521 + (record.value - writer.getPosition()));
                                            }
                                            // Completed frames are dropped so their package id can
                                            // no longer match; the loop breaks right after.
                                            assemblies.remove(frame);
                                        }
                                        hasPackage = true;
                                        break;
                                    } else {
                                        // out of sequence: drop the stale assembly
                                        iterator.remove();
                                    }
                                }
                            }

                            // Only fragment 0 can start a frame. A later fragment with no matching
                            // frame, including one whose frame was just discarded, is dropped.
                            if (!hasPackage && fragmentIndex == 0) {
                                Frame frame = new Frame();
                                frame.packageId = hPackage;
                                frame.type = hType;
                                frame.fragmentCount = fragmentCount;
                                frame.fragmentIndex = fragmentIndex;
                                // The buffer holds fragmentCount slots with room to spare, because
                                // slots are laid out in 65521-byte steps.
                                frame.payload = new byte[(fragmentCount * 65531) + 128];
                                System.arraycopy(record.body, writer.getPosition(), frame.payload, 0, (record.value - writer.getPosition()));
                                assemblies.add(frame);
                            }

                        } finally {
                            assemblyLock.unlock();
                        }
                    } else {
                        if (sink != null) {
                            sink.onPacket(record.code, record.index, record.body, record.value);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.error("NetNioTcpMgr", "PackageHandlerThread exception cmd = " + record.index);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Creates the locks that every other method relies on; the workers and task queue are not
     * created until setSink.
     */
    public NioTcpManager() {
        new Listener();
        pointInfos = new ArrayList<>();
        sink = null;

        sendLock = new ReentrantLock();
        receiveLock = new ReentrantLock();
        assemblyLock = new ReentrantLock();
        pointLock = new ReentrantLock();
        infoLock = new ReentrantLock();
    }

    /**
     * Drops queued but unprocessed records in both directions; reassembly frames and points are
     * left as they are.
     */
    @Override
    public void clear() {
        sendLock.lock();
        try {
            if (sendQueue != null) {
                sendQueue.clear();
            }
        } finally {
            sendLock.unlock();
        }
        receiveLock.lock();
        try {
            if (receiveQueue != null) {
                receiveQueue.clear();
            }
        } finally {
            receiveLock.unlock();
        }
    }

    /**
     * Closes points, removes the two workers and discards reassembly state. Ids are copied under
     * pointLock first and closed afterwards, because closePointNow removes entries from the same
     * map. Each closePoint drops only one reference, so a point still held elsewhere stays in the
     * table.
     */
    @Override
    public void stop() {
        try {
            ArrayList<Short> ids = new ArrayList<>();
            pointLock.lock();
            try {
                for (Map.Entry<Short, NetNioPoint> entry : points.entrySet()) {
                    ids.add(entry.getKey());
                }
            } finally {
                pointLock.unlock();
            }
            for (short id : ids) {
                closePoint(id);
            }

            if (threadPool != null) {
                if (!TextUtils.isEmpty(sendTaskKey)) {
                    threadPool.removeTask(sendTaskKey, sendTask);
                }
                if (!TextUtils.isEmpty(handlerKey)) {
                    threadPool.removeTask(handlerKey, handlerTask);
                }
                threadPool.clearTasks();
                threadPool = null;
            }
            assemblies.clear();
        } catch (Exception ex) {
            LogUtil.error("NetNioTcpMgr", "Stop Exception.");
        }
    }

    /**
     * Reports a request result to the sink; returns -5536 when no sink is set and -4516 if the
     * sink throws.
     */
    private int callSink(final int opCode, final short pointId) {
        int ret = -5536;
        try {
            if (this.sink != null) {
                ret = this.sink.onRequestResult(pointId, opCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = -4516;
        }
        return ret;
    }

    /**
     * Releases one reference taken by getPoint or createPoint.
     */
    @Override
    public void closePoint(final short pointId) {
        closePointNow(pointId, false);
    }

    /**
     * Reports whether the point exists; the reference getPoint took is released immediately, so
     * the count is unchanged.
     */
    @Override
    public boolean isReady(short pointId) {
        final INetNioPoint point = getPoint(pointId);
        closePoint(pointId);
        return point != null;
    }

    /**
     * Returns the point with one more pending reference, which the caller must release with
     * closePoint. A null entry found in the map is removed, and null is returned.
     */
    @Override
    public INetNioPoint getPoint(short pointId) {
        INetNioPoint result = null;
        pointLock.lock();
        try {
            if (points.containsKey(pointId)) {
                result = points.get(pointId);
                if (result != null) {
                    result.incPendingCount();
                } else {
                    points.remove(pointId);
                }
            }
        } finally {
            pointLock.unlock();
        }
        return result;
    }

    /**
     * Marks every info entry for the point as disconnected with state 5; always returns 0.
     */
    public int resetPoint(int opCode, short pointId) {
        infoLock.lock();
        try {
            for (int i = 0; i < pointInfos.size(); ++i) {
                PointInfo pi = pointInfos.get(i);
                if (pi.pointId == pointId) {
                    pi.connected = false;
                    pi.state = 5;
                }
            }
        } finally {
            infoLock.unlock();
        }
        return 0;
    }

    /**
     * For each info entry of the point in state 4, counts a resend and sends a 1024-byte
     * zero-filled command 5 packet. sendPacket takes pointLock while infoLock is held, so infoLock
     * is acquired before pointLock here.
     */
    public int resendPoint(int opCode, short pointId) {
        infoLock.lock();
        try {
            for (int i = 0; i < pointInfos.size(); ++i) {
                PointInfo pi = pointInfos.get(i);
                if (pi.pointId == pointId && 4 == pi.state) {
                    pi.resends++;
                    sendPacket(pointId, (short) 5, new byte[1024], 1024, false, true);
                }
            }
        } finally {
            infoLock.unlock();
        }
        return 0;
    }

    /**
     * Allocates a free id, creates the point with one pending reference that stands for its own
     * lifetime, and stores it. Returns null when no id is available or construction fails; a later
     * closePoint drops that base reference once borrowers have released theirs.
     */
    private NetNioPoint createPoint() {
        NetNioPoint point = null;
        short pointId = this.nextId();
        if (-1 == pointId) {
            return null;
        }
        try {
            closePoint(pointId);
            point = new NetNioPoint(this);
            point.incPendingCount();
            point.setPointId(pointId);
            pointLock.lock();
            try {
                points.put(pointId, point);
            } catch (Exception ex) {
                point = null;
            } finally {
                pointLock.unlock();
            }
        } catch (Exception ex2) {
            LogUtil.error("Exception", "New NetNioPoint Exception");
            point = null;
        }
        return point;
    }

    /**
     * Stores the non-null sink, creates the task queue and registers SendTask and PackageHandler,
     * keeping the keys that stop uses to remove them. The JVM property is set first, so later
     * address lookups prefer IPv4.
     */
    @Override
    public void setSink(INetNioTcpSink sink) {
        System.setProperty("java.net.preferIPv6Addresses", "false");

        if (sink == null) {
            throw new NullPointerException("INetNioTcpSink can't be null !");
        }

        this.sink = sink;

        try {
            threadPool = new TaskQueue();
            sendTask = new SendTask();
            handlerTask = new PackageHandler();

            sendTaskKey = threadPool.addTask(sendTask, "PRI_DOUBLE_");
            handlerKey = threadPool.addTask(handlerTask, "PRI_DOUBLE_");
        } catch (Exception ex) {
            LogUtil.error("NetNioTcpMgr", "Create Thread Exception.");
        }
    }

    /**
     * Returns the next short id not in the table, skipping 0 and -1. The counter's short cast
     * wraps, so ids run 1 to 32767, then -32768 to -2, then restart at 1; for example, a counter
     * of 65535 casts to -1 and is reset to 1.
     */
    private short nextId() {
        int size;
        pointLock.lock();
        try {
            size = points.size();
        } finally {
            pointLock.unlock();
        }

        if (size == -3) {
            return -1;
        }

        // ids 0 and -1 are reserved
        do {
            if (0 == (short) nextPointId || -1 == (short) nextPointId) {
                nextPointId = 1;
            }
            pointLock.lock();
            boolean containsKey;
            try {
                containsKey = points.containsKey((short) nextPointId);
            } finally {
                pointLock.unlock();
            }
            if (!containsKey) {
                // Post-increment returns this id and moves the counter on, so the next search
                // starts after it.
                return (short) nextPointId++;
            }
            nextPointId++;
        } while (-1 != nextPointId);
        return -1;
    }

    /**
     * Same effect as resetPoint; onConnect uses it for 0xFD points when the connect flag is
     * nonzero.
     */
    public int markPointClosed(final int opCode, final short pointId) {
        infoLock.lock();
        try {
            for (int i = 0; i < pointInfos.size(); ++i) {
                PointInfo pi = pointInfos.get(i);
                if (pi.pointId == pointId) {
                    pi.connected = false;
                    pi.state = 5;
                }
            }
        } finally {
            infoLock.unlock();
        }
        return 0;
    }

    /**
     * Synchronized so two callers cannot get the same id between nextId's check and the put in
     * createPoint.
     */
    @Override
    public synchronized INetNioPoint newPoint() {
        return createPoint();
    }

    /**
     * Tells the sink the request finished, reads the connection type under a borrowed reference
     * and, for 0xFD points, marks the info entry closed. The final closePoint drops one more
     * reference, so a point held only by its creation reference is closed and removed. Returns the
     * sink's or resetPoint's result, or -5536 when neither ran.
     */
    @Override
    public int onError(final int opCode, final short pointId) {
        char type = 0xFF;
        int ret = -5536;
        if (pointId != -1) {
            if (this.sink != null) {
                ret = this.sink.onRequestFinished(pointId, opCode);
            }
            final INetNioPoint point = getPoint(pointId);
            if (point != null) {
                try {
                    type = point.getConnType();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                closePoint(pointId);
            }
            if (0xFD == type) {
                ret = resetPoint(opCode, pointId);
            }
            closePoint(pointId);
        }
        return ret;
    }

    /**
     * Drops one reference and closes the point when none remain. With isForce, the point is closed
     * and removed from the table even while other callers still hold it.
     */
    public void closePointNow(final short pointId, boolean isForce) {
        pointLock.lock();
        try {
            if (points.containsKey(pointId)) {
                INetNioPoint point = points.get(pointId);
                if (point != null) {
                    point.decPendingCount();
                    if (point.getPendingCount() == 0 || isForce) {
                        point.close2();
                        points.remove(pointId);
                    }
                } else {
                    points.remove(pointId);
                }
            }
        } finally {
            pointLock.unlock();
        }
    }

    /**
     * Reads the connection type and index under a borrowed reference, then releases it. 0xFD
     * points are resent through resendPoint, and types 3, 4 and 5 with connection index 0 go to
     * the sink's onDataUpdate. Anything else, including a missing point, returns -5536.
     */
    @Override
    public int flushPoint(final int opCode, final short pointId) {
        final INetNioPoint point = getPoint(pointId);
        char type = 0xFF;
        short orgConnection = 0;
        int ret = -5536;

        if (point != null) {
            try {
                type = point.getConnType();
                orgConnection = point.getConnIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closePoint(pointId);
        }

        if (0xFD == type) {
            ret = resendPoint(opCode, pointId);
        } else {
            if ((3 == type || 5 == type || 4 == type) && 0 == orgConnection) {
                ret = sink.onDataUpdate(pointId, type, orgConnection);
            }
        }
        return ret;
    }

    @Override
    public void disconnectPoint(final short pointId) {
        closePointNow(pointId, true);
    }

    /**
     * Command 3000 is framed and written on the caller's thread; every other command is queued for
     * SendTask. The queued record keeps the caller's body array until it is sent, so the caller
     * must not reuse that array before then. Always returns 0.
     */
    @Override
    public int send(final short pointId, final short cmd, final byte[] body, final int len, final boolean check) {
        if (3000 == cmd) {
            sendPacket(pointId, cmd, body, len, check, true);
        } else {
            Record record = new Record();
            record.valid = check;
            record.index = cmd;
            record.body = body;
            record.code = pointId;
            record.value = len;

            sendLock.lock();
            try {
                sendQueue.add(record);
            } finally {
                sendLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Returns -5536 if the point is not in the table and -5491 if the packet would need more than
     * 255 fragments. Otherwise it returns 0, even when the point vanishes before writeToPoint.
     */
    private int sendPacket(final short pointId, final short cmd, final byte[] body, final int len, final boolean check, boolean isFlush) {
        pointLock.lock();
        boolean containsPoint;
        try {
            containsPoint = points.containsKey(pointId);
        } finally {
            pointLock.unlock();
        }
        if (!containsPoint) {
            return -5536;
        }

        // Ceiling division: 100000 bytes gives (100000 + 65520) / 65521 = 2 fragments, the first
        // of 65521 bytes and the last of 34479.
        int fragmentCount = (len + 65521 - 1) / 65521;
        // large packets are split into fragments of at most 65521 bytes
        if (len > 65531) {
            if (fragmentCount > 255) {
                LogUtil.error("NetNioTcpMgr", "send error(cmd = " + cmd + ", len = " + len + ") Out of Range!");
                return -5491;
            }

            // A random 32-bit package id built from four random bytes lets the receiver tell apart
            // fragments of different large packets.
            int hPackage = ((int) (Math.random() * 0x100) << 24)
                    | ((int) (Math.random() * 0x100) << 16)
                    | ((int) (Math.random() * 0x100) << 8)
                    | ((int) (Math.random() * 0x100));

            for (int i = 0; i < fragmentCount; i++) {
                int payloadLen = (i == (fragmentCount - 1)) ? len - i * 65521 : 65521;
                Record record = new Record();
                record.body = new byte[payloadLen + 128];
                ByteWriter writer = new ByteWriter(record.body, record.body.length, false);
                // Each fragment is a 12-byte header (length placeholder, 0xFE marker, package id,
                // command, count, index) followed by its payload slice.
                writer.writeShort((short) 0);
                writer.writeShort((short) 0xFE);
                writer.writeInt(hPackage);
                writer.writeShort(cmd);
                writer.writeByte((byte) fragmentCount);
                writer.writeByte((byte) i);

                System.arraycopy(body, i * 65521, record.body, writer.getPosition(), payloadLen);

                // The length field at offset 0 counts everything after itself, hence the minus 2.
                ByteWriter.writeLength(record.body, 0, (short) (writer.getPosition() + payloadLen - 2));
                record.code = pointId;
                record.index = cmd;
                // Only the first 12 + payloadLen bytes are counted in value; the 128 spare bytes
                // of the array are not.
                record.value = writer.getPosition() + payloadLen;
                writeToPoint(record);
            }
        } else {
            Record record = new Record();
            // Plain frame: 2-byte length, 2-byte command, then the body. For len 10 the record is
            // 14 bytes with a length field of 12.
            record.body = new byte[len + 4];
            ByteWriter writer = new ByteWriter(record.body, record.body.length, false);

            writer.writeShort((short) 0);
            writer.writeShort(cmd);

            if (len > 0) {
                writer.writeBytes(body, len);
            }

            ByteWriter.writeLength(record.body, 0, (short) (writer.getPosition() - 2));
            record.code = pointId;
            record.index = cmd;
            record.value = writer.getPosition();
            writeToPoint(record);
        }
        return 0;
    }

    /**
     * Borrows the point for the write and releases it in finally; returns 0 when the point is
     * gone.
     */
    private int writeToPoint(Record record) {
        int ret = 0;
        INetNioPoint point = getPoint(record.code);
        try {
            if (point != null) {
                ret = point.enqueueRaw(record.index, record.body, record.value, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closePoint(record.code);
        }
        return ret;
    }

    /**
     * A zero flag asks the sink to log in on the new connection. Any other flag marks 0xFD points
     * closed or reports the result to the sink, then drops one more reference to the point.
     * Returns -4516 if any of this throws.
     */
    @Override
    public int onConnect(final int flag, InetSocketAddress addr, short pointId) {
        INetNioPoint point = getPoint(pointId);

        if (point != null) {
            try {
                point.getConnType();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closePoint(pointId);
        }

        int ret = 0;

        try {
            if (0 != flag) {
                if (point != null && 0xFD == point.getConnType()) {
                    ret = markPointClosed(flag, pointId);
                } else {
                    ret = callSink(flag, pointId);
                }
                closePoint(pointId);
            } else if (this.sink != null) {
                ret = this.sink.sendLogin(pointId, addr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -4516;
        }

        return ret;
    }

    /**
     * Passes send failures to the sink's onStatus; setSink must have run first.
     */
    @Override
    public int onSendFailed(int opCode, short pointId) {
        return sink.onStatus(opCode, pointId);
    }

    /**
     * Copies len - 2 bytes from offset 4 of raw into a new record for PackageHandler, so raw may
     * be reused once this returns. len must be at least 2, and raw must hold at least len + 2
     * bytes.
     */
    @Override
    public int receivePacket(int flag, byte[] raw, int index, short pointId, short cmd, int len) {
        Record record = new Record();
        record.body = new byte[len - 2];
        record.code = pointId;
        record.index = cmd;
        record.value = len - 2;

        System.arraycopy(raw, 4, record.body, 0, len - 2);

        receiveLock.lock();
        try {
            receiveQueue.add(record);
        } finally {
            receiveLock.unlock();
        }
        return 0;
    }

    /**
     * Maps priority 0 and 3 to PRI_DOUBLE_, 1 to PRI_SINGLE_ and any other value to PRI_NORMAL_.
     * Returns the task key, or null before setSink has created the task queue.
     */
    @Override
    public String registerWorker(Runnable command, char pri) {
        String ret = null;
        if (null == threadPool) {
            LogUtil.error("NetNioTcpMgr", "onOpen failed !");
        } else {
            String type = "";
            switch (pri) {
                case 0:
                    type = "PRI_DOUBLE_";
                    break;
                case 1:
                    type = "PRI_SINGLE_";
                    break;
                case 2:
                default:
                    type = "PRI_NORMAL_";
                    break;
                case 3:
                    type = "PRI_DOUBLE_";
                    break;
            }
            ret = threadPool.addTask(command, type);
        }
        return ret;
    }

    /**
     * Removes a worker added through registerWorker, using the key it returned.
     */
    @Override
    public void onDisconnect(String name, Runnable r) {
        if (null != threadPool) {
            threadPool.removeTask(name, r);
        }
    }

    /**
     * Marks matching info entries connected with state 4, stamps the time and counts a send. It
     * then sends a 1024-byte zero-filled command 5 packet while infoLock is held.
     */
    @Override
    public int onPointOpen(short pointId, InetSocketAddress addr) {
        infoLock.lock();
        try {
            for (int i = 0; i < pointInfos.size(); ++i) {
                PointInfo pi = pointInfos.get(i);
                if (pi.pointId == pointId) {
                    pi.connected = true;
                    pi.state = 4;
                    pi.lastTime = System.currentTimeMillis();
                    pi.resends++;
                    sendPacket(pointId, (short) 5, new byte[1024], 1024, false, true);
                }
            }
        } finally {
            infoLock.unlock();
        }
        return 0;
    }

    /**
     * Only command 6 is counted, and only for entries in state 4 set by onPointOpen; always
     * returns 0.
     */
    @Override
    public int onHeartbeat(final short pointId, final short cmd, final byte[] body, final int len) {
        if (6 == cmd) {
            infoLock.lock();
            try {
                for (int i = 0; i < pointInfos.size(); ++i) {
                    PointInfo pi = pointInfos.get(i);
                    if (pi.pointId == pointId && 4 == pi.state) {
                        ++pi.acks;
                    }
                }
            } finally {
                infoLock.unlock();
            }
        }
        return 0;
    }
}
