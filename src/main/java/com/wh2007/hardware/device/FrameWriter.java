/*
 * Frame-path callbacks: schedule a start timeout, report a camera result, and take each frame as
 * raw bytes plus separate Y, U and V buffers with lengths and flags.
 */
package com.wh2007.hardware.device;

import java.nio.ByteBuffer;

public interface FrameWriter {

	public void scheduleStartTimeout(int cameraId, int cameraType);
	
	public void onCameraResult(int result, int cameraId, int cameraType);

	public void encodeFrame(int indexCamera, int busId, int busOffset, int structType, int basticCount, byte[] rawData, ByteBuffer pY, ByteBuffer pU, ByteBuffer pV, int len, 
			int yLen, int uLen, int vLen, boolean keyFrame, boolean lightingFrame);
	
}
