/*
 * Plain mutable holder for one frame's header fields, with no logic.
 */
package com.wh2007.include.packet;

public class FrameHeader {
	public byte type;
	public boolean keyFrame;
	public short channel;
	public int length;
	public int offset;
	public short layer;
	public int sequence;
}
