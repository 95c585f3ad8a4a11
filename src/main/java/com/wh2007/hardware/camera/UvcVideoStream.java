/*
 * Runs one UVC camera opened from a USB control block and passes its throttled frames to a
 * FrameWriter sink. startStream clamps fps, opens and configures the camera, attaches this to a
 * surface view and prepares a data pool. startPreview then binds the display and registers
 * onFrame, which copies and rate-limits frames and hands them on through dispatchFrame. Surface
 * create and destroy events go to the work handler as messages 107 and 108. Failures become
 * negative codes sent through notifyError. stateLock guards camera settings, while sinkLock and
 * handlerLock guard the sink and the handler, so the sink and handler can be read without
 * stateLock.
 */
package com.wh2007.hardware.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.wh2007.base.log.Logger;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.device.CameraStream;
import com.wh2007.hardware.device.FrameWriter;
import com.wh2007.include.VideoSize;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * UVC camera stream that passes frames to a FrameWriter sink, throttled to frameRate, and posts
 * surface events to the background handler. Error codes reach the sink through onCameraResult.
 */
public class UvcVideoStream implements CameraStream, IFrameCallback, ISurfaceCallback {

    private int cameraId = -1;
    private int cameraType = 1;
    private int sizeIndex = -1;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int frameRate = 0;
    private int facing = 0;  //0 为后置 1 为前置
    /**
     * Minimum gap between dispatched frames, 1000 / frameRate; e.g. fps 25 gives 40 ms.
     */
    private long frameIntervalMs = 0;
    private long lastFrameTime = 0;

    /**
     * Selects the pool key family: startStream prepares and close releases "pool_key_camera_data_"
     * when true and "pool_key_data_draw_" when false; it is also passed to the sink with each
     * frame.
     */
    private volatile boolean pooled = true;
    /**
     * Starts true and becomes false only after openUvcCamera succeeds in startStream;
     * releaseCamera sets it back. startPreview and stopPreview do nothing to the camera while it
     * is true.
     */
    private boolean closed = true;
    private boolean previewing = false;
    /**
     * Set again whenever the camera is configured or preview starts, and cleared after the next
     * frame reaches a sink, so the sink sees one flagged frame per start.
     */
    private boolean firstFrame = true;

    private UVCCamera camera = null;
    private ArrayList<Integer> supportedSizes = null;
    private WHSurfaceView surfaceView = null;
    /**
     * The view that switchSurface replaced; it is hidden while the new view is active, and
     * stopPreview detaches it, shows it again and clears it.
     */
    private WHSurfaceView previousSurfaceView = null;
    private FrameWriter sink = null;
    private Handler workHandler;

    private ReentrantLock handlerLock = new ReentrantLock();
    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock sinkLock = new ReentrantLock();

    UvcVideoStream(Handler backgroundHandler) {
        if (backgroundHandler == null) {
            throw new NullPointerException("UVCVideoStream Background Thread Handler can't be null !");
        }
        // A null handler is rejected up front; close later sets it to null, after which surface
        // events report -4424.
        setHandler(backgroundHandler);
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public int getFacing() {
        stateLock.lock();
        try {
            return this.facing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void close() {
        stateLock.lock();
        try {
            if (null != this.supportedSizes) {
                this.supportedSizes.clear();
                this.supportedSizes = null;
            }
            if (null != this.surfaceView) {
                this.surfaceView.removeCallback(this);
            }
            this.surfaceView = null;

            // Releases the same pool key that startStream prepared for the current pooled setting.
            if (this.pooled) {
                UsbCameraMonitor.releasePool("pool_key_camera_data_" + UsbCameraMonitor.makeKey(this.cameraId, this.cameraType));
            } else {
                UsbCameraMonitor.releasePool("pool_key_data_draw_" + UsbCameraMonitor.encodeKey(this.cameraId, this.cameraType));
            }
        } finally {
            stateLock.unlock();
        }
        //关闭
        releaseCamera();
        this.setHandler(null);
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
    public ArrayList<Integer> getSupportedSizeIds() {
        stateLock.lock();
        try {
            // Hands out a copy, so callers cannot change the stored list; before configuration or
            // after close the result is empty.
            return null == this.supportedSizes ? new ArrayList<Integer>() : new ArrayList<Integer>(this.supportedSizes);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * previewing is claimed under the lock so concurrent calls start at most once. It is reset
     * when the camera calls throw and on the early returns below.
     */
    @Override
    public void startPreview() {
        stateLock.lock();
        try {
            if (this.previewing) {
                return;
            }
            this.previewing = true;
        } finally {
            stateLock.unlock();
        }
        // A closed stream clears the claim and returns without reporting an error, while a missing
        // camera (-4425) or surface view (-4422) is reported.
        if (this.closed) {
            clearPreviewing();
            return;
        }

        if (this.camera == null) {
            clearPreviewing();
            notifyError(-4425);
            return;
        }
        if (this.surfaceView == null) {
            clearPreviewing();
            notifyError(-4422);
            return;
        }

        try {
            LogUtil.error("UVC", "startPreview");
            this.camera.setPreviewDisplay(this.surfaceView.getHolder());
            this.camera.setFrameCallback(this, 2);
            this.camera.startPreview();
            // Marks the next dispatched frame as the first one after this start.
            this.firstFrame = true;
        } catch (Exception e) {
            e.printStackTrace();
            stateLock.lock();
            try {
                this.previewing = false;
            } finally {
                stateLock.unlock();
            }
            notifyError(-4516);
            LogUtil.error("UVC", "start uvc camera preview failed!");
            Logger.logInfo("camera", "start uvc camera preview failed!");
        }
    }

    @Override
    public int getCameraType() {
        stateLock.lock();
        try {
            return this.cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        if (null == frame || frame.remaining() == 0) {
            return;
        }

        // Copies the buffer into a new array, so the sink gets bytes it can keep after this
        // callback returns.
        byte[] data = new byte[frame.remaining()];
        frame.get(data);

        if (data.length == 0) {
            return;
        }

        try {
            long current = System.currentTimeMillis();
            // Passes a frame only once frameIntervalMs has passed since the last passed frame;
            // e.g. at 15 fps the gap is 66 ms, so with a frame every 33 ms about every other frame
            // passes. lastFrameTime is first set in startStream, so frames arriving in the first
            // interval after it are dropped.
            if (current - this.lastFrameTime >= this.frameIntervalMs) {
                dispatchFrame(data, data.length);
                lastFrameTime = current;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPreviewCallback(FrameWriter sink) {
        //设置流数据回调
        setSink(sink);
    }

    /**
     * 配置Camera
     */
    private int configureCamera(int videoSize) {
        // Without an open camera this returns -4425 before touching any size state.
        if (null == this.camera) {
            return -4425;
        }

        List<Size> sizes = this.camera.getSupportedSizeList();
        //更新当前摄像头支持的分辨率
        updateSupportedSizes(sizes);
        //选择宽高
        selectPreviewSize(sizes, videoSize);

        // selectPreviewSize leaves sizeIndex at -1 or the dimensions at 0 when nothing fits, which
        // is reported as -4423.
        if (previewWidth == 0 || previewHeight == 0 || this.sizeIndex == -1) {
            return -4423;
        }

        LogUtil.error("UVC", "width: " + previewWidth + " height: " + previewHeight);

        //配置宽高
        this.camera.setPreviewSize(previewWidth, previewHeight);

        //配置对焦等属性
        this.camera.resetFocus();
        this.camera.setAutoFocus(true);
        this.camera.resetWhiteBlance();
        this.camera.setAutoWhiteBlance(true);
        this.camera.updateCameraParams();
        this.firstFrame = true;

        return 0;
    }

    @Override
    public void stopPreview() {
        stateLock.lock();
        try {
            // The flag is cleared under the lock first, so a second call returns at once, and a
            // null camera or closed stream still leaves the flag false.
            if (!this.previewing) {
                return;
            }
            this.previewing = false;
        } finally {
            stateLock.unlock();
        }

        if (this.camera == null) {
            return;
        }
        if (this.closed) {
            return;
        }
        try {
            LogUtil.error("UVC", "stopPreview");
            this.camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            LogUtil.error("UVC", "stop uvc camera preview failed!");
            Logger.logInfo("camera", "stop uvc camera preview failed!");
        }

        stateLock.lock();
        try {
            if (null != this.previousSurfaceView) {
                this.previousSurfaceView.removeCallback(this);
            }
        } finally {
            stateLock.unlock();
        }
        // Visibility changes run on the UI thread; the runnable takes stateLock again, so it sees
        // any previousSurfaceView change made in between.
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != previousSurfaceView) {
                        previousSurfaceView.setVisibility(View.VISIBLE);
                    }
                    previousSurfaceView = null;
                } finally {
                    stateLock.unlock();
                }
            }
        });
    }

    /**
     * 打开Camera
     */
    private int openUvcCamera(int resolution, USBMonitor.UsbControlBlock controlBlock) {
        //判定Camera唯一
        if (this.camera != null) {
            // Only one camera per stream: a second open while one is assigned returns -4429
            // without touching it.
            return -4429;
        }

        if (null == controlBlock) {
            return -5510;
        }

        try {
            this.camera = new UVCCamera();
            //打开Camera
            this.camera.open(controlBlock);

            //配置当前Camera
            int code = configureCamera(resolution);
            if (code != 0) {
                return code;
            }

            LogUtil.error("UVC", (facing == 1 ? "Front" : "Back") + "UVC Camera:" + cameraId + " Open OK!!");
            return 0;
        } catch (Exception e) {
            if (null != this.camera) {
                try {
                    this.camera.close();
                    this.camera.destroy();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            this.camera = null;
            e.printStackTrace();
            LogUtil.error("UVC", "UVC Camera:" + cameraId + " Open error!! reason: " + e.toString());
            Logger.logMessage(4, 103, "camera", "camera open error!!");
            return -4516;
        }
    }

    @Override
    public void onSurfaceCreated(int id, SurfaceHolder holder) {
        // Id and type are copied under stateLock, so the message carries a consistent pair even if
        // startStream runs concurrently.
        int currentCameraId = 0, currentCameraType = 0;
        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        // After close the handler is null, so the event is reported as -4424 instead of being
        // posted.
        Handler handler = getHandler();
        if (handler == null) {
            notifyError(-4424);
            return;
        }

        Bundle bundle = new Bundle();
        Message message = handler.obtainMessage();
        // 107 marks surface creation; the receiver reads the pair from the "camera_id" and
        // "camera_type" bundle keys.
        message.what = 107;
        bundle.putInt("camera_id", currentCameraId);
        bundle.putInt("camera_type", currentCameraType);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onSurfaceDestroyed(int id, SurfaceHolder holder) {
        int currentCameraId = 0, currentCameraType = 0;
        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        Handler handler = getHandler();
        if (handler == null) {
            notifyError(-4424);
            return;
        }

        Bundle bundle = new Bundle();
        Message message = handler.obtainMessage();
        // 108 marks surface destruction, with the same bundle keys as onSurfaceCreated.
        message.what = 108;
        bundle.putInt("camera_id", currentCameraId);
        bundle.putInt("camera_type", currentCameraType);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onSurfaceChanged(int id, SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * 选择合适的分辨率
     *
     * @param sizes     Camera支持的分辨率列表
     * @param sizeIndex 匹配期望分辨率
     */
    private void selectPreviewSize(List<Size> sizes, int sizeIndex) {
        VideoSize expected = VideoSize.getWHVideoSize(sizeIndex);

        // With an explicit index, only an exact width and height match keeps that index; otherwise
        // the smallest supported id is used and the index is rebuilt from its dimensions through
        // VideoSize.getVideoSize.
        if (sizeIndex != -1) {
            int expWidth = expected.width;
            int expHeight = expected.height;
            // Reset first, so an empty supported list leaves -1 here and configureCamera returns
            // -4423.
            this.sizeIndex = -1;

            //优先寻找期望分辨率
            for (Size size : sizes) {
                if (size.width == expWidth && size.height == expHeight) {
                    this.previewWidth = size.width;
                    this.previewHeight = size.height;
                    this.sizeIndex = sizeIndex;
                    return;
                }
            }

            //否则取支持列表中的第一个分辨率
            if (null == this.supportedSizes || this.supportedSizes.size() == 0) {
                LogUtil.error("UVC", "resolutions got failed !!");
                return;
            }

            // supportedSizes is sorted ascending, so index 0 is the smallest supported size id.
            expected = VideoSize.getWHVideoSize(this.supportedSizes.get(0));
            this.previewWidth = expected.width;
            this.previewHeight = expected.height;
            this.sizeIndex = VideoSize.getVideoSize(previewWidth, previewHeight);
            return;
        }

        //期望分辨率为 -1 则取支持列表中的第一个分辨率
        if (null == this.supportedSizes || this.supportedSizes.size() == 0) {
            LogUtil.error("UVC", "resolutions got failed !!");
            return;
        }

        expected = VideoSize.getWHVideoSize(this.supportedSizes.get(0));
        this.previewWidth = expected.width;
        this.previewHeight = expected.height;
        this.sizeIndex = VideoSize.getVideoSize(previewWidth, previewHeight);
    }

    /**
     * 更新支持的分辨率
     */
    private void updateSupportedSizes(List<Size> sizes) {
        //设置支持的分辨率
        if (null == this.supportedSizes) {
            this.supportedSizes = new ArrayList<>();
        } else {
            this.supportedSizes.clear();
        }
        // Keeps only camera sizes that exactly match a VideoSize entry for ids 7 down to 0 and
        // stores the matching id; other sizes are dropped and duplicates are not removed.
        for (Size size : sizes) {
            for (int i = 7; i > -1; i--) {
                VideoSize min = VideoSize.getWHVideoSize(i);
                if (min.width == size.width && min.height == size.height) {
                    supportedSizes.add(min.size);
                }
            }
        }

        //数组按数值从小到大排列
        for (int i = supportedSizes.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (supportedSizes.get(j + 1) < supportedSizes.get(j)) {
                    Integer temp = supportedSizes.get(j);
                    supportedSizes.set(j, supportedSizes.get(j + 1));
                    supportedSizes.set(j + 1, temp);
                }
            }
        }
    }


    @Override
    public int getVideoSizeId() {
        stateLock.lock();
        try {
            return this.sizeIndex;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean matchesConfig(int cameraId, int cameraType) {
        stateLock.lock();
        try {
            return this.cameraId == cameraId && this.cameraType == cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getFps() {
        stateLock.lock();
        try {
            return this.frameRate;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int startStream(int sizeIndex, int fps, int facing, WHSurfaceView surfaceView, int cameraId, int cameraType, USBMonitor.UsbControlBlock controlBlock, boolean pooling) {
        // Arguments are checked before any state changes; a negative id or a missing view or
        // control block gives -4426.
        if (cameraId < 0 || null == surfaceView || null == controlBlock) {
            LogUtil.error("UVC", "uvc camera params illegal");
            notifyError(-4426);
            return -4426;
        }

        stateLock.lock();
        try {

            //采集帧率
            if (fps < 10) {
                this.frameRate = 10;
            } else if (fps > 30) {
                this.frameRate = 30;
            } else {
                this.frameRate = fps;
            }
            this.frameIntervalMs = 1000 / this.frameRate;
            this.sizeIndex = sizeIndex;
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            this.pooled = pooling;
            this.lastFrameTime = System.currentTimeMillis();

            // The camera is opened under stateLock, so getters called meanwhile wait until it is
            // configured or has failed.
            int result = openUvcCamera(sizeIndex, controlBlock);
            if (result != 0) {
                notifyError(result);
                return result;
            }
            // Cleared only after a successful open, which lets startPreview and stopPreview act on
            // the camera.
            this.closed = false;
            //设置预览holder
            this.surfaceView = surfaceView;
            this.surfaceView.addCallback(this);

            if (pooling) {
                //创建缓存空间帧数据池
                UsbCameraMonitor.preparePool(
                        "pool_key_camera_data_" + UsbCameraMonitor.makeKey(this.cameraId, this.cameraType),
                        this.sizeIndex);
            } else {
                //创建显示用数据池
                UsbCameraMonitor.preparePool(
                        "pool_key_data_draw_" + UsbCameraMonitor.encodeKey(this.cameraId, this.cameraType),
                        this.sizeIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            return -4516;
        } finally {
            stateLock.unlock();
        }

        // On the UI thread the previous view is hidden, and the new view's visibility is toggled
        // if no preview is running. isPreviewing takes stateLock again, which ReentrantLock allows
        // while the runnable already holds it.
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != previousSurfaceView) {
                        previousSurfaceView.setVisibility(View.INVISIBLE);
                    }
                    if (null != UvcVideoStream.this.surfaceView && !isPreviewing()) {
                        //重新切换可见性以刷新显示
                        UvcVideoStream.this.surfaceView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != UvcVideoStream.this.surfaceView) {
                                    UvcVideoStream.this.surfaceView.setVisibility(View.INVISIBLE);
                                    UvcVideoStream.this.surfaceView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        });
        // Calls the sink's scheduleStartTimeout with the camera id and type; without a sink
        // nothing happens.
        notifySinkSize();

        return 0;
    }

    @Override
    public int reconfigure(int sizeIndex, int fps, int facing) {
        if (null == this.camera) {
            return -4425;
        }

        stateLock.lock();
        try {
            // -1 for either argument keeps the current value, and an unchanged pair returns 0 at
            // once.
            int useFps = fps == -1 ? this.frameRate : fps;
            int size = sizeIndex == -1 ? this.sizeIndex : sizeIndex;

            //在相同参数情况下忽略修改参数
            if (this.sizeIndex == size && this.frameRate == useFps) {
                return 0;
            }

            LogUtil.error("UVC", "videoSize: " + size + " fps: " + useFps);

            //修改帧率
            if (this.frameRate != useFps) {
                // Unlike startStream, only a lower bound of 10 is applied here; e.g. 60 stays 60,
                // giving a 16 ms interval.
                if (useFps < 10) {
                    this.frameRate = 10;
                } else {
                    this.frameRate = useFps;
                }
                this.frameIntervalMs = 1000 / this.frameRate;
            }

            if (this.sizeIndex == size) {
                return 0;
            }

            // A size change stops preview, reconfigures and restarts it. sizeIndex cannot be -1
            // here, because then size would equal the current index and the method would have
            // returned above. The nested stopPreview and startPreview calls take stateLock again,
            // which ReentrantLock allows.
            this.stopPreview();
            int code = configureCamera(sizeIndex);
            if (code == 0) {
                this.startPreview();
            } else {
                return code;
            }

        } finally {
            stateLock.unlock();
        }

        return 0;
    }

    @Override
    public int switchSurface(WHSurfaceView surfaceView) {
        if (null == this.camera) {
            return -4425;
        }

        stateLock.lock();
        try {
            // An older replaced view stops getting callbacks unless it is the view now being
            // switched to; the current view becomes previous and stays hidden until stopPreview
            // restores it.
            if (null != this.previousSurfaceView && this.previousSurfaceView != surfaceView) {
                this.previousSurfaceView.removeCallback(this);
            }
            this.previousSurfaceView = this.surfaceView;
            this.surfaceView = surfaceView;
            this.surfaceView.addCallback(this);
        } finally {
            stateLock.unlock();
        }

        // As in startStream, the previous view is hidden and the new view is hidden and shown
        // again on its own queue, here even while preview is running.
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != previousSurfaceView) {
                        previousSurfaceView.setVisibility(View.INVISIBLE);
                    }
                    if (null != UvcVideoStream.this.surfaceView) {
                        UvcVideoStream.this.surfaceView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != UvcVideoStream.this.surfaceView) {
                                    UvcVideoStream.this.surfaceView.setVisibility(View.INVISIBLE);
                                    UvcVideoStream.this.surfaceView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        });
        return 0;
    }

    private boolean isPreviewing() {
        stateLock.lock();
        try {
            return this.previewing;
        } finally {
            stateLock.unlock();
        }
    }

    private void clearPreviewing() {
        stateLock.lock();
        try {
            this.previewing = false;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 关闭相机
     */
    private void releaseCamera() {
        try {
            if (null != camera) {
                // Stops preview before closing, while closed is still false, so the camera preview
                // is really stopped; closed is set only when close and destroy both succeed.
                stopPreview();
                camera.close();
                camera.destroy();
                camera = null;
                this.closed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("UVC", "close uvc camera failed:" + e.toString());
        }
    }

    private void notifySinkSize() {
        int currentCameraId = 0, currentCameraType = 0;

        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        FrameWriter sink = getSink();
        if (null == sink) {
            return;
        }

        //通知分辨率
        sink.scheduleStartTimeout(currentCameraId, currentCameraType);
    }

    /**
     * The error code goes through the sink's onCameraResult together with camera id and type. Without
     * a sink it is dropped.
     */
    private void notifyError(int error) {
        int currentCameraId = 0, currentCameraType = 0;

        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        FrameWriter sink = getSink();
        if (null == sink) {
            return;
        }
        //通知异常
        sink.onCameraResult(error, currentCameraId, currentCameraType);
    }

    /**
     * Settings are copied under stateLock, but previewWidth, previewHeight, firstFrame and pooled
     * are read directly. firstFrame is cleared only when a sink received the frame, so the first
     * frame sent to a newly set sink is still flagged.
     */
    private void dispatchFrame(byte[] data, int defaultSize) {
        int currentCameraId = 0, currentCameraType = 0, currentFacing = 0, currentFrameRate = 0;

        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = this.cameraType;
            currentFacing = this.facing;
            currentFrameRate = this.frameRate;
        } finally {
            stateLock.unlock();
        }

        FrameWriter sink = getSink();
        if (null != sink) {
            //通知分发
            sink.encodeFrame(currentCameraId,
                    currentCameraType,
                    currentFacing,
                    0,
                    0,
                    data,
                    null,
                    null,
                    null,
                    defaultSize,
                    previewWidth,
                    previewHeight,
                    currentFrameRate,
                    firstFrame,
                    pooled
            );
            this.firstFrame = false;
        }
    }

    /**
     * sink has its own lock, so frame and error callbacks can fetch it without taking stateLock.
     */
    private FrameWriter getSink() {
        sinkLock.lock();
        try {
            return this.sink;
        } finally {
            sinkLock.unlock();
        }
    }

    private void setSink(FrameWriter sink) {
        sinkLock.lock();
        try {
            this.sink = sink;
        } finally {
            sinkLock.unlock();
        }
    }

    /**
     * The work handler has its own lock because close clears it while surface callbacks may be
     * reading it.
     */
    private Handler getHandler() {
        handlerLock.lock();
        try {
            return this.workHandler;
        } finally {
            handlerLock.unlock();
        }
    }

    private void setHandler(Handler handler) {
        handlerLock.lock();
        try {
            this.workHandler = handler;
        } finally {
            handlerLock.unlock();
        }
    }
}
