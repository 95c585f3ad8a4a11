package com.wh2007.scrshare.adapter;

import android.text.TextUtils;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.include.packet.Packet;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Render buffer of an incoming screen share, the share's counterpart of FrameBuffer. It holds the
 * decoded I420 frames (header.channel = width, header.layer = height), hands them only to the
 * view tag bound last, and keeps the transform that view reports (top-left of the picture in view
 * px, zoom relative to the fit scale, and the fit scale).
 */
public class ScrShareAdapter {
    private static final int MAX_FRAMES = 3;

    private final long sessionId;
    private final LinkedList<Packet> frames = new LinkedList<>();
    private final ArrayList<String> tags = new ArrayList<>();
    private volatile int offsetX, offsetY;
    private volatile float zoom = 1, baseScale = 1;

    public ScrShareAdapter(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The id of the draw pool the frames come from: "pool_key_data_draw_" + sessionId.
     */
    public long getSessionId() {
        return sessionId;
    }

    public void bind(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        synchronized (tags) {
            tags.remove(tag);
            tags.add(0, tag);
        }
    }

    public void unbind(String tag) {
        synchronized (tags) {
            tags.remove(tag);
        }
    }

    /**
     * Oldest frames beyond the limit go back to the draw pool.
     */
    public void pushFrame(Packet frame) {
        synchronized (frames) {
            while (frames.size() >= MAX_FRAMES) {
                ByteCache.getInstance().putBytes("pool_key_data_draw_" + sessionId, frames.removeFirst().payload);
            }
            frames.add(frame);
        }
    }

    /**
     * The next frame, or null; only the view bound last gets frames. The caller owns the payload.
     */
    public Packet getFrame(String tag) {
        synchronized (tags) {
            if (TextUtils.isEmpty(tag) || tags.isEmpty() || !tag.equals(tags.get(0))) {
                return null;
            }
        }
        synchronized (frames) {
            return frames.poll();
        }
    }

    /**
     * Drops the queued frames back into the draw pool.
     */
    public void clear() {
        synchronized (frames) {
            while (!frames.isEmpty()) {
                ByteCache.getInstance().putBytes("pool_key_data_draw_" + sessionId, frames.removeFirst().payload);
            }
        }
    }

    public void updateScale(int offsetX, int offsetY, float zoom, float baseScale) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;
        this.baseScale = baseScale;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public float getZoom() {
        return zoom;
    }

    public float getBaseScale() {
        return baseScale;
    }
}
