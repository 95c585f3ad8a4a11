/*
 * Declares how a device is driven: open a camera from a CameraConfig, find an index by transport,
 * expose its ChannelTable and records, start and stop.
 */
package com.wh2007.hardware.device;

import com.wh2007.hardware.camera.CameraConfig;
import java.util.ArrayList;

public interface DeviceController {

	public int openCamera(CameraConfig cameraConfiguration);

	public int findIndexByKey(CameraTransport transportConfiguration);

	public ChannelTable getTable();

	public void start();

	public void stop();

	public ArrayList<CameraConfig> getRecords();

}
