package com.wh2007.hardware.device;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.widget.WHSurfaceView;

import java.util.ArrayList;

/**
 * One capturing camera (Camera1, Camera2 or USB) as CameraManager2 drives it. Frames and results
 * go to the FrameWriter given by setPreviewCallback.
 */
public interface CameraStream {

    void setPreviewCallback(FrameWriter writer);

    /**
     * Opens the camera and starts capture; the preview follows the view's surface.
     */
    int startStream(int sizeId, int fps, int pageRotation, WHSurfaceView view, int cameraId, int cameraType,
                    USBMonitor.UsbControlBlock ctrlBlock, boolean copyData);

    void close();

    boolean matchesConfig(int cameraId, int cameraType);

    int getCameraId();

    int getCameraType();

    int getFacing();

    int getFps();

    int getVideoSizeId();

    /**
     * The page rotation the stream was started with.
     */
    int getRotation();

    ArrayList<Integer> getSupportedSizeIds();

    int switchSurface(WHSurfaceView view);

    int reconfigure(int sizeId, int fps, int pageRotation);

    void startPreview();

    void stopPreview();
}
