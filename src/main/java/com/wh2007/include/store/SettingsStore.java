/*
 * Key-based settings contract: ints and Packets by key, plus timestamp, readiness and dirty
 * checks.
 */
package com.wh2007.include.store;

import com.wh2007.include.packet.Packet;

public interface SettingsStore extends Persistable {
	
	public long getTimestamp();
	
	public boolean isReady();
	
	public Packet getPacket(String keyString);
	
	public void setString(String key);
	
	public void setInt(String key, int value);
	
	public int getInt(String key);
	
	public boolean isDirty();

}
