/*
 * Carries a system command record of type, subtype, level, code, parameter values, a message and a
 * timestamp. It is serialized with a presence mask: count 8, mask, patched length, then each
 * flagged field in bit order. unSerialize reads the same layout and skips any bytes beyond the
 * eight known fields.
 */
package com.wh2007.include.config;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.serial.SerialObject;

public class SysCmdInfo extends SerialObject
{
	//bit 0
	private int type;
	//bit 1
	private int subType;
	//bit 2
	private int level;
	//bit 3
	private int code;
	//bit 4
	private int param;
	//bit 5
	private int extra;
	//bit 6
	private String message;
	//bit 7
	private long timestamp;


	public SysCmdInfo() {
		reset();
	}

	public String getMessage() {
		return message;
	}

	public int getLevel() {
		return level;
	}

	public void reset() {
		existMask = 0;

		type = 0;
		subType = 0;
		level = 0;
		code = 0;
		param = 0;
		extra = 0;
		message = "";
		// The timestamp defaults to the wall-clock time in milliseconds at reset rather than 0,
		// but it is sent only when bit 7 is in the mask.
		timestamp = System.currentTimeMillis();
	}

	@Override
	public void serialize(ByteWriter buffer) {
		buffer.writeByte((byte) 8);
		buffer.writeLong(existMask);
		int index = buffer.getPosition();
		buffer.writeInt(0);

		if ((existMask & 1) > 0) {
			buffer.writeInt(type);
		}
		if ((existMask & 2) > 0) {
			buffer.writeInt(subType);
		}
		if ((existMask & 4) > 0) {
			buffer.writeInt(level);
		}
		if ((existMask & 8) > 0) {
			buffer.writeInt(code);
		}
		if ((existMask & 16) > 0) {
			buffer.writeInt(param);
		}
		if ((existMask & 32) > 0) {
			buffer.writeInt(extra);
		}
		if ((existMask & 64) > 0) {
			buffer.writeString(message, false);
		}
		if ((existMask & 128) > 0) {
			// timestamp is the only long here, taking eight bytes in the body.
			buffer.writeLong(timestamp);
		}
		int nCnt = buffer.getPosition();
		ByteWriter.writeIntAt(buffer.getBuffer(), index, nCnt - index);
	}


	@Override
	public void unSerialize(ByteWriter buffer) {
		// Declared as byte, so a count above 127 is negative and no fields are read.
		byte fieldCount = buffer.readByte();
		long exist = buffer.readLong();

		int old_index = buffer.getPosition();
		int _len = buffer.readInt();

		// 0xff keeps bits 0 to 7, one per field. The mask replaces the old one, and fields whose
		// bit is clear keep their current values.
		existMask = exist & 0xff;
		if(fieldCount > 8)
			fieldCount = 8;
		for (int i = 0; i < fieldCount; i++) {
			switch (i) {
				case 0: {
					if ((existMask & 1) > 0) {
						type = buffer.readInt();
					}
					break;
				}
				case 1: {
					if ((existMask & 2) > 0) {
						subType = buffer.readInt();
					}
					break;
				}
				case 2: {
					if ((existMask & 4) > 0) {
						level = buffer.readInt();
					}
					break;
				}
				case 3: {
					if ((existMask & 8) > 0) {
						code = buffer.readInt();
					}
					break;
				}
				case 4: {
					if ((existMask & 16) > 0) {
						param = buffer.readInt();
					}
					break;
				}
				case 5: {
					if ((existMask & 32) > 0) {
						extra = buffer.readInt();
					}
					break;
				}
				case 6: {
					if ((existMask & 64) > 0) {
						message =buffer.readString(false);
					}
					break;
				}
				case 7: {
					if ((existMask & 128) > 0) {
						timestamp = buffer.readLong();
					}
					break;
				}
			}
		}
		int new_index = buffer.getPosition();
		_len = _len - (new_index - old_index);
		// An overrun of the declared length is caught and ignored, and decoding continues.
		if (_len < 0) {
			try {
				throw new Exception("CSysCmdInfo unSerialize Error");
			} catch (Exception ignored) {
			}
		}
		// Skips unread bytes so the next record begins right after this one.
		buffer.setPosition(buffer.getPosition() + _len);
	}
}
