/*
 * Output calls keyed by camera index and id: send a sequenced command, a byte buffer with stream
 * and offset fields, or one int value.
 */
package com.wh2007.hardware.device;

public interface StreamWriter {

	public void sendCommand(int cameraIndex, int indexId, int sequence);

	public void sendBuffer(int cameraIndex, int indexId, byte[] buffer, int streamId, int offsetX, int offsetY, boolean keyframe, int streamId2);

	public void writeValue(int cameraIndex, int indexId, int value);

}
