/*
 * Captures YUV_420_888 video from an Android Camera2 device and hands each kept frame to a
 * FrameWriter. startStream checks permission and parameters, clamps the frame rate, and asks
 * CameraManager to open the camera with this object as the device callback on the background
 * handler. onOpened then reads the sensor orientation and output sizes, and either starts preview
 * at once or cycles the preview view so that its surface callbacks post message 108 for a restart.
 * startPreview builds an ImageReader surface, plus the view surface when one is ready, and a
 * capture session. onImageAvailable throttles frames to the chosen rate, checks the plane layout
 * and forwards the buffers. stateLock guards camera and preview state, frameLock guards calls into
 * the writer, and errors from any step reach the writer through notifyError.
 */
package com.wh2007.hardware.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.log.Logger;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.device.CameraStream;
import com.wh2007.hardware.device.FrameWriter;
import com.wh2007.include.VideoSize;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 基于 Camera2 的视频采集流
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Stream extends CameraDevice.StateCallback implements CameraStream, ISurfaceCallback, ImageReader.OnImageAvailableListener {
    private static final String TAG = "MSVideoStream2";

    /**
     * Background handler that receives device, session and image callbacks and, through
     * onSurfaceDestroyed, message 108; the constructor makes it non-null.
     */
    private Handler handler;
    private ImageReader imageReader;

    private int cameraId = -1;
    private int cameraType = 0;
    /**
     * Requested VideoSize id; -1 makes selectVideoSize pick the first supported id, and the field
     * is overwritten with the id actually chosen.
     */
    private int sizeIndex = -1;
    private int width = 0;
    private int height = 0;
    private int fps = 0;
    private int facing = 0;
    private int orientation = 0;
    /**
     * Minimum milliseconds between forwarded frames, computed as 1000 / fps with integer division,
     * so 30 fps gives 33 and 10 fps gives 100.
     */
    private long frameInterval = 0;
    /**
     * Time of the last forwarded frame, compared against frameInterval in onImageAvailable.
     */
    private long lastFrameTime = 0;

    private boolean closing = false; // 退出中
    private boolean previewing = false; // 是否正在预览
    private boolean starting = false; // 正在启动预览
    /**
     * Set when a session is configured, so the next frame bypasses throttling and is flagged as
     * first to the writer.
     */
    private boolean firstFrame = true;
    /**
     * Set by switchSurface and cleared by onSurfaceCreated.
     */
    private boolean switchingView = false;
    private CameraDevice cameraDevice = null;
    private CameraManager cameraManager = null;
    private CameraCaptureSession captureSession = null;
    private CaptureRequest captureRequest = null;
    private WHSurfaceView previewView = null;
    /**
     * Previous view kept by switchSurface; stopPreview unregisters it, makes it visible again and
     * clears it.
     */
    private WHSurfaceView oldPreviewView = null;
    /**
     * Supported VideoSize ids for the open camera, sorted ascending by updateSupportedSizes.
     */
    private ArrayList<Integer> supportedSizes = null;

    private FrameWriter frameWriter = null;

    /**
     * Guards camera, session and preview state; it is reentrant because reconfigure and onOpened
     * hold it while calling stopPreview or startPreview, which lock it again.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    /**
     * Held around every call into frameWriter, so frame delivery, timeout scheduling and error
     * reporting do not overlap.
     */
    private ReentrantLock frameLock = new ReentrantLock();

    Camera2Stream(Handler handler) {
        // A handler is required because every camera callback and restart message is posted to it;
        // a null handler fails at once with NullPointerException.
        if (handler != null) {
            this.handler = handler;
        } else {
            throw new NullPointerException("VideoStream2 Background Thread Handler can't be null !");
        }
    }

    /**
     * 创建预览 surface
     */
    private Surface createPreviewSurface() {
        // The reader is sized from width and height, so selectVideoSize must run first; it holds
        // at most two images, and its listener runs on the background handler. Any failure yields
        // null, which startPreview reports as -4419.
        try {
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this, handler);
            return imageReader.getSurface();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送相机尺寸变化消息
     */
    private void notifyResolution() {
        int notifyCameraId;
        int notifyCameraType;

        // Id and type are copied under stateLock before frameLock is taken, so the writer receives
        // a consistent pair.
        stateLock.lock();
        try {
            notifyCameraId = this.cameraId;
            notifyCameraType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        frameLock.lock();
        try {
            if (frameWriter != null) {
                // Passes the stream identity to scheduleStartTimeout; onOpened calls this once the
                // device is open.
                frameWriter.scheduleStartTimeout(notifyCameraId, notifyCameraType);
            }
        } finally {
            frameLock.unlock();
        }

    }

    private void closeImageReader() {
        try {
            // Setting the field to null lets the next createPreviewSurface build a fresh reader;
            // stopPreview closes the session before calling this.
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // Sets a flag that onDisconnected checks so that a disconnect during close is not
        // reported as an error, then stops preview and releases the device.
        closing = true;
        // Because closing is already set, stopPreview will not restart preview, and the device is
        // closed only after the session and reader are torn down.
        stopPreview();
        stateLock.lock();
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Starts a capture session for the current size; the call is ignored while a session is
     * running or being configured, and it reports -4425 if no device is open yet.
     */
    @Override
    public void startPreview() {
        if (previewing || starting) {
            return;
        }

        if (cameraDevice == null) {
            notifyError(-4425);
            return;
        }

        LogUtil.error(TAG, "startPreview");

        stateLock.lock();
        try {
            // Resolves sizeIndex into width and height before the ImageReader is created with
            // them.
            selectVideoSize(sizeIndex);
            ArrayList<Surface> surfaceList = new ArrayList<>();
            final Surface previewSurface = createPreviewSurface();
            if (previewSurface == null) {
                notifyError(-4419);
                return;
            }
            surfaceList.add(previewSurface);
            Surface outSurface = null;
            // The view surface is added only when it is ready; otherwise frames go to the
            // ImageReader alone.
            if (previewView != null && previewView.isSurfaceReady()) {
                SurfaceHolder holder = previewView.getHolder();
                if (holder != null) {
                    outSurface = holder.getSurface();
                    surfaceList.add(outSurface);
                }
            }

            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            if (outSurface != null) {
                builder.addTarget(outSurface);
            }
            // Every repeating request built from this builder uses auto-focus mode AUTO.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            captureRequest = builder.build();
            // The session callbacks run on the background handler and take stateLock, so they
            // cannot run before this method has set starting and released the lock.
            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            stateLock.lock();
                            try {
                                captureSession = session;
                                firstFrame = true;
                                previewing = true;
                                starting = false;
                                // The repeating request keeps frames flowing into the reader until
                                // stopPreview calls stopRepeating.
                                session.setRepeatingRequest(captureRequest, null, handler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                                onError(cameraDevice, -4431);
                            } catch (IllegalStateException e) {
                                // An IllegalStateException is only logged; previewing stays true
                                // and no error code is reported.
                                LogUtil.error(TAG, "setRepeatingRequest with result IllegalStateException");
                            } finally {
                                stateLock.unlock();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            stateLock.lock();
                            try {
                                // A failed configuration clears starting so that a later
                                // startPreview can try again, closes the reader and reports -4417.
                                captureSession = null;
                                starting = false;
                                closeImageReader();
                                LogUtil.error(TAG, "onConfigureFailed");
                                Logger.logInfo("camera", "onConfigureFailed");
                                onError(cameraDevice, -4417);
                            } finally {
                                stateLock.unlock();
                            }
                        }
                    },
                    handler);
            // Set only after the session request was accepted, so a CameraAccessException leaves
            // starting false.
            starting = true;
            LogUtil.error(TAG, (facing == 0 ? "Front" : "Back") + " Camera:" + cameraId + " Open OK!!");
        } catch (CameraAccessException e) {
            e.printStackTrace();
            onError(cameraDevice, -4431);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getCameraType() {
        stateLock.lock();
        try {
            return cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        // A disconnect reports -4418 only when close has not set closing.
        if (!closing) {
            onError(camera, -4418);
        }
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        // Every device error, including the internal codes passed in from this class, goes through
        // notifyError to the writer.
        notifyError(error);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        int imageFormat = -1;
        ByteBuffer yBuffer = null;
        ByteBuffer uBuffer = null;
        ByteBuffer vBuffer = null;
        int frameSize;
        Image image;

        boolean localFirstFrame;

        stateLock.lock();
        try {
            // Once stopPreview has cleared previewing, the method returns without acquiring any
            // image.
            if (!previewing) {
                return;
            }
            // acquireLatestImage skips older queued frames, so a slow consumer gets the newest
            // frame rather than a backlog.
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            } else if (System.currentTimeMillis() - lastFrameTime < frameInterval && !firstFrame) {
                // 未到下一帧的时间间隔，丢弃
                image.close();
                return;
            }
            // At 15 fps frameInterval is 66, so an image 40 ms after the last kept frame was
            // closed above, while one at 70 ms is kept and restarts the timer.
            lastFrameTime = System.currentTimeMillis();
            // detectLayout returns 5 for interleaved chroma and 4 for separate chroma planes; any
            // other result closes and drops the image in the default branch.
            imageFormat = detectLayout(image);

            if (imageFormat != -1) {
                yBuffer = image.getPlanes()[0].getBuffer();
                uBuffer = image.getPlanes()[1].getBuffer();
                vBuffer = image.getPlanes()[2].getBuffer();
            }
            switch (imageFormat) {
                case 5:
                    // For the interleaved layout only the Y and V plane bytes are counted.
                    frameSize = yBuffer.remaining() + vBuffer.remaining();
                    break;
                case 4:
                    // At 640x480 with tightly packed planes this is 307200 + 76800 + 76800 =
                    // 460800 bytes.
                    frameSize = yBuffer.remaining() + uBuffer.remaining() + vBuffer.remaining();
                    break;
                default:
                    image.close();
                    return;
            }

            // The first-frame flag is copied under stateLock, so the writer call made after the
            // lock is released still sees the right value.
            localFirstFrame = firstFrame;
            if (firstFrame) {
                firstFrame = false;
            }
        } finally {
            stateLock.unlock();
        }

        // The plane buffers belong to the image, so it is closed only in the finally block after
        // encodeFrame has used them; the reader holds at most two images, so each acquired image
        // must be closed.
        frameLock.lock();
        try {
            if (frameWriter != null) {
                frameWriter.encodeFrame(cameraId, cameraType, facing, orientation, imageFormat, null, yBuffer, uBuffer, vBuffer, frameSize, width, height, fps, localFirstFrame, true);
            }
        } finally {
            frameLock.unlock();
            image.close();
        }
    }

    @Override
    public void onOpened(@NonNull CameraDevice cameraDevice) {
        // Runs on the background handler after openCamera; the device is stored first so that
        // later steps and error paths can use it.
        stateLock.lock();
        try {
            this.cameraDevice = cameraDevice;
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            Integer integer = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation (-4421), configuration map (-4420) or YUV output size
            // list (-4423) each ends setup with an error.
            if (integer == null) {
                onError(cameraDevice, -4421);
                return;
            } else {
                orientation = integer;
            }

            LogUtil.error(TAG, "camera orientation is :" + orientation);

            StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configMap == null) {
                onError(cameraDevice, -4420);
                return;
            }
            Size[] outSizes = configMap.getOutputSizes(ImageFormat.YUV_420_888);

            if (outSizes == null) {
                onError(cameraDevice, -4423);
                return;
            }
            // Only sizes matching a VideoSize id exactly are kept, so supportedSizes can end up
            // empty, and selectVideoSize then leaves width and height unchanged.
            updateSupportedSizes(outSizes);

            // With a ready view, preview is not started here; instead the view is hidden and shown
            // on the UI thread so that its surface callbacks, which post message 108, run and the
            // background thread restarts the stream with the view surface included.
            if (previewView != null && previewView.isSurfaceReady()) {
                LogUtil.error(TAG, "startPreview with preView");
                ThreadUtil.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        stateLock.lock();
                        try {
                            if (oldPreviewView != null) {
                                oldPreviewView.setVisibility(View.INVISIBLE);
                            }
                            if (previewView != null) {
                                previewView.setVisibility(View.INVISIBLE);
                                previewView.setVisibility(View.VISIBLE);
                            }
                        } finally {
                            stateLock.unlock();
                        }
                    }
                });
            } else {
                LogUtil.error(TAG, "startPreview directly");
                // Without a ready view the session is created at once with only the ImageReader
                // surface; startPreview re-locks stateLock, which this thread already holds.
                startPreview();
            }
            // Reported after the preview handling above, so the writer's start timeout begins once
            // the device is open.
            notifyResolution();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            onError(cameraDevice, -4431);
            LogUtil.error(TAG, "Camera:" + cameraId + " Open error!! reason: " + e.toString());
            Logger.logInfo("camera", "camera open error!!");
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void setPreviewCallback(FrameWriter writer) {
        frameWriter = writer;
    }

    @Override
    public int getVideoSizeId() {
        stateLock.lock();
        try {
            return sizeIndex;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getCameraId() {
        stateLock.lock();
        try {
            return cameraId;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getRotation() {
        // Always 0; the sensor angle is passed separately as orientation in each encodeFrame call.
        return 0;
    }

    @Override
    public ArrayList<Integer> getSupportedSizeIds() {
        stateLock.lock();
        try {
            ArrayList<Integer> res;
            // Returns a copy, so callers cannot change the internal list; before onOpened the copy
            // is empty.
            if (supportedSizes == null)
                res = new ArrayList<>();
            else
                res = new ArrayList<>(supportedSizes);
            return res;
        } finally {
            stateLock.unlock();
        }
    }

    private int openCamera(int deviceId) {
        // Called only from startStream, under stateLock; returns -4429 if a device is already
        // open.
        try {
            if (cameraDevice != null) {
                return -4429;
            }

            String cameraId = String.valueOf(deviceId);

            // -1 from UsbCameraMonitor means no known lens facing for this id and gives -4433.
            int lensFacing = UsbCameraMonitor.getLensFacing(deviceId);

            if (lensFacing == -1) {
                return -4433;
            }
            facing = lensFacing;

            cameraManager = (CameraManager) AppContext.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return -4435;
            }
            // A return of 0 only means the open request was issued; success or failure arrives
            // later through onOpened, onError or onDisconnected on the handler.
            cameraManager.openCamera(cameraId, this, handler);
            return 0;
        } catch (Exception e) {
            // Any exception from the lookup or the open request maps to -4516.
            cameraDevice = null;
            e.printStackTrace();
            LogUtil.error(TAG, "Camera:" + deviceId + " Open error!! reason: " + e.toString());
            Logger.logMessage(4, 103, "camera", "camera open error!!");
            return -4516;
        }
    }

    private void selectVideoSize(int requestSize) {
        // With no request (-1) or no list yet, the first and smallest supported id is used, and
        // sizeIndex is recomputed from its width and height through VideoSize.getVideoSize.
        if (requestSize == -1 || supportedSizes == null) {
            if (supportedSizes == null || supportedSizes.size() == 0) {
                LogUtil.error(TAG, "resolutions set failed !!");
                return;
            }
            VideoSize videoSize = VideoSize.getWHVideoSize(supportedSizes.get(0));
            width = videoSize.width;
            height = videoSize.height;
            sizeIndex = VideoSize.getVideoSize(width, height);
            return;
        }
        // A requested id that is in the list is used as it is; otherwise the first id is the
        // fallback. For example, list [1, 3, 5] with request 4 gives id 1.
        sizeIndex = -1;
        for (int supported : supportedSizes) {
            if (supported == requestSize) {
                VideoSize videoSize = VideoSize.getWHVideoSize(requestSize);
                width = videoSize.width;
                height = videoSize.height;
                sizeIndex = requestSize;
                return;
            }
        }
        // An empty list leaves width and height unchanged and sizeIndex at -1.
        if (supportedSizes.size() == 0) {
            LogUtil.error(TAG, "resolutions set failed !!");
            return;
        }
        VideoSize videoSize = VideoSize.getWHVideoSize(supportedSizes.get(0));
        width = videoSize.width;
        height = videoSize.height;
        sizeIndex = VideoSize.getVideoSize(width, height);
    }

    @Override
    public boolean matchesConfig(int matchesCameraId, int matchesCameraType) {
        stateLock.lock();
        try {
            if (cameraId == matchesCameraId && cameraType == matchesCameraType) {
                return true;
            }
            return false;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int startStream(int videoSize, int fps, int orientation, WHSurfaceView surfaceView, int cameraId, int cameraType, USBMonitor.UsbControlBlock usbCtrlBlock, boolean lowerPortFirst) {
        // Permission and id checks run before locking; each failure is both reported through
        // notifyError and returned, with -4431 for permission and -4426 for a negative id.
        if (!UsbCameraMonitor.hasCameraPermission()) {
            LogUtil.error(TAG, "no camera permission");
            notifyError(-4431);
            return -4431;
        }

        if (cameraId < 0) {
            LogUtil.error(TAG, "camera params illegal");
            notifyError(-4426);
            return -4426;
        }
        stateLock.lock();
        try {
            // Clamped to 10..30: 5 becomes 10, 60 becomes 30 (frameInterval 33), and 15 stays 15
            // (frameInterval 66).
            if (fps < 10)
                this.fps = 10;
            else if (fps > 30)
                this.fps = 30;
            else
                this.fps = fps;

            frameInterval = 1000 / this.fps;
            sizeIndex = videoSize;

            this.cameraId = cameraId;
            this.cameraType = cameraType;

            // The throttle timer restarts here, though the first frame after each configured
            // session bypasses it anyway.
            lastFrameTime = System.currentTimeMillis();
            int openResult = openCamera(cameraId);
            // A nonzero result is reported and returned; the fields set above keep their new
            // values.
            if (openResult != 0) {
                notifyError(openResult);
                return openResult;
            }

            // The view is registered while stateLock is still held, and onOpened needs that lock,
            // so the view is in place before onOpened checks it.
            if (surfaceView != null) {
                previewView = surfaceView;
                previewView.addCallback(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            return -4516;
        } finally {
            stateLock.unlock();
        }
        return 0;
    }

    @Override
    public void stopPreview() {
        // previewing is cleared first so that onImageAvailable stops taking frames; the teardown
        // below runs only when previewing was set.
        if (previewing) {
            previewing = false;
            LogUtil.error(TAG, "stopPreview");

            stateLock.lock();
            try {
                if (captureSession != null) {
                    LogUtil.error(TAG, "stopRepeating");
                    // Repeating requests are stopped and in-flight captures aborted before the
                    // session closes, and the reader is closed after the session.
                    captureSession.stopRepeating();
                    captureSession.abortCaptures();
                    captureSession.close();
                    captureSession = null;
                }
                closeImageReader();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                notifyError(-4516);
                LogUtil.error(TAG, "stop camera preview failed!");
                Logger.logInfo("camera", "stop camera preview failed!");
            } finally {
                stateLock.unlock();
            }
            stateLock.lock();
            try {
                // Only the previous view from switchSurface is unregistered; its visibility is
                // restored on the UI thread, where oldPreviewView is also cleared.
                if (oldPreviewView != null) {
                    oldPreviewView.removeCallback(this);
                }
            } finally {
                stateLock.unlock();
            }
            ThreadUtil.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    stateLock.lock();
                    try {
                        if (oldPreviewView != null) {
                            oldPreviewView.setVisibility(View.VISIBLE);
                        }
                        oldPreviewView = null;
                    } finally {
                        stateLock.unlock();
                    }
                }
            });
        }

        // Preview restarts unless the stream is closing.
        if (!closing)
            startPreview();
    }

    @Override
    public int getFacing() {
        stateLock.lock();
        try {
            return facing;
        } finally {
            stateLock.unlock();
        }
    }

    private void updateSupportedSizes(Size[] supports) {
        int videoSize;
        int currentBigSize;
        int nextBigSize;
        // Rebuilds the list from VideoSize ids 7 down to 0, adding the size value of each one
        // whose width and height exactly match a camera output size; output sizes with no matching
        // id add nothing.
        if (supportedSizes == null) {
            supportedSizes = new ArrayList<>();
        } else {
            supportedSizes.clear();
        }

        for (Size support : supports) {
            for (int i = 7; i > -1; i--) {
                VideoSize pVideoSize = VideoSize.getWHVideoSize(i);
                if (pVideoSize.width == support.getWidth() && pVideoSize.height == support.getHeight()) {
                    supportedSizes.add(pVideoSize.size);
                }
            }
        }

        // 排序
        for (int i = supportedSizes.size() - 1; i > 0; i--) {
            // Bubble sort ascending, and equal neighbours are not swapped. Example: [3, 1, 2]
            // becomes [1, 3, 2] and then [1, 2, 3] in the first pass.
            for (int j = 0; j < i; j++) {
                currentBigSize = supportedSizes.get(j);
                if (supportedSizes.get(j + 1) >= currentBigSize) continue;
                videoSize = supportedSizes.get(j);
                nextBigSize = j + 1;
                supportedSizes.set(j, supportedSizes.get(nextBigSize));
                supportedSizes.set(nextBigSize, videoSize);
            }
        }
    }

    @Override
    public void onSurfaceChanged(int Id, SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(int Id, SurfaceHolder holder) {
        // A newly created surface takes the same path as a destroyed one, so both post message 108
        // to request a restart.
        LogUtil.error(TAG, "surfaceCreated");
        stateLock.lock();
        try {
            switchingView = false;
        } finally {
            stateLock.unlock();
        }
        onSurfaceDestroyed(Id, holder);
    }

    @Override
    public void onSurfaceDestroyed(int Id, SurfaceHolder holder) {
        LogUtil.error(TAG, "surfaceDestroyed");
        int localCameraId;
        int localCameraType;
        stateLock.lock();
        try {
            // Id and type are read under stateLock so that the message names the stream as it is
            // now.
            localCameraId = cameraId;
            localCameraType = cameraType;
        } finally {
            stateLock.unlock();
        }

        if (handler == null) {
            notifyError(-4424);
            return;
        }

        // 通知后台线程重启相机流
        Bundle data = new Bundle();
        Message msg = handler.obtainMessage();
        // Message 108 asks the background thread to restart this stream; camera_id and camera_type
        // let the receiver pick the stream through matchesConfig().
        msg.what = 108;
        data.putInt("camera_id", localCameraId);
        data.putInt("camera_type", localCameraType);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public int reconfigure(int videoSize, int fps, int kbps) {
        // Needs an open device, otherwise it returns -4425; -1 for fps or size keeps the current
        // value, and a call that changes nothing returns 0 at once.
        if (cameraDevice == null)
            return -4425;

        stateLock.lock();
        try {
            if (fps == -1)
                fps = this.fps;
            if (videoSize == -1)
                videoSize = sizeIndex;

            if (sizeIndex == videoSize && this.fps == fps)
                return 0;

            LogUtil.error(TAG, "videoSize: " + videoSize + " fps: " + fps);
            if (this.fps != fps) {
                // Only a lower bound applies here: 5 becomes 10 (frameInterval 100), while 60
                // stays 60 (frameInterval 16).
                this.fps = fps < 10 ? 10 : fps;
                frameInterval = 1000 / this.fps;
            }
            if (sizeIndex != videoSize) {
                // A size change needs a new ImageReader and session; stopPreview restarts preview
                // itself unless closing, so the following startPreview returns early once starting
                // or previewing is set.
                sizeIndex = videoSize;
                stopPreview();
                startPreview();
            }
        } finally {
            stateLock.unlock();
        }

        return 0;
    }

    @Override
    public int getFps() {
        stateLock.lock();
        try {
            return fps;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int switchSurface(WHSurfaceView surfaceView) {
        // Needs an open device; the new view must be non-null because its callback is registered
        // straight away.
        if (cameraDevice == null) {
            return -4425;
        }

        stateLock.lock();
        try {
            // The old view is kept so that stopPreview can restore and unregister it later; hiding
            // it and cycling the new view happen on the UI thread.
            switchingView = true;
            oldPreviewView = previewView;
            previewView = surfaceView;
            previewView.addCallback(this);
        } finally {
            stateLock.unlock();
        }
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (oldPreviewView != null) {
                        oldPreviewView.setVisibility(View.INVISIBLE);
                    }
                    if (previewView != null) {
                        previewView.setVisibility(View.INVISIBLE);
                        previewView.setVisibility(View.VISIBLE);
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        });

        return 0;
    }

    private void notifyError(int error) {
        int localCameraId;
        int localCameraType;
        // Id and type are copied under stateLock, then the writer is called under frameLock, the
        // same two-step order as in notifyResolution.
        stateLock.lock();
        try {
            localCameraId = cameraId;
            localCameraType = cameraType;
        } finally {
            stateLock.unlock();
        }

        frameLock.lock();
        try {
            if (frameWriter != null) {
                // Errors are sent to the writer through onCameraResult, with the error code as the
                // first argument.
                frameWriter.onCameraResult(error, localCameraId, localCameraType);
            }
        } finally {
            frameLock.unlock();
        }
    }

    /**
     * 判断 YUV_420_888 图像的平面布局，5 为半平面，4 为三平面，其他返回 -1
     */
    private int detectLayout(Image image) {
        int imageFormat = image.getFormat();
        // Any format but YUV_420_888 is rejected.
        if (imageFormat != ImageFormat.YUV_420_888) {
            return -1;
        }
        Image.Plane[] planes = image.getPlanes();
        if (planes == null) return -1;

        // The crop rectangle must match the configured width and height, so a frame whose size
        // differs from the current configuration is rejected.
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();

        if (width != this.width || height != this.height) {
            return -1;
        }

        // Fewer than three planes cannot supply the Y, U and V buffers that onImageAvailable
        // reads.
        if (planes.length < 3)
            return -1;

        // Semi-planar case: chroma rows are as wide as luma rows and chroma samples alternate. For
        // example, width 640 gives row strides of 640 and 640 with pixel stride 2, which returns
        // 5.
        if (planes[0].getRowStride() == planes[1].getRowStride()
                && planes[1].getPixelStride() == 2)
            return 5;

        // Planar case: each chroma row is half a luma row with one byte per sample. For example,
        // row strides of 640 and 320 with pixel stride 1 return 4.
        if (planes[0].getRowStride() == planes[1].getRowStride() * 2
                && planes[1].getPixelStride() == 1)
            return 4;

        return -1;
    }

}
