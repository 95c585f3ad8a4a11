package com.wh2007.conf.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.codec.PacketSink;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.engine.ScrShareManager;
import com.wh2007.scrshare.engine.ScreenCapture;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The screen share of the engine (ConfSession2). A share is the sharer's device (user, 0, 1).
 * On the main link: 332 start a share {i32 roomId, i64 selfId, i64 shareId, str text} and
 * 334 end it {i32 roomId, i64 selfId, i64 shareId}; the server tells the room by 333
 * {i32 roomId, i64 from, i64 shareId, str text, i16 result} and 335 {i32 roomId, i64 from,
 * i64 shareId, i16 result} (RoomController: events 45235 / 45236, status flag 32 of the sharer).
 * The sharer's pictures (ScreenCapture, once the MediaProjection is granted) go on the share
 * link (1, 0): 3010 {i32 roomId, i64 shareId, u8 type, bool keyFrame, i16 width, i16 height,
 * i32 time (ms), i32 sequence, i32 size, bytes[size]}; the server forwards them to the others in
 * the room, where ScrShareManager decodes them into the ScrShareAdapter the share view draws.
 * By the relay 327/328 to the listed users: SUB_MARK a mark {i32 tool, i32 pen type, i32 colour,
 * f32 width, i32 n, f32 x n (x, y pairs in the sharer's screen px)} to the sharer, SUB_MARK_REQUEST
 * {} a viewer asks the sharer to mark, SUB_MARK_REPLY {bool allowed} the sharer's answer,
 * SUB_SHARE_INVITE {bool invite} a host asks a user to share (false: to stop), SUB_SHARE_REFUSE {}
 * the user declines.
 */
class ConfShare implements PacketSink {
    static final short REQ_START = 332;
    static final short REQ_STOP = 334;
    static final short SHARE_FRAME = 3010;
    static final short SUB_MARK = 2;
    static final short SUB_MARK_REQUEST = 3;
    static final short SUB_MARK_REPLY = 4;
    static final short SUB_SHARE_INVITE = 5;
    static final short SUB_SHARE_REFUSE = 6;
    /** The user refused the capture. */
    static final short CAPTURE_REFUSED = -5471;

    private final ConfSession2 engine;
    private volatile long ownerId = 0;
    /** Decoder of another user's share. */
    private volatile ScrShareManager decoder;
    /** The own share's capture, once granted. */
    private volatile ScreenCapture capture;
    private volatile boolean paused = false;
    /** The sharer marks (ConfigApi.setCaptureEnabled): a viewer's mark request is granted. */
    private volatile boolean marking = false;
    private int fps = 6, keyInterval = 11;

    ConfShare(ConfSession2 engine) {
        this.engine = engine;
    }

    static long shareId(long userId) {
        return DeviceIds.makeDeviceId(userId, (byte) 0, (byte) 1);
    }

    long getOwnerId() {
        return ownerId;
    }

    ScrShareAdapter getAdapter() {
        ScrShareManager d = decoder;
        return d == null ? null : d.getAdapter();
    }

    int start() {
        return request(REQ_START, "");
    }

    int stop() {
        return request(REQ_STOP, null);
    }

    private int request(short type, String text) {
        long self = engine.getLocalUserId();
        byte[] buf = new byte[256];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt((int) engine.getRoomId());
        out.writeLong(self);
        out.writeLong(shareId(self));
        if (text != null) {
            out.writeString(text, false);
        }
        return engine.sendPacket((char) 0, (short) 0, type, buf, out.getPosition(), true);
    }

    /**
     * 333 (event 45235): a share started. Another user's share gets a decoder before the room hears of it.
     */
    long onStarted(short result, long shareId) {
        long sharer = DeviceIds.toUserId(shareId);
        if (result == 0) {
            release();
            ownerId = sharer;
            if (sharer != engine.getLocalUserId()) {
                decoder = new ScrShareManager(shareId);
            }
        }
        return sharer;
    }

    /** 335 (event 45236), or the sharer's flag 32 lost: the share ended. */
    long onStopped(short result, long shareId) {
        long sharer = DeviceIds.toUserId(shareId);
        if (result == 0 && sharer == ownerId) {
            release();
        }
        return sharer;
    }

    /** Ends the capture and the decoder; the room has no share. */
    void release() {
        ownerId = 0;
        marking = false;
        paused = false;
        ScrShareManager d = decoder;
        decoder = null;
        if (d != null) {
            d.release();
        }
        ScreenCapture c = capture;
        capture = null;
        if (c != null) {
            c.release();
        }
    }

    /** Asks the user for the capture; the answer comes to onCaptureResult. */
    void prepare(Activity caller, int requestCode, int fps, int keyInterval) {
        this.fps = fps;
        this.keyInterval = keyInterval;
        MediaProjectionManager projections = (MediaProjectionManager) caller.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        caller.startActivityForResult(projections.createScreenCaptureIntent(), requestCode);
    }

    /**
     * The user's answer: granted, the own share's screen is captured at the screen's size;
     * refused, the room hears of an error (the room ends the share).
     */
    void onCaptureResult(int resultCode, Intent data, ConfManager manager) {
        Context context = AppContext.getContext();
        MediaProjectionManager projections = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = resultCode == Activity.RESULT_OK && data != null ? projections.getMediaProjection(resultCode, data) : null;
        if (projection == null || ownerId != engine.getLocalUserId()) {
            if (projection != null) {
                projection.stop();
            }
            manager.notifyError(CAPTURE_REFUSED);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenCapture c = new ScreenCapture(projection, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, fps, keyInterval, this);
        c.setPaused(paused);
        capture = c;
        engine.openLink((char) 1);
        c.start();
    }

    /** The marking menu's Save: the own capture's current picture, with its marks, to dir/<time>.png. */
    void savePicture(String dir, String time) {
        ScreenCapture c = capture;
        Bitmap picture = c == null ? null : c.getPicture();
        if (picture == null || dir == null) {
            return;
        }
        File folder = new File(dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, time + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Ends the own capture (the share itself ends by 335). */
    void releaseCapture() {
        ScreenCapture c = capture;
        capture = null;
        paused = false;
        if (c != null) {
            c.release();
        }
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        ScreenCapture c = capture;
        if (c != null) {
            c.setPaused(paused);
        }
    }

    boolean isPaused() {
        return paused;
    }

    boolean isCapturing() {
        return capture != null;
    }

    // ---- PacketSink: the capture's coded pictures ----

    @Override
    public void write(byte[] payload, int size, FrameHeader header) {
        ConfVideo.sendFrame(engine, (char) 1, SHARE_FRAME, shareId(engine.getLocalUserId()), payload, size, header);
    }

    /** The capture ended by itself (the projection was stopped): the share ends. */
    @Override
    public void seek(long channel) {
        if (capture != null && ownerId == engine.getLocalUserId()) {
            capture = null;
            stop();
        }
    }

    /** 3010: a picture of the share being watched. */
    int onFrame(byte[] buf, int len) {
        ByteWriter in = new ByteWriter(buf, len, true);
        in.readInt();
        long id = in.readLong();
        FrameHeader header = ConfVideo.readHeader(in);
        int size = in.readInt();
        ScrShareManager d = decoder;
        if (d == null || id != d.getAdapter().getSessionId() || size <= 0 || size > in.remaining()) {
            return -5513;
        }
        header.offset = size;
        byte[] data = ByteCache.getInstance().getBytes("pool_key_data_h264_" + id, size);
        System.arraycopy(buf, in.getPosition(), data, 0, size);
        d.sendH264Data(data, size, header);
        return 0;
    }

    // ---- marks and invitations (327/328) ----

    /**
     * A mark drawn on this screen, in its px, to the sharer: a viewer's mark is first taken from
     * the share view (the picture's top-left, zoom and fit scale that view reports) to the
     * sharer's screen px.
     */
    int sendMark(MarkMoveInfo mark, boolean fromView) {
        float[] points = mark.getPoints().clone();
        ScrShareAdapter adapter = getAdapter();
        if (fromView && adapter != null) {
            float scale = adapter.getZoom() * adapter.getBaseScale();
            for (int i = 0; i + 1 < points.length; i += 2) {
                points[i] = (points[i] - adapter.getOffsetX()) / scale;
                points[i + 1] = (points[i + 1] - adapter.getOffsetY()) / scale;
            }
        }
        byte[] buf = new byte[points.length * 4 + 64];
        ByteWriter out = new ByteWriter(buf, buf.length, false);
        out.writeInt(mark.getDrawingTool());
        out.writeInt(mark.getPenType());
        out.writeInt(mark.getColor());
        out.writeInt(Float.floatToIntBits(mark.getStrokeWidth()));
        out.writeInt(points.length);
        for (float p : points) {
            out.writeInt(Float.floatToIntBits(p));
        }
        return send(SUB_MARK, buf, out.getPosition(), ownerId);
    }

    void setMarking(boolean marking) {
        this.marking = marking;
    }

    int requestMark() {
        return send(SUB_MARK_REQUEST, new byte[0], 0, ownerId);
    }

    int invite(long userId, boolean invite) {
        return send(SUB_SHARE_INVITE, new byte[]{(byte) (invite ? 1 : 0)}, 1, userId);
    }

    int refuse(long inviterId) {
        return send(SUB_SHARE_REFUSE, new byte[0], 0, inviterId);
    }

    private int send(short subId, byte[] buf, int len, long userId) {
        if (userId == 0) {
            return -5494;
        }
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(userId);
        return engine.relay(subId, buf, len, ids);
    }

    /** A relayed share message (event 65000) from srcId; -5489 when the sub id is not the share's. */
    int onRelay(short subId, long srcId, ByteWriter in, ConfManager manager) {
        switch (subId) {
            case SUB_MARK: {
                int tool = in.readInt();
                int penType = in.readInt();
                int color = in.readInt();
                float width = Float.intBitsToFloat(in.readInt());
                float[] points = new float[in.readInt()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = Float.intBitsToFloat(in.readInt());
                }
                MarkMoveInfo mark = new MarkMoveInfo(tool, penType, color, width, points);
                mark.setUserID(srcId);
                manager.notifyMarkMoved(srcId, mark);
                return 0;
            }
            case SUB_MARK_REQUEST: {
                boolean allowed = marking && ownerId == engine.getLocalUserId();
                return send(SUB_MARK_REPLY, new byte[]{(byte) (allowed ? 1 : 0)}, 1, srcId);
            }
            case SUB_MARK_REPLY:
                if (in.readBoolean()) {
                    manager.notifyItemShown(srcId);
                } else {
                    manager.notifyNetworkChanged(false);
                }
                return 0;
            case SUB_SHARE_INVITE:
                manager.notifyUserStateChanged(srcId, in.readBoolean());
                return 0;
            case SUB_SHARE_REFUSE:
                manager.notifyItemHidden(srcId);
                return 0;
            default:
                return -5489;
        }
    }
}
