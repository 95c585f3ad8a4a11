/*
 * Holds the settings for one camera: identity, facing, resolution, frame rate, angles, mirroring,
 * preview surface and any attached USB device. Outside code fills a config through the nested
 * builder, whose build() checks every ranged value and throws IllegalArgumentException on the
 * first bad one. Package code instead uses create() or getConfig() to make bare records that skip
 * validation, such as the entries the camera monitor lists and sends in notifications. copyFrom
 * duplicates a config field by field so a pending USB open can later receive its device and
 * control block.
 */
package com.wh2007.hardware.camera;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.VideoSize;

import java.util.ArrayList;

/**
 * 相机配置
 */
public final class CameraConfig {

    /**
     * Stays -1 until a builder or create() sets an id.
     */
    private int cameraId = -1;
    private int cameraType = 0;

    private int facing = 0;
    /**
     * -1 is the lowest value checkResolution accepts.
     */
    private int resolution = -1;
    /**
     * The default of 11 lies inside the 10 to 60 range checkFps enforces.
     */
    private int fps = 11;
    private int dataAngle = 0;
    private int pageRotation = 0;
    private boolean mirror = false;
    private boolean autoStart = true;
    private boolean previewEnabled = true;

    private WHSurfaceView surfaceView = null;
    private ArrayList<VideoSize> videoSizes = null;

    private UsbDevice usbDevice;
    private USBMonitor.UsbControlBlock controlBlock;

    /**
     * Package-private, so outside code gets instances only through CameraConfigBuilder.
     */
    CameraConfig() {}

    public int getFacing() {
        return facing;
    }

    public WHSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * 页面旋转
     * @return 旋转值
     */
    public int getPageRotation() {
        return pageRotation;
    }

    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isMirror() {
        return mirror;
    }

    boolean isAutoStart() {
        return autoStart;
    }

    public int getDataAngle() {
        return dataAngle;
    }

    public int getFps() {
        return fps;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getCameraType() {
        return cameraType;
    }

    public int getResolution() {
        return resolution;
    }

    USBMonitor.UsbControlBlock getUsbControlBlock() {
        return controlBlock;
    }

    /**
     * Accepts only right angles: 0, 90, 180 or 270 pass, while 45 throws.
     */
    public static void checkDataAngle(int value) {
        if (0 != value && 90 != value && 180 != value && 270 != value) {
            throw new IllegalArgumentException("Unknown camera data angle: " + value);
        }
    }

    /**
     * Inclusive range: 10 and 60 pass, while 9 and 61 throw.
     */
    public static void checkFps(int value) {
        if (10 > value || value > 60) {
            throw new IllegalArgumentException("Unknown camera fps: " + value);
        }
    }

    /**
     * Accepts only the four values 0 to 3.
     */
    public static void checkPageRotation(int value) {
        if (0 != value && 1 != value && 2 != value && 3 != value ) {
            throw new IllegalArgumentException("Unknown camera page rotation: " + value);
        }
    }

    /**
     * Accepts 0, 1 and 2, the local, USB and network cases handled in UsbCameraMonitor.openCamera.
     */
    public static void checkCameraType(int value) {
        if (0 != value && 1 != value && 2 != value) {
            throw new IllegalArgumentException("Unknown camera type: " + value);
        }
    }

    /**
     * Inclusive range from -1 to 7, so the default of -1 passes.
     */
    public static void checkResolution(int value) {
        if (-1 > value || value > 7) {
            throw new IllegalArgumentException("Unknown camera resolution: " + value);
        }
    }

    void setFacing(int value) {
        this.facing = value;
    }

    void setUsbDevice(UsbDevice value) {
        this.usbDevice = value;
    }

    void setUsbControlBlock(USBMonitor.UsbControlBlock controlBlock) {
        this.controlBlock = controlBlock;
    }

    /**
     * This is a shallow copy: the surface view, the video sizes list, the USB device and the control
     * block are shared with the source config.
     */
    CameraConfig copyFrom(CameraConfig value) {
        this.cameraId = value.cameraId;
        this.cameraType = value.cameraType;
        this.facing = value.facing;
        this.resolution = value.resolution;
        this.fps = value.fps;
        this.dataAngle = value.dataAngle;
        this.pageRotation = value.pageRotation;
        this.mirror = value.mirror;
        this.autoStart = value.autoStart;
        this.previewEnabled = value.previewEnabled;
        this.surfaceView = value.surfaceView;
        this.videoSizes = value.videoSizes;
        this.usbDevice = value.usbDevice;
        this.controlBlock = value.controlBlock;
        return this;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a config with both a bad type
     * and a bad fps reports only the type. A surface view is required only while
     * CameraController.isInitialized() returns false.
     */
    public void validate() {
        checkCameraType(cameraType);
        checkResolution(resolution);

        checkFps(fps);

        checkDataAngle(dataAngle);
        checkPageRotation(pageRotation);

        if (!CameraController.isInitialized()) {
            checkSurfaceView(surfaceView);
        }
    }

    public static void checkSurfaceView(WHSurfaceView value) {
        if (value == null) {
            throw new IllegalArgumentException("The preSurfaceView of camera can't be null!");
        }
    }

    /**
     * Sets the id and type through a builder and the facing directly, and never calls validate, so
     * every other field keeps its default. Monitors and controllers use these bare records as
     * identities in lists and notifications.
     */
    static CameraConfig create(int cameraId, int cameraType, int facing) {
        CameraConfigBuilder builder = new CameraConfigBuilder();
        builder.setCameraId(cameraId);
        builder.setCameraType(cameraType);
        CameraConfig config = builder.getConfig();
        config.setFacing(facing);
        return config;
    }



    /**
     * 相机配置构造器
     */
    public static final class CameraConfigBuilder {

        /**
         * Each builder owns exactly one config, created here and mutated by every setter.
         */
        public CameraConfigBuilder() {
            config = new CameraConfig();
        }

        /**
         * Package-private so create() and getConfig() callers can reach the same instance the
         * setters change.
         */
        CameraConfig config;

        public CameraConfigBuilder setCameraId(int value) {
            this.config.cameraId = value;
            return this;
        }

        public CameraConfigBuilder setCameraType(int value) {
            this.config.cameraType = value;
            return this;
        }

        public CameraConfigBuilder setDataAngle(int value) {
            this.config.dataAngle = value;
            return this;
        }

        /**
         * Package-private, unlike the other setters, so only package code chooses a facing.
         */
        CameraConfigBuilder setFacing(int value) {
            this.config.facing = value;
            return this;
        }

        public CameraConfigBuilder setFps(int value) {
            this.config.fps = value;
            return this;
        }

        public CameraConfigBuilder setPageRotation(int value) {
            this.config.pageRotation = value;
            return this;
        }

        public CameraConfigBuilder setResolution(int value) {
            this.config.resolution = value;
            return this;
        }

        public CameraConfigBuilder setMirror(boolean value) {
            this.config.mirror = value;
            return this;
        }

        /**
         * Returns the config without validation, unlike build().
         */
        CameraConfig getConfig() {
            return this.config;
        }

        public CameraConfigBuilder setSurfaceView(WHSurfaceView value) {
            this.config.surfaceView = value;
            return this;
        }

        /**
         * Validates, then returns the same instance the builder keeps mutating, so a later setter
         * call still changes a config that was already built.
         */
        public CameraConfig build() {
            this.config.validate();
            return this.config;
        }
    }
}
