package com.wh2007.scrshare.engine;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.codec.PacketSink;
import com.wh2007.media.stream.H264Encoder;
import com.wh2007.media.stream.ImageConvert;

import java.nio.ByteBuffer;

/**
 * Send side of a screen share, the share's counterpart of ScrShareManager: the screen is mirrored
 * through the granted MediaProjection into an ImageReader (RGBA_8888) by a VirtualDisplay. Each
 * picture, at most fps a second and none while paused, is turned into I420 (BT.601 studio range),
 * coded by H264Encoder and written to the PacketSink with a video header (type 3, sequence,
 * length = ms since the start, key frame, channel/layer = width/height). sink.seek(0) tells that
 * the capture ended (released, or the projection was stopped).
 */
@TargetApi(21)
public class ScreenCapture implements ImageReader.OnImageAvailableListener {
    private final MediaProjection projection;
    private final PacketSink sink;
    private final int width, height, dpi, fps;
    private final H264Encoder encoder = new H264Encoder();
    private final byte[] i420, out;
    private final long startTime = System.currentTimeMillis();
    private HandlerThread thread;
    private ImageReader reader;
    private VirtualDisplay display;
    private volatile boolean paused = false;
    private volatile boolean released = false;
    private long lastTime = 0;
    private int sequence = 0;

    /**
     * width and height are made even (I420); keyInterval goes to the encoder.
     */
    public ScreenCapture(MediaProjection projection, int width, int height, int dpi, int fps, int keyInterval, PacketSink sink) {
        this.projection = projection;
        this.sink = sink;
        this.width = width & ~1;
        this.height = height & ~1;
        this.dpi = dpi;
        this.fps = fps > 0 ? fps : 1;
        int size = this.width * this.height * 3 / 2;
        i420 = new byte[size];
        out = new byte[size + size / 64 + 16];
        encoder.init(this.width, this.height, keyInterval, this.fps, 0);
    }

    public void start() {
        thread = new HandlerThread("screen-capture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                release();
            }
        }, handler);
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, handler);
        display = projection.createVirtualDisplay("screen-share", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Ends the mirror and the projection; the sink hears seek(0) once.
     */
    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        if (display != null) {
            display.release();
        }
        if (reader != null) {
            reader.setOnImageAvailableListener(null, null);
            reader.close();
        }
        projection.stop();
        if (thread != null) {
            thread.quitSafely();
        }
        synchronized (encoder) {
            encoder.release();
        }
        sink.seek(0);
    }

    /** The last picture taken (the screen as mirrored, marks on it included), null before the first. */
    public Bitmap getPicture() {
        byte[] argb = new byte[width * height * 4];
        synchronized (i420) {
            if (lastTime == 0) {
                return null;
            }
            ImageConvert.I420ToARGB(i420, argb, width, height);
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        return picture;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            onPicture(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride());
        } finally {
            image.close();
        }
    }

    /**
     * One mirrored picture (RGBA bytes, rowStride bytes a row): dropped while paused or released
     * and when it comes sooner than 1/fps s after the last one sent.
     */
    void onPicture(ByteBuffer rgba, int rowStride, int pixelStride) {
        long now = System.currentTimeMillis();
        if (paused || released || now - lastTime < 1000 / fps) {
            return;
        }
        synchronized (i420) {
            lastTime = now;
            rgbaToI420(rgba, rowStride, pixelStride, i420, width, height);
        }
        int coded;
        synchronized (encoder) {
            if (released) {
                return;
            }
            coded = encoder.encode(i420, out, 1);
        }
        int length = coded & 0xFFFFFF;
        if (length <= 0) {
            return;
        }
        FrameHeader header = new FrameHeader();
        header.type = 3;
        header.sequence = sequence++;
        header.length = (int) (now - startTime);
        header.keyFrame = (coded >>> 24) == 1;
        header.channel = (short) width;
        header.layer = (short) height;
        header.offset = length;
        sink.write(out, length, header);
    }

    private static void rgbaToI420(ByteBuffer src, int rowStride, int pixelStride, byte[] dst, int width, int height) {
        int uOff = width * height, vOff = uOff + uOff / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * rowStride + x * pixelStride;
                int r = src.get(p) & 0xFF, g = src.get(p + 1) & 0xFF, b = src.get(p + 2) & 0xFF;
                dst[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    dst[uOff + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[vOff + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
