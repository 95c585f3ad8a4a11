/*
 * Stand-in for the host device's camera hardware (android.hardware.Camera under Robolectric, which
 * has no camera): the cameras given to addCamera, and while a camera previews, preview frames of a
 * moving pattern (NV21 at the preview size, about 30 a second), each filled into a buffer the app
 * queued with addCallbackBuffer (or a new one without buffers) and delivered on the looper of the
 * thread that opened the camera, as the real camera does; while "busy" (held by another app) no
 * camera opens. Registered for every test and the
 * launcher in src/test/resources/robolectric.properties; cleared after each test.
 */
package stubs.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.LinkedList;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static int frames;
    private static boolean busy;
    private Camera camera;
    private Handler handler;
    private boolean withBuffer;
    private final LinkedList<byte[]> buffers = new LinkedList<>();
    private volatile Thread feeder;

    /** Adds a camera of the host: Camera.CameraInfo.CAMERA_FACING_FRONT or _BACK. */
    public static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        addCameraInfo(getNumberOfCameras(), info);
    }

    /** While busy (another app holds the cameras), Camera.open fails as on a device. */
    public static synchronized void setBusy(boolean value) {
        busy = value;
    }

    /** Frames delivered so far by all cameras. */
    public static synchronized int framesDelivered() {
        return frames;
    }

    @Resetter
    public static void reset() {
        clearCameraInfo();
        synchronized (HostCamera.class) {
            frames = 0;
            busy = false;
        }
    }

    @Implementation
    protected static Camera open(int cameraId) {
        boolean inUse;
        synchronized (HostCamera.class) {
            inUse = busy;
        }
        if (inUse || cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        HostCamera host = Shadow.extract(camera);
        host.camera = camera;
        host.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        return camera;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        withBuffer = true;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        withBuffer = false;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (feeder != null) {
            return;
        }
        Thread t = new Thread(() -> {
            while (feeder == Thread.currentThread() && isPreviewing() && !isReleased()) {
                handler.post(this::deliver);
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host-camera");
        t.setDaemon(true);
        feeder = t;
        t.start();
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        feeder = null;
    }

    @Implementation
    protected void release() {
        super.release();
        feeder = null;
    }

    /** One frame: vertical bars moving to the right, a grey chroma. */
    private void deliver() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height, length = width * height * 3 / 2;
        byte[] frame = null;
        if (withBuffer) {
            synchronized (buffers) {
                // a buffer too small for the frame is dropped from the queue, as the device does
                while (!buffers.isEmpty() && frame == null) {
                    byte[] buffer = buffers.removeFirst();
                    frame = buffer.length >= length ? buffer : null;
                }
            }
            if (frame == null) {
                return;
            }
        } else {
            frame = new byte[length];
        }
        int shift;
        synchronized (HostCamera.class) {
            shift = frames++ * 4;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (((x + shift) / 16 % 2) * 160 + 40);
            }
        }
        for (int i = width * height; i < length; i++) {
            frame[i] = (byte) 128;
        }
        invokePreviewCallback(frame);
    }
}
