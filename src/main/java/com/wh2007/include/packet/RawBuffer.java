/*
 * Wraps a single byte array reference, which is null until assigned.
 */
package com.wh2007.include.packet;

public class RawBuffer {
	public byte[] data = null;
}
