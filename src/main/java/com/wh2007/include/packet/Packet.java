/*
 * Bundles a size, a FrameHeader and a payload array; header and payload start null.
 */
package com.wh2007.include.packet;

public class Packet {
	public int size;
	public FrameHeader header = null;
	public byte[] payload = null;
}
