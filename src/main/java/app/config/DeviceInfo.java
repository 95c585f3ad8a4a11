/*
 * Holds a device's index, type code and name as a serializable value; the constructor takes all
 * three, and the setters can change each one later.
 */
package app.config;

import java.io.Serializable;

public class DeviceInfo implements Serializable
{
	private int mIndex;
	private int mDevType;
	private String mDevName;
	
	public DeviceInfo(int index, int devType,String devName)
	{
		this.mIndex = 0;
		this.mDevType = 0;
		this.mDevName = "";
		// These replace the zero and empty values just set, so a null devName is stored as null.
		this.mIndex = index;
		this.mDevType = devType;
		this.mDevName = devName;
	}
	
	public String getDevName() {
		return this.mDevName;
	}
	public int getDevType() {
		return this.mDevType;
	}
	public int getIndex() {
		return this.mIndex;
	}
	public void setDevName(String mDevName) {
		this.mDevName = mDevName;
	}
	public void setDevType(int mDevType) {
		this.mDevType = mDevType;
	}
	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}
}
