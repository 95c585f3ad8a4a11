package com.wh2007.network.nio;

import com.wh2007.base.log.Logger;
import com.wh2007.network.api.INetNioMgr;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.network.bean.Packet;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class NetNioPoint implements INetNioPoint {
    static {
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    private Packet currentPacket;
    private volatile String key;

    private short pointId = -1;
    private short remoteId = -1;
    private long serverTime = 0;
    private volatile char connType = (char) 255;
    private volatile short connIndex = 0;
    private volatile String host = "";
    private volatile int port = 0;
    private long userData = 0;
    private Selector selector = null;
    private SocketChannel channel = null;
    private byte state = 0;
    private boolean selecting = false;
    private volatile boolean running = true;
    private long lastActiveTime = System.currentTimeMillis();

    private int cameraPieceCount = -1;
    private int dataPieceCount = -2;

    private byte[] recvBuffer = new byte[256 * 1024 - 20];
    private int recvBufferLen = 0;
    private boolean wroteData = false;
    private boolean readData = false;
    private int pendingCount = 0;
    private Worker worker = null;

    private ByteBuffer readBuffer = null;
    private ByteBuffer writeBuffer = ByteBuffer.allocate(256 * 1024 - 20);

    private LinkedList<Packet> sendQueue = new LinkedList<>();

    private ReentrantLock queueLock = new ReentrantLock();

    private INetNioMgr listener;

    private long lastPingTime = System.currentTimeMillis();

    NetNioPoint(INetNioMgr listener) {
        this.listener = listener;
    }

    private void checkHeartbeat() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastActiveTime;
        if (elapsed > 15000L) {
            if (this.listener != null) {
                this.listener.onError(DeviceIds.toResultCode((short)-4527), this.pointId);
            }
            lastActiveTime = System.currentTimeMillis();
        } else if (elapsed > 5000L && System.currentTimeMillis() - lastPingTime > 5000L) {
            // send a ping frame (type 260)
            byte[] pingBody = new byte[2];
            ByteWriter writer = new ByteWriter(pingBody, pingBody.length, false);
            writer.writeShort((short) 260);
            enqueueData((short) 260, pingBody, pingBody.length, false, true);
            lastPingTime = System.currentTimeMillis();
        }
    }

    private void closeChannel() {
        try {
            this.state = 0;
            if (this.channel != null) {
                LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " close socket in " + this.toString());
                this.channel.socket().close();
                this.channel.close();
                this.channel = null;
            }

            if (this.selector != null) {
                this.selector.close();
                this.selector = null;
            }

            this.recvBufferLen = 0;
            this.recvBuffer = null;
        } catch (IOException e) {
            e.printStackTrace();
            this.recvBufferLen = 0;
            this.recvBuffer = null;
        }

    }

    private void openChannel() {
        if (this.host != null && !this.host.isEmpty() && this.port != 0) {
            InetSocketAddress serverAddress = new InetSocketAddress(this.host, this.port);

            try {
                this.channel = SocketChannel.open();
                this.channel.socket().setTcpNoDelay(false);
                this.channel.socket().setKeepAlive(true);
                this.channel.socket().connect(serverAddress, 5000);
                this.setSendBufferSize2(8192, (char) 1);
                this.channel.socket().setSoTimeout(5000);
                this.channel.configureBlocking(false);
                this.selector = Selector.open();
                int interestSet = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
                this.channel.register(this.selector, interestSet);
                if (this.channel.isConnected()) {
                    this.state = 2;
                    // handshake frame: length, type 258, point id, connection type and index
                    byte[] initBuf = new byte[64];
                    ByteWriter writer = new ByteWriter(initBuf, initBuf.length, false);
                    writer.writeShort((short)0);
                    writer.writeShort((short) 258);
                    writer.writeShort(this.pointId);
                    writer.writeByte((byte)this.connType);
                    writer.writeShort(this.connIndex);
                    int pos = writer.getPosition();
                    ByteWriter.writeLength(initBuf, 0, (short)(pos - 2));
                    ByteBuffer sendBuf = ByteBuffer.wrap(initBuf, 0, pos);
                    if (sendBuf.remaining() != this.channel.write(sendBuf)) {
                        LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " connect failed cause initBuf write failed");
                        throw new Exception("NetNioPoint connect  sChannel.write error");
                    } else {
                        LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " connect success in " + this.toString());
                    }
                } else {
                    this.state = 0;
                    if (this.listener != null) {
                        this.listener.onConnect(DeviceIds.toResultCode((short) -4533), serverAddress, this.pointId);
                    }
                    LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " connect failed cause not connect");
                }
            } catch (Exception e) {
                this.state = 0;
                if (this.listener != null) {
                    this.listener.onConnect(DeviceIds.toResultCode((short) -4522), serverAddress, this.pointId);
                }

                e.printStackTrace();
            }

        } else {
            this.state = 0;
            LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " connect failed cause ip error");
            if (this.listener != null) {
                this.listener.onError(DeviceIds.toResultCode((short) -5510), this.pointId);
            }

        }
    }

    private void disconnect() {
        this.queueLock.lock();

        try {
            this.sendQueue.clear();
            this.closeChannel();
        } finally {
            this.queueLock.unlock();
        }

        if (this.listener != null) {
            this.listener.onDisconnect(this.key, this.worker);
        }

    }

    private void processEvents() {
        if (!this.running) {
            return;
        }

        try {
            if (!this.selecting) {
                this.wroteData = false;
                this.readData = false;
                this.selecting = true;
            } else {
                int selected = this.selector.select();
                if (selected > 0) {
                    if (!this.running) {
                        return;
                    }
                    this.wroteData = false;
                    this.readData = false;
                    Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
                    int result = 0;
                    SelectionKey key;

                    while (it.hasNext() && this.running) {
                        key = it.next();
                        it.remove();
                        if (key != null) {
                            if (key.isWritable() && this.state == 3) {
                                result = this.writeData(key);
                            }
                            if (0 != result) {
                                break;
                            }

                            if (key.isReadable()) {
                                result = this.readData(key);
                            }
                            if (0 != result) {
                                break;
                            }
                        }
                    }

                    if (0 != result) {
                        LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " disconnect cause read or write buf failed");
                        this.state = 0;
                        if (this.listener != null) {
                            this.listener.onError(DeviceIds.toResultCode((short) result), this.pointId);
                        }
                    } else {
                        if (!this.wroteData && !this.readData) {
                            Thread.sleep(5L);
                        }

                        if (!this.readData) {
                            this.checkHeartbeat();
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.state = 0;
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onError(DeviceIds.toResultCode((short) -4530), this.pointId);
                if (this.currentPacket != null) {
                    LogUtil.error("NP", "connType: " + (short) this.getConnType() + " connIndex: " + this.getConnIndex() + " onSendError");
                    this.listener.onSendFailed(-4531, this.pointId);
                }
            }
        }

    }

    @Override
    public int getPendingCount() {
        return this.pendingCount;
    }

    @Override
    public short getConnIndex() {
        return this.connIndex;
    }

    @Override
    public short getRemoteId() {
        return this.remoteId;
    }

    @Override
    public void close2() {
        this.state = 0;
        this.running = false;
    }

    @Override
    public int decPendingCount() {
        --this.pendingCount;
        return this.pendingCount;
    }

    @Override
    public char getConnType() {
        return this.connType;
    }

    @Override
    public short getPointId() {
        return this.pointId;
    }

    @Override
    public int incPendingCount() {
        ++this.pendingCount;
        return this.pendingCount;
    }

    @Override
    public long getServerTime() {
        return this.serverTime;
    }

    private int writeData(SelectionKey key) throws Exception {
        this.currentPacket = null;
        this.queueLock.lock();

        try {
            if (this.sendQueue.size() > 0) {
                this.currentPacket = this.sendQueue.removeFirst();
            }
        } finally {
            this.queueLock.unlock();
        }

        if (this.currentPacket == null) {
            if (this.listener != null && (this.getConnType() == 5 || this.getConnType() == 3 || this.getConnType() == 4) && this.getConnIndex() == 0) {
                this.listener.flushPoint(0, this.pointId);
            }

            return 0;
        }

        this.writeBuffer.clear();

        int sent;
        if (this.getConnType() == 1) {
            sent = ((SocketChannel)key.channel()).write(this.writeBuffer = ByteBuffer.wrap(this.currentPacket.data, 0, this.currentPacket.length));
        } else if (this.getConnType() == 5 && this.getConnIndex() == 0) {
            if (this.cameraPieceCount == -1) {
                LogUtil.error("NP", "send the first piece of data");
                Logger.logInfo("network", "send the first piece of data");
                this.cameraPieceCount = 0;
            } else if (++this.cameraPieceCount > 200) {
                LogUtil.error("NP", "send 200 piece of camera data success");
                Logger.logInfo("network", "send 200 piece of camera data success");
                this.cameraPieceCount = 0;
            }

            sent = ((SocketChannel)key.channel()).write(this.writeBuffer = ByteBuffer.wrap(this.currentPacket.data, 0, this.currentPacket.length));
        } else {
            sent = ((SocketChannel)key.channel()).write(this.writeBuffer = ByteBuffer.wrap(this.currentPacket.data, 0, this.currentPacket.length));
        }

        if (sent != this.currentPacket.length) {
            Packet rest = new Packet();
            rest.type = this.currentPacket.type;
            rest.length = this.currentPacket.length - sent;
            rest.data = new byte[rest.length];
            System.arraycopy(this.currentPacket.data, sent, rest.data, 0, rest.length);
            this.queueLock.lock();
            try {
                this.sendQueue.addFirst(rest);
            } finally {
                this.queueLock.unlock();
            }
            this.currentPacket = null;
            return 0;
        } else {
            this.wroteData = true;
            this.currentPacket = null;
            return 0;
        }
    }

    @Override
    public void setUserData(long userData) {
        this.userData = userData;
    }

    @Override
    public long getUserData() {
        return this.userData;
    }

    private void setSendBufferSize2(int size, char flag) {
        if (this.channel != null) {
            if (this.getConnType() == 1) {
                try {
                    channel.socket().setSendBufferSize(size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int connect2(String host, int port, char connType, short connIndex) {
        this.host = host;
        this.port = port;
        this.connType = connType;
        this.connIndex = connIndex;
        if ('\u0005' == this.getConnType()) {
            this.readBuffer = ByteBuffer.allocate(8192);
        } else {
            this.readBuffer = ByteBuffer.allocate(512);
        }

        this.state = 1;
        this.lastActiveTime = System.currentTimeMillis();
        if (this.worker == null) {
            this.worker = new Worker();
        }

        this.key = this.listener.registerWorker(this.worker, connType);
        return 0;
    }

    void setPointId(short pointId) {
        this.pointId = pointId;
        this.listener.flushPoint(0, this.pointId);
    }

    @Override
    public int enqueueRaw(short type, byte[] data, int length, boolean withHeader) {
        Packet packet = new Packet();
        packet.length = length;
        packet.data = data;
        packet.type = type;
        this.queueLock.lock();

        try {
            this.sendQueue.add(packet);
        } finally {
            this.queueLock.unlock();
        }

        return 0;
    }

    private int enqueueData(short type, byte[] data, int length, boolean withHeader, boolean isControl) {
        if (3 != this.state) {
            return 0;
        } else {
            Packet packet = new Packet();
            packet.length = length + 2;
            packet.type = type;
            packet.data = new byte[packet.length];
            ByteWriter.writeLength(packet.data, 0, (short)length);
            if (data != null && length > 0) {
                System.arraycopy(data, 0, packet.data, 2, length);
            }

            this.queueLock.lock();

            try {
                this.sendQueue.add(packet);
            } finally {
                this.queueLock.unlock();
            }

            return 0;
        }
    }

    private int readData(SelectionKey key) throws IOException {
        int len = 0;
        SocketChannel sChannel = (SocketChannel)key.channel();
        this.readBuffer.clear();
        if (this.getConnType() == 1) {
            len = sChannel.read(this.readBuffer);
        } else if (this.getConnType() == 5) {
            len = sChannel.read(this.readBuffer);
        } else {
            len = sChannel.read(this.readBuffer);
        }

        if (len < 0) {
            return -4532;
        } else {
            int result = 0;
            if (len != 0) {
                result = this.parseData(this.readBuffer.array(), len, 0);
                if (0 == result) {
                    this.lastActiveTime = System.currentTimeMillis();
                    this.readData = true;
                }
            }

            this.readBuffer.flip();
            return result;
        }
    }

    private int parseData(byte[] data, int length, int from) throws IOException {
        if (this.recvBufferLen > 0 && this.recvBuffer == null) {
            throw new IOException("NetNioPoint mbtRecDataPool == null");
        }
        int total = this.recvBufferLen + length;
        if (total < 2) {
            if (this.recvBuffer == null) {
                if (this.recvBufferLen != 0) {
                    throw new IOException("NetNioPoint miRecDataPoolLen != 0");
                }
                this.recvBuffer = new byte[total];
            }
            if (length > 0) {
                System.arraycopy(data, 0, this.recvBuffer, this.recvBufferLen, length);
                this.recvBufferLen += length;
            }
            return 0;
        }
        byte[] merged = new byte[total];
        if (this.recvBufferLen > 0) {
            System.arraycopy(this.recvBuffer, 0, merged, 0, this.recvBufferLen);
        }
        if (length > 0) {
            System.arraycopy(data, 0, merged, this.recvBufferLen, length);
        }
        int consumed = 0;
        int result = 0;
        while (total - consumed > 2) {
            int packetLen = DeviceIds.toResultCode(ByteWriter.peekShort(merged, consumed));
            if (packetLen < 2) {
                return -5513;
            }
            int frameTotal = packetLen + 2;
            if (frameTotal > total - consumed) {
                // not complete
                break;
            }
            short packetType = ByteWriter.peekShort(merged, consumed + 2);
            if (259 == packetType) {
                // connect response: remote id and server time
                byte[] respBuf = new byte[frameTotal];
                System.arraycopy(merged, consumed, respBuf, 0, frameTotal);
                ByteWriter respWriter = new ByteWriter(respBuf, respBuf.length, true);
                respWriter.readShort();
                respWriter.readShort();
                this.remoteId = respWriter.readShort();
                this.serverTime = respWriter.readLong();
                this.state = 3;
                if (this.listener != null) {
                    InetSocketAddress addr = new InetSocketAddress(this.host, this.port);
                    if ('\u00fd' == this.connType) {
                        result = this.listener.onPointOpen(this.pointId, addr);
                    } else {
                        result = this.listener.onConnect(DeviceIds.toResultCode((short)0), addr, this.pointId);
                    }
                }
            } else if (260 == packetType) {
                // answer a ping with type 261
                byte[] pingResp = new byte[32];
                ByteWriter pingWriter = new ByteWriter(pingResp, pingResp.length, false);
                pingWriter.writeShort((short) 261);
                this.enqueueData((short) 261, pingResp, pingWriter.getPosition(), false, true);
            } else if (261 == packetType) {
                this.getConnType();
            } else if (6 == packetType) {
                if (this.listener != null) {
                    byte[] alarmData = new byte[frameTotal];
                    System.arraycopy(merged, consumed, alarmData, 0, frameTotal);
                    result = this.listener.onHeartbeat(this.pointId, packetType, alarmData, alarmData.length);
                }
            } else if (2 == packetType) {
            } else if (254 == packetType) {
                if (this.listener != null) {
                    byte[] reqData = new byte[frameTotal];
                    System.arraycopy(merged, consumed, reqData, 0, frameTotal);
                    result = this.listener.receivePacket(from, reqData, reqData.length, this.pointId, packetType, packetLen);
                }
            } else {
                if (this.listener != null) {
                    if (this.dataPieceCount == -1) {
                        LogUtil.error("NP", "receive the first piece of data");
                        Logger.logInfo("network", "receive the first piece of data");
                        this.dataPieceCount = 0;
                    } else {
                        ++this.dataPieceCount;
                        if (this.dataPieceCount > 200) {
                            LogUtil.error("NP", "receive 200 piece of data");
                            Logger.logInfo("network", "receive 200 piece of data");
                            this.dataPieceCount = 0;
                        }
                    }
                    byte[] reqData = new byte[frameTotal];
                    System.arraycopy(merged, consumed, reqData, 0, frameTotal);
                    result = this.listener.receivePacket(from, reqData, reqData.length, this.pointId, packetType, packetLen);
                }
            }

            consumed += frameTotal;
            if (result != 0) {
                return result;
            }
        }
        // handle remainder
        this.recvBufferLen = total - consumed;
        if (this.recvBuffer.length < this.recvBufferLen) {
            this.recvBuffer = new byte[this.recvBufferLen];
        }
        System.arraycopy(merged, consumed, this.recvBuffer, 0, this.recvBufferLen);
        return result;
    }

    class Worker implements Runnable {
        @Override
        public void run() {
            if (NetNioPoint.this.running) {
                try {
                    if (1 == NetNioPoint.this.state) {
                        NetNioPoint.this.openChannel();
                        Thread.sleep(20L);
                    } else if (2 != NetNioPoint.this.state && 3 != NetNioPoint.this.state) {
                        Thread.sleep(20L);
                    } else {
                        NetNioPoint.this.processEvents();
                    }

                    NetNioPoint.this.checkHeartbeat();
                } catch (Exception e) {
                    NetNioPoint.this.state = 0;
                    e.printStackTrace();

                    LogUtil.error("NP", "connType: " + (short) NetNioPoint.this.getConnType() + " connIndex: " + NetNioPoint.this.getConnIndex() + "throw unknown exception");
                    if (NetNioPoint.this.listener != null) {
                        NetNioPoint.this.listener.onError(DeviceIds.toResultCode((short) -4522), NetNioPoint.this.pointId);
                    }
                }
            } else {
                NetNioPoint.this.disconnect();
            }
        }
    }
}
