package com.wh2007.hardware.device;

/**
 * The engine side of the camera service (given to DeviceController.findIndexByKey): the I420
 * frames of the open cameras and the status messages (47004 start/stop result, 47006 USB camera
 * attached, 47007 detached).
 */
public interface CameraTransport {

    /**
     * The buffer passes to the receiver, which returns it with
     * ByteCache.putBytes("pool_key_camera_data_" + cameraId + cameraType, data).
     */
    void onCameraData(int cameraId, int cameraType, byte[] data, int length, int width, int height, boolean keyFrame, int fps);

    void sendMessage(int msgId, byte[] body, int length);
}
