/*
 * Stand-in for the host device's screen mirror (MediaProjection under Robolectric, which has no
 * system to grant it and mirrors nothing). grant() is what the system's capture dialog hands back
 * when the user allows it: the result Intent with a MediaProjection of the host. A virtual display
 * made onto an ImageReader's surface (as a granted MediaProjection makes it) then gets pictures of
 * the host's screen, about 10 a second, each one an Image made available to the reader's listener
 * as the real mirror does, until the display is released. Robolectric draws no pixels, so the
 * picture is the host's own test screen (RGBA_8888, a grey ground with a bar that moves down a
 * step each picture), not the app's windows. Registered with HostScreenImage for every test and
 * the launcher in src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.PermissionEnforcer;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(VirtualDisplay.class)
public class HostScreen {
    /** The latest picture mirrored into each reader (read by HostScreenImage). */
    static final Map<ImageReader, ByteBuffer> pictures = new ConcurrentHashMap<>();
    private static volatile int mirrored = 0;

    @RealObject
    private VirtualDisplay display;
    private volatile Thread mirror;

    /** The result Intent of the system's capture dialog when the user allows it (with RESULT_OK). */
    public static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection().asBinder());
        return new Intent().putExtras(extras);
    }

    /** Pictures mirrored so far by all displays. */
    public static int picturesMirrored() {
        return mirrored;
    }

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display d, IVirtualDisplayCallback token, Surface surface) {
        reflector(VirtualDisplayReflector.class, display).__constructor__(global, d, token, surface);
        ImageReader reader = readerOf(surface);
        if (reader == null) {
            return;
        }
        mirror = new Thread(() -> {
            int step = 0;
            while (mirror == Thread.currentThread()) {
                try {
                    pictures.put(reader, picture(reader.getWidth(), reader.getHeight(), step++));
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                    mirrored++;
                    Thread.sleep(100);
                } catch (Exception e) {
                    break; // the reader was closed
                }
            }
            pictures.remove(reader);
        }, "host-screen-mirror");
        mirror.setDaemon(true);
        mirror.start();
    }

    @Implementation
    protected void release() {
        mirror = null;
        reflector(VirtualDisplayReflector.class, display).release();
    }

    /** The reader whose surface (Robolectric's) this is, or null. */
    private static ImageReader readerOf(Surface surface) {
        if (surface == null || !surface.getClass().getName().endsWith("FakeSurface")) {
            return null;
        }
        Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(shadowReader, "imageReader");
    }

    private static ByteBuffer picture(int width, int height, int step) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        int barTop = (step * 8) % Math.max(1, height);
        for (int y = 0; y < height; y++) {
            boolean bar = y >= barTop && y < barTop + 16;
            for (int x = 0; x < width; x++) {
                rgba.put((byte) (bar ? 0x20 : 0xC0)).put((byte) (bar ? 0x60 : 0xC0)).put((byte) (bar ? 0xE0 : 0xC0)).put((byte) 0xFF);
            }
        }
        rgba.rewind();
        return rgba;
    }

    /** The host's side of a granted projection: valid until stopped; stopping it tells the app. */
    static class Projection extends IMediaProjection.Stub {
        private volatile IMediaProjectionCallback callback;
        private volatile boolean stopped = false;

        Projection() {
            super(new PermissionEnforcer() {
            });
        }

        @Override
        public void start(IMediaProjectionCallback cb) {
            callback = cb;
        }

        @Override
        public void stop() {
            stopped = true;
            IMediaProjectionCallback cb = callback;
            callback = null;
            if (cb != null) {
                try {
                    cb.onStop();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback cb) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback cb) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return !stopped;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void __constructor__(DisplayManagerGlobal global, Display d, IVirtualDisplayCallback token, Surface surface);

        @Direct
        void release();
    }
}
