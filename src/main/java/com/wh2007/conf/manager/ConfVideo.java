package com.wh2007.conf.manager;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.hardware.camera.CameraController;
import com.wh2007.hardware.device.CameraTransport;
import com.wh2007.hardware.device.ChannelTable;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.buffer.VideoCodecManager;
import com.wh2007.media.codec.FrameSource;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Module 0 of the engine (ConfSession2.postMessage): the video of the room. It owns the codec
 * manager (decode tasks, one FrameBuffer per opened stream and one for the own camera, the
 * encoder) and the camera controller, and is the network sink of both. The own camera's frames
 * go to the encoder and the local FrameBuffer; what the encoder writes goes out on the video link
 * (5, 0), one frame a packet, as soon as the link has sent the previous one:
 * 3000 {i32 roomId, i64 videoId, u8 type, bool keyFrame, i16 width, i16 height, i32 time (ms),
 * i32 sequence, i32 size, bytes[size]}. The server forwards these packets to the users who opened
 * the stream (321); they arrive here as 3000-3999 and go to the stream's decoder.
 */
class ConfVideo implements FrameSource, CameraTransport {
    static final short VIDEO_FRAME = 3000;

    private final ConfSession2 engine;
    final VideoCodecManager codec = new VideoCodecManager();
    private final CameraController cameras = new CameraController();
    /** The remote streams with a decoder (45204 until 45207/45209). */
    private final Set<Long> opened = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final long startTime = System.currentTimeMillis();
    private volatile long selfId = 0;
    private volatile boolean camerasReady = false;
    /** Own video: 0 sent, 1 held back (ConfigApi.selectItem). */
    private volatile int videoState = 0;
    private volatile boolean cameraOpen = false;
    /** The camera service's messages (sendMessage), one thread at most, ended when idle. */
    private final ThreadPoolExecutor cameraEvents = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    ConfVideo(ConfSession2 engine) {
        this.engine = engine;
    }

    void release() {
        cameras.start();
        codec.release();
    }

    /** Logged in: the camera service lists the cameras and starts its thread (once). */
    void startCameras() {
        if (!camerasReady) {
            camerasReady = cameras.findIndexByKey(this) != -5536;
        }
    }

    /** Module messages. */
    int onMessage(int msgId, byte[] buf, int len) {
        ByteWriter in = new ByteWriter(buf, len, true);
        if (msgId >= 3000 && msgId <= 3999) {
            return receiveFrame(in);
        }
        switch (msgId) {
            case 45000: { // a link entered the room {i64 userId, i16 connType, i16 connIndex, i16 pointId}
                long userId = in.readLong();
                if (in.readShort() == 0) {
                    selfId = userId;
                    codec.attachSink(this, false);
                    engine.openLink((char) 5);
                }
                break;
            }
            case 45003: { // a user left {i64 userId, ...}
                long userId = in.readLong();
                for (Long id : codec.getDeviceIdsOf(userId)) {
                    closeStream(id);
                }
                if (userId == selfId) {
                    for (Long id : opened) {
                        closeStream(id);
                    }
                    closeCameras();
                }
                break;
            }
            case 45204: { // a stream opened for this user {i64 linkUser, i64 videoId}
                in.readLong();
                long videoId = in.readLong();
                if (DeviceIds.toUserId(videoId) != selfId) {
                    opened.add(videoId);
                    codec.addDecoder(videoId, false, false);
                }
                break;
            }
            case 45207: // a stream released by the server {i64 owner, i64 videoId}
            case 45209: { // or by this user
                in.readLong();
                long videoId = in.readLong();
                if (DeviceIds.toUserId(videoId) != selfId) {
                    closeStream(videoId);
                }
                break;
            }
            case 45261: { // a user's status flag {i64 userId, i32 flag, i32 value}
                long userId = in.readLong();
                int flag = in.readInt();
                codec.onConfigChanged(userId, flag, in.readInt());
                break;
            }
            default:
                break;
        }
        return 0;
    }

    private void closeStream(long videoId) {
        if (opened.remove(videoId)) {
            codec.removeDecoder(videoId);
        }
    }

    private int receiveFrame(ByteWriter in) {
        in.readInt();
        long videoId = in.readLong();
        FrameHeader header = readHeader(in);
        int size = in.readInt();
        if (!opened.contains(videoId) || size <= 0 || size > in.remaining()) {
            return -5513;
        }
        header.offset = size;
        byte[] data = ByteCache.getInstance().getBytes("pool_key_data_h264_" + videoId, size);
        System.arraycopy(in.getBuffer(), in.getPosition(), data, 0, size);
        codec.sendH264Data(data, size, videoId, header);
        return 0;
    }

    /** The video link has sent everything: the encoder may take the next camera frame. */
    void onLinkIdle() {
        codec.requestStart((short) 0);
    }

    // ---- FrameSource: the encoder's output ----

    @Override
    public long getTimestamp() {
        return selfId;
    }

    @Override
    public void fill(byte[] payload, int size, FrameHeader header, byte channel, long videoId) {
        sendFrame(engine, (char) 5, VIDEO_FRAME, videoId, payload, size, header);
    }

    /** Sends a coded picture on a link (layout in the class comment; the screen share's 3010 too). */
    static void sendFrame(ConfSession2 engine, char link, short type, long id, byte[] payload, int size, FrameHeader header) {
        byte[] buf = new byte[size + 64];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt((int) engine.getRoomId());
        out.writeLong(id);
        out.writeByte(header.type);
        out.writeBoolean(header.keyFrame);
        out.writeShort(header.channel);
        out.writeShort(header.layer);
        out.writeInt(header.length);
        out.writeInt(header.sequence);
        out.writeInt(size);
        out.writeBytes(payload, size);
        engine.sendPacket(link, (short) 0, type, buf, out.getPosition(), true);
    }

    /** The picture's header fields after its {i32 roomId, i64 id}. */
    static FrameHeader readHeader(ByteWriter in) {
        FrameHeader header = new FrameHeader();
        header.type = in.readByte();
        header.keyFrame = in.readBoolean();
        header.channel = in.readShort();
        header.layer = in.readShort();
        header.length = in.readInt();
        header.sequence = in.readInt();
        return header;
    }

    // ---- CameraTransport: the camera service ----

    @Override
    public void onCameraData(int cameraId, int cameraType, byte[] data, int length, int width, int height, boolean keyFrame, int fps) {
        long localId = DeviceIds.makeDeviceId(selfId, (byte) 1, (byte) 0);
        byte[] frame = ByteCache.getInstance().getBytes("pool_key_data_draw_" + localId, length);
        System.arraycopy(data, 0, frame, 0, length);
        ByteCache.getInstance().putBytes("pool_key_camera_data_" + cameraId + cameraType, data);
        codec.onVideoFrame(cameraId, cameraType, frame, length, (int) (System.currentTimeMillis() - startTime), width, height, keyFrame);
    }

    /**
     * 47004 {i32 result, i32 cameraId, i32 cameraType}: a camera's start (or stop) result;
     * 47006/47007 {i16 code, i32 cameraId, i32 cameraType}: a USB camera attached/detached (the
     * screens read the camera list again). Handled in order on a thread of their own: the camera
     * thread reports under its device lock, and getOpenCameras waits for the session lock, which
     * the screens hold while they wait for that device lock.
     */
    @Override
    public void sendMessage(final int msgId, byte[] body, int length) {
        final ByteWriter in = new ByteWriter(body, length, true);
        cameraEvents.execute(new Runnable() {
            @Override
            public void run() {
                int result = msgId == 47004 ? in.readInt() : in.readShort();
                int cameraId = in.readInt();
                int cameraType = in.readInt();
                if (msgId == 47004) {
                    cameraOpen = result == 0 || !getOpenCameras().isEmpty();
                    applyCapture();
                }
                engine.getManager().notifyVideoSizeChanged(result, cameraId, cameraType);
            }
        });
    }

    private void applyCapture() {
        if (cameraOpen && videoState == 0) {
            codec.startCapture(selfId);
        } else {
            codec.stopCapture(selfId);
        }
    }

    // ---- ConfigApi: streams ----

    FrameBuffer getFrameBuffer(long userId, byte index) {
        return codec.getRenderAdapterFor(userId, index);
    }

    boolean isDeviceOpen(long userId, byte index) {
        return opened.contains(DeviceIds.makeDeviceId(userId, (byte) 1, index));
    }

    // ---- ConfigApi: the own cameras ----

    ArrayList<CameraConfig> getCameras() {
        return cameras.getRecords();
    }

    ArrayList<CameraConfig> getOpenCameras() {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? new ArrayList<CameraConfig>() : table.getItems();
        } finally {
            cameras.stop();
        }
    }

    int openCamera(CameraConfig config) {
        return cameras.openCamera(config);
    }

    void closeCamera(int cameraId, int cameraType) {
        ChannelTable table = cameras.getTable();
        try {
            if (table != null) {
                table.getLevel(cameraId, cameraType);
            }
        } finally {
            cameras.stop();
        }
        cameraOpen = false;
        applyCapture();
    }

    private void closeCameras() {
        for (CameraConfig camera : getOpenCameras()) {
            closeCamera(camera.getCameraId(), camera.getCameraType());
        }
    }

    ArrayList<Integer> getSizes(int cameraId, int cameraType) {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? new ArrayList<Integer>() : table.getIndexList(cameraId, cameraType);
        } finally {
            cameras.stop();
        }
    }

    int getFps(int cameraId, int cameraType) {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? -1 : table.getCount(cameraId, cameraType);
        } finally {
            cameras.stop();
        }
    }

    int setFps(int cameraId, int cameraType, int fps) {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? -4424 : table.getStatus(cameraId, cameraType, fps);
        } finally {
            cameras.stop();
        }
    }

    int setVideoSize(int cameraId, int cameraType, int size) {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? -4424 : table.getLevelAt(cameraId, cameraType, size);
        } finally {
            cameras.stop();
        }
    }

    int setRotation(int cameraId, int cameraType, int angle) {
        ChannelTable table = cameras.getTable();
        try {
            return table == null ? -4424 : table.getCountAt(cameraId, cameraType, angle);
        } finally {
            cameras.stop();
        }
    }

    int getVideoState() {
        return videoState;
    }

    void setVideoState(int state) {
        videoState = state;
        applyCapture();
    }
}
