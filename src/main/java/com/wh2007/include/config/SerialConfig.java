/*
 * Holds serial-port settings (stop bits, parity, data bits, baud rate, read and write timeouts)
 * with a presence mask from BaseStruct. Records use the layout field count, mask, self-inclusive
 * length, then the masked fields. The class has no setters, so values change only through reset or
 * deserialize, and serializing after reset writes only the header with a length of 4.
 */
package com.wh2007.include.config;

import com.wh2007.open.serial.BaseStruct;
import com.wh2007.open.util.ByteWriter;

public class SerialConfig extends BaseStruct {
	
	private int stopBits;
	private byte parityMode;
	private byte dataBits;
	private int baudRate;
	private short readTimeout;
	private short writeTimeout;
	
	public SerialConfig() {
		reset();
	}

	/**
	 * Defaults are restored with mask 0, so none of them are serialized. For example, baudRate
	 * stays 9600 until a deserialized record carries bit 8.
	 */
	public void reset() {
		mask = 0;
		stopBits = 1;
		parityMode = 0;
		dataBits = 1;
		baudRate = 9600;
		readTimeout = 20;
		writeTimeout = 20;
	}

	public int getStopBits() {
		return stopBits;
	}

	public byte getParityMode() {
		return parityMode;
	}
	
	public byte getDataBits() {
		return dataBits;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public short getReadTimeout() {
		return readTimeout;
	}

	public short getWriteTimeout() {
		return writeTimeout;
	}
	
	@Override
	public void deserialize(ByteWriter buffer) {
		byte fieldCount = buffer.readByte();
		long readMask = buffer.readLong();
		int offset = buffer.getPosition();
		int left,length = buffer.readInt();

		// Only the six known bits survive. A fieldCount above 6 is capped, and the excess bytes
		// are skipped by the length check.
		mask = readMask & 0x3fL;
		if (fieldCount > 6)
			fieldCount = 6;

		for (int i = 0; i < fieldCount; i += 1) {
			switch (i) {
			case 0:
				if ((mask & 1L) > 0) {
					stopBits = buffer.readInt();
				}
				break;

			case 1:
				if ((mask & 2L) > 0) {
					parityMode = buffer.readByte();
				}
				break;

			case 2:
				if ((mask & 4L) > 0) {
					dataBits = buffer.readByte();
				}
				break;

			case 3:
				if ((mask & 8L) > 0) {
					baudRate = buffer.readInt();
				}
				break;

			case 4:
				if ((mask & 0x10L) > 0) {
					readTimeout = buffer.readShort();
				}
				break;

			case 5:
				if ((mask & 0x20L) > 0) {
					writeTimeout = buffer.readShort();
				}
				break;
				
			default:
				break;
			}
		}

		// The length counts from the slot's first byte, so a record with every field present
		// measures 4 + 4 + 1 + 1 + 4 + 2 + 2 = 18.
		left = length - (buffer.getPosition() - offset);
		if (left < 0) {
			try {
				throw new Exception("ConfSubTitles unSerialize Error");
			} catch (Exception ex) {
				
			}
		}
		if (left > 0) {
			buffer.setPosition(buffer.getPosition() + left);
		}
	}

	@Override
	public void serialize(ByteWriter buffer) {
		buffer.writeByte((byte) 6);
		buffer.writeLong(mask);
		
		// nLen is only a placeholder; the real length is patched in at offset after the fields are
		// written.
		int offset = buffer.getPosition(), nLen = 0;
		buffer.writeInt(nLen);

		if ((mask & 1L) > 0) {
			buffer.writeInt(stopBits);
		}
		if ((mask & 2L) > 0) {
			buffer.writeByte(parityMode);
		}
		if ((mask & 4L) > 0) {
			buffer.writeByte(dataBits);
		}
		if ((mask & 8L) > 0) {
			buffer.writeInt(baudRate);
		}
		if ((mask & 0x10L) > 0) {
			buffer.writeShort(readTimeout);
		}
		if ((mask & 0x20L) > 0) {
			buffer.writeShort(writeTimeout);
		}

		int endPos = buffer.getPosition();
		ByteWriter.writeIntAt(buffer.getBuffer(), offset, (endPos - offset));
	}
}
