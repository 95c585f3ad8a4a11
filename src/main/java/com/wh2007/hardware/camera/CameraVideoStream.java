/*
 * Drives one Android camera through the legacy Camera API and turns its preview frames into calls
 * on a FrameWriter sink. startStream checks permission and arguments, opens and configures the
 * camera (display orientation, a preview size picked from the supported list, focus mode, NV21 or
 * YV12 format), registers on a WHSurfaceView and prepares a data pool. startPreview then binds
 * that view and queues one reusable callback buffer. onPreviewFrame throttles frames to the
 * configured fps and either hands them to the sink or gives the buffer back to the camera. Camera
 * callbacks, the UI thread and the background Handler all touch shared state, so stateLock,
 * sinkLock and handlerLock guard it, and errors go to the sink as negative codes.
 */
package com.wh2007.hardware.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.log.Logger;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.device.CameraStream;
import com.wh2007.hardware.device.FrameWriter;
import com.wh2007.include.VideoSize;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 摄像头视频流
 */
public class CameraVideoStream implements CameraStream, Camera.PreviewCallback
        , Camera.ErrorCallback, ISurfaceCallback {

    //后台线程Handler
    private Handler backgroundHandler;

    //当前配置参数
    private int cameraId = -1;//摄像头在系统中的编号
    private int cameraType = 0;//摄像头类型
    private int videoSizeId = -1;//分辨率Id
    private int previewWidth = 0; //预览宽度
    private int previewHeight = 0;//预览高度
    private int fps = 0;//帧率
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;//摄像头正反面
    private int rotation = 0;//画面旋转角度
    private int sensorOrientation = 0;//摄像头固件的默认角度

    //发送数据相关
    private long frameIntervalMs = 0;
    /**
     * Time of the last frame passed on (or of startStream). With frameIntervalMs it decides which
     * preview frames are forwarded.
     */
    private long lastFrameTimeMs = 0;
    /**
     * Chooses which pool key prefix startStream prepares and close releases. It is also passed to
     * the sink with every frame. Volatile because onPreviewFrame reads it on the camera callback
     * thread.
     */
    private volatile boolean useCameraDataPool = true; //是否使用cameraData的池

    /**
     * Set by startPreview from the format the camera actually reports, and checked on every frame.
     * If neither flag is set, frames are only recycled and never reach the sink.
     */
    private boolean isNV21 = false; //预览格式为NV21
    private boolean isYV12 = false;//预览格式为YV12

    /**
     * True until startStream opens the camera, and set back to true by releaseCamera. startPreview
     * and stopPreview do nothing with the camera while it is true.
     */
    private boolean cameraReleased = true;
    /**
     * Guarded by stateLock and read through isPreviewRunning. startPreview sets it before touching
     * the camera, so a second concurrent caller returns at once. Once it is false, returnBuffer
     * stops re-queuing buffers.
     */
    private boolean previewRunning = false;

    //标记是否需要告知第一帧
    private boolean pendingFirstFrame = true;

    /**
     * Only the methods of this class open, configure and release it. Many paths check it for null
     * without holding stateLock.
     */
    private Camera camera = null; //系统Camera
    /**
     * Preview size ids the camera supports, sorted ascending by collectSupportedSizes. It is null
     * before the first configure and after close. chooseVideoSize falls back to element 0.
     */
    private ArrayList<Integer> supportedSizeIds = null; //支持的分辨率
    private WHSurfaceView surfaceView = null; //SurfaceView
    /**
     * The view the preview was on before the last switchSurface. It stays hidden until stopPreview
     * makes it visible again and drops it.
     */
    private WHSurfaceView previousSurfaceView = null; //前一个SurfaceView
    /**
     * Receives frames, start timeouts and error codes. Read and written only under sinkLock
     * through getSink and setSink, since frames arrive on the camera callback thread.
     */
    private FrameWriter sink = null; //视频编码器

    //由于读写经常不在同一线程，因此需要线程锁
    private ReentrantLock handlerLock = new ReentrantLock();
    /**
     * Guards the camera settings, the surface views and previewRunning. Because it is reentrant,
     * reconfigure and startStream can call stopPreview, startPreview and notifyError while they
     * already hold it.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock sinkLock = new ReentrantLock();

    /**
     * 构造CameraVideoStream
     *
     * @param backgroundHandler handler
     */
    CameraVideoStream(Handler backgroundHandler) {
        // The handler is required because onError and the surface callbacks post their work to it.
        // close later sets it to null, and from then on those paths report -4424 instead.
        if (backgroundHandler == null) {
            throw new NullPointerException("VideoStream Background Thread Handler can't be null !");
        }

        //初始化
        this.setHandler(backgroundHandler);
    }

    /**
     * 关闭摄像头
     */
    private void releaseCamera() {
        // stopPreview runs first so the preview callback is cleared while the camera object is
        // still valid. Any exception is logged and swallowed, so close still goes on to clear the
        // handler.
        try {
            if (this.camera != null) {
                this.stopPreview();
                this.camera.release();
                this.camera = null;
                // Marks the stream as stopped, so a later startPreview clears its flag and returns
                // without touching a camera.
                this.cameraReleased = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("MSS", "close camera failed:" + e.toString());
        }
    }

    /**
     * 获取后台Handler
     *
     * @return Handler
     */
    private Handler getBackgroundHandler() {
        // Copies the reference under handlerLock, so a caller sees either the live handler or null
        // after close, and never a half-written value.
        try {
            handlerLock.lock();
            return backgroundHandler;
        } finally {
            handlerLock.unlock();
        }
    }

    //region 共享数据(sink, cameraId, cameraType, previewRunning)

    /**
     * 获取编码类
     *
     * @return FrameWriter
     */
    private FrameWriter getSink() {
        try {
            sinkLock.lock();
            return sink;
        } finally {
            sinkLock.unlock();
        }
    }

    /**
     * 获取预览状态
     *
     * @return true 正在预览
     */
    private boolean isPreviewRunning() {
        try {
            stateLock.lock();
            return previewRunning;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 通知sink相机参数配置完成
     * 即将开始传输数据
     */
    private void notifySinkCameraInfo() {
        // Reads id and type together under one lock so they describe the same configuration, then
        // calls the sink outside the lock.
        int idTemp;
        int typeTemp;

        //读取当前开启的cameraId和cameraType
        try {
            stateLock.lock();
            idTemp = this.cameraId;
            typeTemp = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        //得到编码类
        FrameWriter writerTemp = this.getSink();
        if (writerTemp == null) {
            return;
        }

        //发送给编码器
        writerTemp.scheduleStartTimeout(idTemp, typeTemp);
    }

    /**
     * 设置编码类
     *
     * @param value 编码类
     */
    private void setSink(FrameWriter value) {
        try {
            sinkLock.lock();
            this.sink = value;
        } finally {
            sinkLock.unlock();
        }
    }
    //endregion

    //region 关闭摄像头相关信息
    @Override
    public void close() {
        // Pool cleanup uses the same prefix and key helper that startStream used for the current
        // useCameraDataPool value, so the matching pool is released. makeKey goes with the
        // camera-data prefix and encodeKey with the draw prefix.
        try {
            stateLock.lock();

            //清理
            if (this.supportedSizeIds != null) {
                this.supportedSizeIds.clear();
                this.supportedSizeIds = null;
            }

            if (this.surfaceView != null) {
                // Unregistering stops later surface created or destroyed events from posting
                // messages for a stream that is closing.
                this.surfaceView.removeCallback(this);
            }
            this.surfaceView = null;

            if (useCameraDataPool) {
                //清理池
                UsbCameraMonitor.releasePool("pool_key_camera_data_" + UsbCameraMonitor.makeKey(this.cameraId, this.cameraType));
            } else {
                //使用绘图队列, 清理池
                UsbCameraMonitor.releasePool("pool_key_data_draw_" + UsbCameraMonitor.encodeKey(this.cameraId, this.cameraType));
            }
        } finally {
            stateLock.unlock();
        }

        //关闭相机
        this.releaseCamera();

        //清理Handler
        this.setHandler(null);
    }
    //endregion

    //region CameraStream接口实现相关
    @Override
    public int getCameraId() {
        try {
            stateLock.lock();
            return cameraId;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public ArrayList<Integer> getSupportedSizeIds() {
        try {
            stateLock.lock();
            // Returns a copy, or an empty list before configuration or after close, so callers
            // cannot change the internal list or iterate it while another thread clears it.
            return this.supportedSizeIds == null ? new ArrayList<Integer>() : new ArrayList<>(this.supportedSizeIds);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getRotation() {
        try {
            stateLock.lock();
            return this.rotation;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void startPreview() {
        try {
            stateLock.lock();
            // The check and the set happen under one lock, so only one caller goes on to start the
            // camera. Every failure path below resets the flag through clearPreviewRunning.
            if (this.previewRunning) {
                // 已经开始
                return;
            }

            //正在预览中
            this.previewRunning = true;

        } finally {
            stateLock.unlock();
        }

        //判断是否停止运行
        if (this.cameraReleased) {
            // Stream not started or already closed, so nothing to preview. No error is reported on
            // this path.
            this.clearPreviewRunning();
            return;
        }

        if (this.camera == null) {
            this.clearPreviewRunning();

            //通知错误: 摄像头未开启
            this.notifyError(-4425);
            return;
        }

        if (this.surfaceView == null) {
            this.clearPreviewRunning();

            //通知错误: SurfaceView不可用
            this.notifyError(-4422);
            return;
        }

        try {
            //开始预览
            LogUtil.error("MSS", "startPreview");
            this.camera.setPreviewDisplay(this.surfaceView.getHolder());
            this.camera.setPreviewCallbackWithBuffer(this);
            // Only one buffer is queued. With setPreviewCallbackWithBuffer the camera delivers a
            // frame only while a queued buffer is free, so frames keep flowing only as buffers
            // return through returnBuffer. The size is 12 bits per pixel, for example 640 × 480 ×
            // 3 / 2 = 460800 bytes, which returnBuffer checks against.
            this.camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);

            this.camera.startPreview();

            // The first frame after each preview start is flagged to the sink through encodeFrame.
            pendingFirstFrame = true;

            // The format is read back from the camera rather than assumed, because configureCamera
            // sets NV21 or YV12 only when the device lists them.
            Camera.Parameters parameters = this.camera.getParameters();
            int formatCam = parameters.getPreviewFormat();

            if (formatCam == ImageFormat.YV12) {
                this.isYV12 = true;
                LogUtil.error("MSS", "Preview Format is YV12");
            } else if (formatCam == ImageFormat.NV21) {
                this.isNV21 = true;
                LogUtil.error("MSS", "Preview Format is NV21");
            } else {
                LogUtil.error("MSS", "Preview Format is " + formatCam);
            }
        } catch (Exception e) {
            e.printStackTrace();

            try {
                stateLock.lock();
                // The preview failed after the flag was set, so it is reset here so that a later
                // startPreview can try again.
                this.previewRunning = false;
            } finally {
                stateLock.unlock();
            }

            this.notifyError(-4516);
            LogUtil.error("MSS", "start camera preview failed!");
            Logger.logInfo("camera", "start camera preview failed!");
        }
    }

    /**
     * 清除预览标记
     */
    private void clearPreviewRunning() {
        try {
            stateLock.lock();
            this.previewRunning = false;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 停止预览
     */
    @Override
    public void stopPreview() {
        try {
            stateLock.lock();
            // The flag is cleared under the lock before the camera is touched, so returnBuffer,
            // which checks it, stops re-queuing buffers from here on.
            if (!this.previewRunning) {
                // 未在预览
                return;
            }

            this.previewRunning = false;
        } finally {
            stateLock.unlock();
        }

        if (this.camera == null) {
            return;
        }

        if (this.cameraReleased) {
            return;
        }

        try {
            LogUtil.error("MSS", "stopPreview");
            this.camera.stopPreview();
            this.camera.setPreviewDisplay(null);
        } catch (Exception e) {
            e.printStackTrace();

            this.notifyError(-4516);
            LogUtil.error("MSS", "stop camera preview failed!");
            Logger.logInfo("camera", "stop camera preview failed!");
        } finally {
            // This runs even if stopPreview or setPreviewDisplay threw, so the camera stops
            // calling onPreviewFrame on this stream.
            this.camera.setPreviewCallbackWithBuffer(null);
        }

        try {
            stateLock.lock();
            // previousSurfaceView was left registered by switchSurface, so its callbacks end here.
            // The reference itself is cleared later on the UI thread.
            if (this.previousSurfaceView != null) {
                this.previousSurfaceView.removeCallback(this);
            }
        } finally {
            stateLock.unlock();
        }

        //恢复前一个SurfaceView的显示
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                SurfaceView preSurfaceView;

                try {
                    stateLock.lock();
                    preSurfaceView = previousSurfaceView;
                    previousSurfaceView = null;
                } finally {
                    stateLock.unlock();
                }

                if (preSurfaceView != null) {
                    preSurfaceView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public int getCameraType() {
        try {
            stateLock.lock();
            return cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 获取摄像头朝向
     *
     * @return 摄像头朝向
     */
    @Override
    public int getFacing() {
        try {
            stateLock.lock();
            return cameraFacing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onError(int i, Camera camera) {
        // Camera.ErrorCallback can fire on a thread this class does not control, so the error code
        // is posted to the background handler. After close the handler is null and -4424 is
        // reported at once instead.
        Handler handler = this.getBackgroundHandler();
        if (handler == null) {

            this.notifyError(-4424);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //通知错误
                notifyError(-5536);
            }
        };

        ThreadUtil.runInHandlerThread(handler, runnable);

        // The log shows the raw error value the camera passed in, while the sink receives the
        // fixed code -5536.
        LogUtil.error("MSS","Camera:" + cameraId + " Open error!! reason: " + i);
        Logger.logMessage(4, 103, "camera", "camera open error with errCode: " + i);
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Throttling example: at fps 25, frameIntervalMs is 1000 / 25 = 40, so a frame arriving 30
        // ms after the last forwarded one is recycled. A frame at 45 ms is forwarded and resets
        // the timer.
        try {
            long timeNow = System.currentTimeMillis();
            if ((timeNow - lastFrameTimeMs) >= frameIntervalMs) {
                // A forwarded buffer is not re-queued here. It is passed to the sink, and preview
                // frames resume only when returnBuffer gets that buffer back.
                if (this.isYV12) {
                    //YUV数据
                    notifyFrame(bytes, bytes.length, 2);
                } else if (this.isNV21) {
                    //YUV数据
                    notifyFrame(bytes, bytes.length, 1);

                } else {
                    //不支持的格式, 回收缓冲区
                    this.returnBuffer(bytes);
                }

                // The timestamp also advances for frames in an unknown format, even though they
                // are only recycled.
                lastFrameTimeMs = timeNow;
            } else {
                this.returnBuffer(bytes);
            }
        } catch (Exception e) {
            // On any exception the buffer goes back to the camera so the single-buffer preview
            // does not stall.
            this.returnBuffer(bytes);

            e.printStackTrace();
        }
    }

    /**
     * 设置编码类
     *
     * @param offerVideo 编码类
     */
    @Override
    public void setPreviewCallback(FrameWriter offerVideo) {
        //保存
        this.setSink(offerVideo);
    }

    //endregion

    //region 开启视频流

    /**
     * 开启摄像头
     *
     * @return 错误编号
     */
    private int openCamera(int videoSizeId, int cameraId) {
        // A second open without a release is rejected with -4429 rather than replacing the live
        // camera.
        try {
            if (this.camera != null) {
                //摄像头已经开启
                return -4429;
            }

            //判断摄像头正反
            int facing = UsbCameraMonitor.cameraFacing(cameraId);
            // The facing is looked up through UsbCameraMonitor before Camera.open, and -1 from it
            // means no camera with that id was found.
            if (facing == -1) {
                //未找到指定编号摄像头
                return -4433;
            }

            //设置朝向
            cameraFacing = facing;

            //打开摄像头
            this.camera = Camera.open(this.cameraId);

            //设置错误状态通知
            this.camera.setErrorCallback(this);

            //配置摄像头
            int ret = this.configureCamera(videoSizeId, rotation);

            // On a configure error the camera stays open in this.camera, and startStream returns
            // the code to its caller.
            if (ret != 0) {
                //配置摄像头失败
                return ret;
            }

            // cameraFacing 0 is logged as Front and any other value as Back.
            LogUtil.error("MSS", (this.cameraFacing == 0 ? "Front" : "Back") + " Camera:" + this.cameraId + " Open OK!!");

            return 0;

        } catch (Exception e) {
            // If open or setup threw, the camera is released and the field cleared, so a later
            // startStream does not get -4429.
            if (this.camera != null) {
                this.camera.release();
            }
            this.camera = null;

            e.printStackTrace();

            LogUtil.error("MSS","Camera:" + this.cameraId + " Open error!! reason: " + e.toString());
            Logger.logMessage(4, 103, "camera", "camera open error!!");

            return -4516;
        }
    }

    /**
     * 设置摄像头参数
     *
     * @return 错误编号
     */
    private int configureCamera(int videoSizeId, int rotation) {
        //判断摄像头是否开启
        if (this.camera == null) {
            // Returns -4425 when there is no camera to configure, the same code startPreview
            // reports for that case.
            return -4425;
        }

        int rotationDegree = 0;

        // Maps a Surface.ROTATION_* constant to degrees. Any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegree = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegree = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegree = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegree = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        LogUtil.error("MSS","camera orientation is :" + info.orientation);
        this.sensorOrientation = info.orientation;
        // Display orientation follows the sensor mounting and the screen rotation. Front example:
        // orientation 270 with ROTATION_90 gives (270 + 90) % 360 = 0, and (360 − 0) % 360 = 0.
        // Back example: orientation 90 with ROTATION_90 gives (90 − 90 + 360) % 360 = 0. The front
        // camera result is negated because its preview is mirrored.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotationDegree) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - rotationDegree + 360) % 360;
        }
        this.camera.setDisplayOrientation(result);

        //设置预览分辨率
        Camera.Parameters parameters = this.camera.getParameters();

        // The supported list is collected first because chooseVideoSize falls back to its smallest
        // id when the requested size is missing.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        //过滤后 保存到成员变量
        this.collectSupportedSizes(sizes);

        //选择合适的视频大小
        this.chooseVideoSize(sizes, videoSizeId);

        // chooseVideoSize leaves videoSizeId at -1 when no size could be picked. This check turns
        // that case into error -4423 before any parameters are applied.
        if (previewWidth == 0 || previewHeight == 0 || this.videoSizeId == -1) {
            //解析分辨率失败
            return -4423;
        }

        LogUtil.error("MSS","width: " + previewWidth + " height: " + previewHeight);
        //设置设置预览帧宽高
        parameters.setPreviewSize(previewWidth, previewHeight);

        //设置自动对焦
        List<String> strings = parameters.getSupportedFocusModes();

        // Continuous video focus is preferred. Otherwise the first mode the device lists is used,
        // and nothing is set if the list is empty.
        if (strings.size() > 0) {
            if (strings.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
            } else {
                String focusMode = strings.get(0);
                parameters.setFocusMode(focusMode);
            }
        }

        //设置预览格式(优先NV21, 其次YV12)
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        // If neither NV21 nor YV12 is supported, the default format is kept, and onPreviewFrame
        // will only recycle its frames.
        if (formats.contains(ImageFormat.NV21)) {
            parameters.setPreviewFormat(ImageFormat.NV21);
        } else if (formats.contains(ImageFormat.YV12)) {
            parameters.setPreviewFormat(ImageFormat.YV12);
        }
        this.camera.setParameters(parameters);

        // Re-arms the first-frame flag, so the first frame after a reconfigure is flagged to the
        // sink again.
        pendingFirstFrame = true;
        return 0;
    }

    /**
     * 获取分辨率Id
     *
     * @return 分辨率Id VideoSize.Size_
     */
    @Override
    public int getVideoSizeId() {
        try {
            stateLock.lock();
            return this.videoSizeId;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 判断是否匹配
     *
     * @param cameraId 摄像头编号
     * @param cameraType 摄像头类型
     * @return true匹配
     */
    @Override
    public boolean matchesConfig(int cameraId, int cameraType) {
        try {
            stateLock.lock();
            // Both id and type must match. The same id with a different type counts as a different
            // stream.
            return this.cameraId == cameraId && this.cameraType == cameraType;

        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int startStream(int videoSizeId, int fps, int rotation
            , WHSurfaceView surfaceView, int cameraId, int cameraType
            , USBMonitor.UsbControlBlock ctrlBlock, boolean useCameraDataPool) {

        //判断是否有Camera权限
        if (!UsbCameraMonitor.hasCameraPermission()) {
            //没有Camera权限
            LogUtil.error("MSS", "no camera permission");

            //通知错误
            this.notifyError(-4431);
            // Every early failure both notifies the sink and returns the same code, so callers get
            // it both ways.
            return -4431;
        }

        //判断摄像头Id和SurfaceView是否合法
        if (cameraId < 0 || surfaceView == null) {
            LogUtil.error("MSS", "camera params illegal");

            //通知错误
            this.notifyError(-4426);
            return -4426;
        }

        try {
            stateLock.lock();
            // The fps is clamped to 10–30 before the interval is derived. For example 5 becomes
            // 10, giving 100 ms; 60 becomes 30, giving 1000 / 30 = 33 ms after integer division.
            if (fps < 10) {
                this.fps = 10;
            } else if (fps > 30) {
                this.fps = 30;
            } else {
                this.fps = fps;
            }
            this.frameIntervalMs = 1000 / this.fps;

            //保存参数
            this.rotation = rotation;
            this.videoSizeId = videoSizeId;
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            // The pool flag is saved before openCamera, because close relies on it to pick the
            // matching pool key.
            this.useCameraDataPool = useCameraDataPool;

            //重置开始采集时间
            this.lastFrameTimeMs = System.currentTimeMillis();

            // The camera is opened with stateLock held, so getters on other threads wait until all
            // settings and the camera are consistent. The call receives the values just saved.
            int state = this.openCamera(this.videoSizeId, this.cameraId);
            if (state != 0) {
                this.notifyError(state);
                return state;
            }

            // This is set only after a successful open, so a failed start leaves startPreview with
            // nothing to do.
            this.cameraReleased = false;

            //保存SurfaceView
            this.surfaceView = surfaceView;

            //添加监听
            this.surfaceView.addCallback(this);

            // The pool is keyed by camera id and type and sized by the chosen videoSizeId, which
            // configureCamera may have replaced with a fallback.
            if (useCameraDataPool) {
                //准备Camera专用对象池
                UsbCameraMonitor.preparePool("pool_key_camera_data_" + UsbCameraMonitor.makeKey(this.cameraId, this.cameraType), this.videoSizeId);
            } else {
                //使用绘图队列, 准备池
                UsbCameraMonitor.preparePool("pool_key_data_draw_" + UsbCameraMonitor.encodeKey(this.cameraId, this.cameraType), this.videoSizeId);
            }


        } catch (Exception e) {
            e.printStackTrace();

            //通知错误
            this.notifyError(-4516);
            return -4516;
        } finally {
            stateLock.unlock();
        }

        // Visibility changes run on the UI thread after stateLock is released. startStream does
        // not call startPreview itself.
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {

                SurfaceView preSurfaceView;
                WHSurfaceView newSurfaceView;

                try {

                    stateLock.lock();

                    //设置前一个SurfaceView透明(避免闪屏)
                    preSurfaceView = previousSurfaceView;

                    //新的SurfaceView
                    newSurfaceView = CameraVideoStream.this.surfaceView;
                } finally {
                    stateLock.unlock();
                }

                //设置旧的SurfaceView透明
                if (preSurfaceView != null) {
                    preSurfaceView.setVisibility(View.INVISIBLE);
                }

                // The hide and show toggle is posted to the view's own queue, and only while the
                // preview is not running yet.
                if (newSurfaceView != null && !isPreviewRunning()) {
                    //新的SurfaceView添加并置顶
                    newSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            newSurfaceView.setVisibility(View.INVISIBLE);
                            newSurfaceView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }
        });

        //通知编码类相机参数
        this.notifySinkCameraInfo();

        return 0;

    }

    /**
     * 选择合适的视频分辨率
     *
     * @param sizes     Camera支持的分辨率列表
     * @param videoSize 选择最合适的分辨率
     */
    private void chooseVideoSize(List<Camera.Size> sizes, int videoSize) {
        // When videoSize is -1 the looked-up value is never read. Only the branch below uses it.
        VideoSize whSize = VideoSize.getWHVideoSize(videoSize);
        if (videoSize != -1) {

            //判断Camera是否支持
            int sourceWidth = whSize.width;
            int sourceHeight = whSize.height;

            // Reset first, so if there is neither an exact match nor a fallback, configureCamera
            // sees -1 and fails with -4423.
            this.videoSizeId = -1;
            for (Camera.Size cameraSize : sizes) {
                if (cameraSize.width == sourceWidth && cameraSize.height == sourceHeight) {
                    this.previewWidth = cameraSize.width;
                    this.previewHeight = cameraSize.height;
                    this.videoSizeId = videoSize;
                    return;
                }
            }

            /**
             * 希望的分辨率不存在
             */
            if (this.supportedSizeIds == null || this.supportedSizeIds.size() == 0) {
                //分辨率收集失败
                LogUtil.error("MSS","resolutions got failed !!");
                return;
            }

            //读取第一个支持的分辨率
            whSize = VideoSize.getWHVideoSize(this.supportedSizeIds.get(0));
            this.previewWidth = whSize.width;
            this.previewHeight = whSize.height;
            this.videoSizeId = VideoSize.getVideoSize(this.previewWidth, this.previewHeight);

            return;
        }

        /**
         * 无所谓支不支持,直接获取支持的最小分辨率
         */
        if (this.supportedSizeIds == null || this.supportedSizeIds.size() == 0) {
            //分辨率收集失败
            LogUtil.error("MSS","resolutions got failed !!");
            return;
        }

        // A size of -1 means no preference, and the lowest supported id is used.
        whSize = VideoSize.getWHVideoSize(this.supportedSizeIds.get(0));
        this.previewWidth = whSize.width;
        this.previewHeight = whSize.height;
        this.videoSizeId = VideoSize.getVideoSize(this.previewWidth, this.previewHeight);
    }

    /**
     * 收集支持的分辨率
     *
     * @param sizes Camera的分辨率
     */
    private void collectSupportedSizes(List<Camera.Size> sizes) {
        //收集支持的分辨率
        if (this.supportedSizeIds == null) {
            this.supportedSizeIds = new ArrayList<>();
        } else {
            supportedSizeIds.clear();
        }

        for (Camera.Size s : sizes) {
            // Each camera size is compared against ids 7 down to 0 of VideoSize, and the size
            // field of every id with the same width and height is added.
            for (int i = 7; i > -1; i--) {
                VideoSize whSize = VideoSize.getWHVideoSize(i);
                if (whSize.width == s.width && whSize.height == s.height) {
                    this.supportedSizeIds.add(whSize.size);
                }
            }
        }

        //按分辨率Id升序排序
        for (int i = this.supportedSizeIds.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (this.supportedSizeIds.get(j + 1) < this.supportedSizeIds.get(j)) {
                    Integer temp = this.supportedSizeIds.get(j);

                    this.supportedSizeIds.set(j, this.supportedSizeIds.get(j + 1));
                    this.supportedSizeIds.set(j + 1, temp);
                }
            }
        }
    }


    /**
     * 重新配置摄像头
     *
     * @param videoSizeId 分辨率
     * @param fps         帧率
     * @param rotation    旋转角度
     * @return 错误编号
     */
    @Override
    public int reconfigure(int videoSizeId, int fps, int rotation) {
        //判断摄像头是否存在
        if (this.camera == null) {
            // This check reads camera without the lock. reconfigure works only on an open camera.
            return -4425;
        }

        try {
            stateLock.lock();
            // -1 for any argument means keep the current value. If nothing differs after that, the
            // call returns 0 without touching the camera.
            if (fps == -1) {
                fps = this.fps;
            }

            if (videoSizeId == -1) {
                videoSizeId = this.videoSizeId;
            }

            if (rotation == -1) {
                rotation = this.rotation;
            }

            if (this.videoSizeId == videoSizeId && this.fps == fps && this.rotation == rotation) {
                return 0;
            }

            LogUtil.error("MSS","videoSize: " + videoSizeId + " fps: " + fps);

            // Changing fps only changes the throttle interval and does not restart the preview.
            // Values below 10 are raised to 10, for example 5 gives 100 ms.
            if (this.fps != fps) {
                if (fps < 10) {
                    this.fps = 10;
                } else {
                    this.fps = fps;
                }
                this.frameIntervalMs = 1000 / this.fps;
            }

            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    break;

                // Any value other than a Surface.ROTATION_* constant is treated as ROTATION_0.
                default:
                    rotation = Surface.ROTATION_0;
                    break;
            }

            // Only a size or rotation change needs the preview restarted, because those are camera
            // parameters.
            if (this.videoSizeId == videoSizeId && this.rotation == rotation) {
                return 0;
            }

            //停止预览
            this.stopPreview();

            //保存旋转角度
            this.rotation = rotation;

            // The sequence is stop, configure, start. stopPreview clears the preview callback
            // first, and startPreview queues a buffer of the new size, so returnBuffer drops
            // old-size buffers by their length. On a configure error the preview stays stopped.
            int state = this.configureCamera(videoSizeId, rotation);
            if (state == 0) {
                //继续预览
                this.startPreview();
            } else {
                return state;
            }


            return 0;

        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 切换SurfaceView
     *
     * @param value SurfaceView
     * @return 错误编号
     */
    @Override
    public int switchSurface(WHSurfaceView value) {

        //判断摄像头是否存在
        if (this.camera == null) {
            // switchSurface works only on an open camera. value must be non-null, because
            // addCallback is called on it directly.
            return -4425;
        }

        try {
            stateLock.lock();

            //记录前一个视图
            if (null != this.previousSurfaceView && this.previousSurfaceView != value) {
                this.previousSurfaceView.removeCallback(this);
            }
            this.previousSurfaceView = this.surfaceView;
            this.surfaceView = value;
            this.surfaceView.addCallback(this);
        } finally {
            stateLock.unlock();
        }

        //做线程隔离
        ThreadUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {

                SurfaceView preSurfaceView;
                WHSurfaceView newSurfaceView;

                try {

                    stateLock.lock();

                    //设置前一个SurfaceView透明(避免闪屏)
                    preSurfaceView = previousSurfaceView;

                    //新的SurfaceView
                    newSurfaceView = surfaceView;
                } finally {
                    stateLock.unlock();
                }

                //设置旧的SurfaceView透明
                if (preSurfaceView != null) {
                    preSurfaceView.setVisibility(View.INVISIBLE);
                }

                if (newSurfaceView != null && !isPreviewRunning()) {
                    //新的SurfaceView添加并置顶
                    newSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            newSurfaceView.setVisibility(View.INVISIBLE);
                            newSurfaceView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        return 0;
    }
    //endregion

    //region 画面处理

    @Override
    public void onSurfaceCreated(int id, final SurfaceHolder holder) {
        //画面消息发送到后台Handler处理

        int idTemp;
        // Id and type are read under the lock so the message names one consistent configuration.
        int typeTemp;
        try {
            stateLock.lock();
            idTemp = this.cameraId;
            typeTemp = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        Handler handler = this.getBackgroundHandler();
        if (handler == null) {

            this.notifyError(-4424);
            return;
        }

        Bundle b = new Bundle();

        Message msg = handler.obtainMessage();
        // Message 107 carries camera_id and camera_type in its Bundle. The background handler
        // decides what to do with it.
        msg.what = 107;
        b.putInt("camera_id", idTemp);
        b.putInt("camera_type", typeTemp);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void onSurfaceChanged(int id, SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Surface size changes are ignored. Only create and destroy events are forwarded.
     */
    @Override
    public void onSurfaceDestroyed(int id, SurfaceHolder holder) {
        //画面消息发送到后台Handler处理

        int idTemp;
        int typeTemp;
        try {
            stateLock.lock();
            idTemp = this.cameraId;
            typeTemp = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        Handler handler = this.getBackgroundHandler();
        if (handler == null) {

            this.notifyError(-4424);
            return;
        }

        Bundle b = new Bundle();
        Message msg = handler.obtainMessage();
        // Message 108 is the destroy counterpart of 107, with the same Bundle keys.
        msg.what = 108;
        b.putInt("camera_id", idTemp);
        b.putInt("camera_type", typeTemp);
        msg.setData(b);
        handler.sendMessage(msg);
    }
    //endregion

    //region 视频流处理

    /**
     * 发送视频数据
     * 如果编码类没有准备好,回收视频数据
     *
     * @param bytes  数据
     * @param length 数据长度
     * @param type   数据格式(1 NV21, 2 YV12)
     */
    private void notifyFrame(byte[] bytes, int length, int type) {

        // Settings are read together under stateLock. The preview size, sensor orientation and
        // first-frame flag are read without it on this callback thread.
        int idTemp;
        int typeTemp;
        int facingTemp;
        int fpsTemp;
        try {
            stateLock.lock();
            idTemp = this.cameraId;
            typeTemp = this.cameraType;
            facingTemp = this.cameraFacing;
            fpsTemp = this.fps;
        } finally {
            stateLock.unlock();
        }

        FrameWriter tempSink = this.getSink();
        // With no sink, the buffer is returned at once so the camera keeps delivering frames.
        if (tempSink == null) {
            //缓冲区数据回收
            this.returnBuffer(bytes);
            return;
        }

        // The buffer is passed as is, with no copy. type is 1 for NV21 and 2 for YV12, as chosen
        // in onPreviewFrame.
        tempSink.encodeFrame(idTemp, typeTemp, facingTemp, sensorOrientation, type, bytes, null, null, null, length, previewWidth, previewHeight, fpsTemp, pendingFirstFrame, useCameraDataPool);

        // The flag is cleared only after the first frame has actually reached a sink. Frames
        // dropped for lack of a sink do not use it up.
        if (pendingFirstFrame) {
            pendingFirstFrame = false;
        }

    }

    /**
     * 回收缓冲区给Camera
     *
     * @param nv21 数据
     */
    void returnBuffer(byte[] nv21) {
        // Any buffer that fails a check is simply dropped. That happens when there is no camera, a
        // null buffer, a stopped preview, or a length that does not match the current preview
        // size.
        if (this.camera == null) {
            return;
        }
        if (nv21 == null) {
            return;
        }

        if (!isPreviewRunning()) {
            return;
        }

        //回收这块内存, 判断大小是否合适
        if (nv21.length != previewWidth * previewHeight * 3 / 2) {
            return;
        }

        this.camera.addCallbackBuffer(nv21);

        return;
    }

    @Override
    public int getFps() {
        try {
            stateLock.lock();
            return fps;
        } finally {
            stateLock.unlock();
        }
    }
    //endregion

    //region 其他

    /**
     * 通知错误状态
     *
     * @param errorCode 错误编号
     */
    private void notifyError(int errorCode) {

        // Takes stateLock itself. Because the lock is reentrant, startStream can call this while
        // already holding it.
        int idTemp;
        int typeTemp;
        try {
            stateLock.lock();
            idTemp = this.cameraId;
            typeTemp = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        FrameWriter sinkTemp = this.getSink();
        if (sinkTemp == null) {
            return;
        }

        // Error codes are forwarded with the camera id and type through onCameraResult; with no sink
        // they are silently dropped.
        sinkTemp.onCameraResult(errorCode, idTemp, typeTemp);
    }

    /**
     * 设置Handler
     *
     * @param handler Handler
     */
    private void setHandler(Handler handler) {
        // Passing null, as close does, makes onError and the surface callbacks report -4424
        // instead of posting.
        try {
            handlerLock.lock();
            this.backgroundHandler = handler;
        } finally {
            handlerLock.unlock();
        }
    }
    //endregion

}
