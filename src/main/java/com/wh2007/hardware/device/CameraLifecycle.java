package com.wh2007.hardware.device;

/**
 * Marks the camera session that opens, runs and closes the cameras (CameraManager2).
 */
public interface CameraLifecycle {
}
