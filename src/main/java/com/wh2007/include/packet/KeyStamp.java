/*
 * Pairs a timestamp with a kind byte; matches requires both to equal the arguments.
 */
package com.wh2007.include.packet;

public class KeyStamp {
	public long timestamp;
	public byte kind;

	public KeyStamp(long timestamp, byte kind) {
		this.timestamp = timestamp;
		this.kind = kind;
	}

	public boolean matches(long timestamp, byte kind) {
		return this.timestamp == timestamp && this.kind == kind;
	}
}
