package com.wh2007.scrshare.engine;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.executor.TaskRunner;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.codec.FrameCallback;
import com.wh2007.media.stream.H264Decoder;
import com.wh2007.media.stream.MediaCodecH264Decoder;
import com.wh2007.media.stream.VideoDecoder;
import com.wh2007.scrshare.adapter.ScrShareAdapter;

import java.util.LinkedList;

/**
 * Decode side of an incoming screen share, the share's twin of VideoCodecManager: the share's
 * H.264 frames are decoded on one task (stream mode 0 = soft H264Decoder, 1 = MediaCodec, falling
 * back to the soft decoder on -4233/-4234) and the I420 pictures go to the ScrShareAdapter.
 */
public class ScrShareManager implements FrameCallback, Runnable {
    private static volatile short streamMode = 0;

    private final ScrShareAdapter adapter;
    private final LinkedList<Packet> packets = new LinkedList<>();
    private volatile boolean running = true;

    public static void setStreamMode(short mode) {
        streamMode = (mode == 1) ? 1 : (short) 0;
    }

    public static short getStreamMode() {
        return streamMode;
    }

    /**
     * Starts the decode task of the share sessionId; frames come out of getAdapter().
     */
    public ScrShareManager(long sessionId) {
        adapter = new ScrShareAdapter(sessionId);
        ByteCache.getInstance().configure("pool_key_data_h264_" + sessionId, 3, 0, true);
        ByteCache.getInstance().configure("pool_key_data_draw_" + sessionId, 3, 0, true);
        TaskRunner.execute(this);
    }

    public ScrShareAdapter getAdapter() {
        return adapter;
    }

    /**
     * One compressed frame of the share. A key frame drops the backlog.
     */
    public void sendH264Data(byte[] data, int length, FrameHeader header) {
        Packet packet = new Packet();
        packet.header = header;
        packet.payload = data;
        packet.size = length;
        synchronized (packets) {
            if (header.keyFrame) {
                while (!packets.isEmpty()) {
                    ByteCache.getInstance().putBytes("pool_key_data_h264_" + adapter.getSessionId(), packets.removeFirst().payload);
                }
            }
            packets.add(packet);
        }
    }

    /**
     * Ends the decode task; the adapter gives no more frames.
     */
    public void release() {
        running = false;
    }

    @Override
    public void onFrame(long channel, Packet packet) {
        adapter.pushFrame(packet);
    }

    private VideoDecoder createDecoder(boolean soft) {
        long id = adapter.getSessionId();
        VideoDecoder decoder = (soft || streamMode != 1) ? new H264Decoder(id) : new MediaCodecH264Decoder(id);
        decoder.setFrameSink(this);
        decoder.enableHardDecode();
        return decoder;
    }

    @Override
    public void run() {
        VideoDecoder decoder = createDecoder(false);
        while (running) {
            Packet packet;
            synchronized (packets) {
                packet = packets.poll();
            }
            if (packet == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // Until the first decode only key frames reach the decoder.
            if (decoder.isFirstFrame() && !packet.header.keyFrame) {
                ByteCache.getInstance().putBytes("pool_key_data_h264_" + adapter.getSessionId(), packet.payload);
                continue;
            }
            int code = decoder.decode(packet);
            if (!decoder.isAsync() && (code == -4233 || code == -4234)) {
                decoder.release();
                decoder = createDecoder(true);
            }
        }
        decoder.release();
        adapter.clear();
        ByteCache.getInstance().remove("pool_key_data_h264_" + adapter.getSessionId());
    }
}
