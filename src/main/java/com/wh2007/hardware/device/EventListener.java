/*
 * Callback contract for added, removed, updated and error notices, each carrying a short kind code
 * and the CameraConfig involved.
 */
package com.wh2007.hardware.device;

import com.wh2007.hardware.camera.CameraConfig;

public interface EventListener {
	
	public void notifyAdded(short kind, CameraConfig body);
	
	public void notifyRemoved(short kind, CameraConfig body);
	
	public void notifyUpdated(short kind, CameraConfig body);
	
	public void notifyError(short kind, CameraConfig body);
	
}
