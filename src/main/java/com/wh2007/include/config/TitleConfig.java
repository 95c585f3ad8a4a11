/*
 * Holds a title id and text under a two-bit presence mask, with 1 for titleId and 2 for title.
 * Records use the layout field count, mask, self-inclusive length, then the masked fields. With no
 * setters, values come only from reset or deserialize.
 */
package com.wh2007.include.config;

import com.wh2007.open.serial.BaseStruct;
import com.wh2007.open.util.ByteWriter;

public class TitleConfig extends BaseStruct {
	
	private int titleId;
	private String title;
	

	public TitleConfig() {
		reset();
	}

	public void reset() {
		mask = 0;
		titleId = 0;
		title = "";
	}

	public int getTitleId() {
		return titleId;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void deserialize(ByteWriter buffer) {
		byte fieldCount = buffer.readByte();
		long readMask = buffer.readLong();
		int offset = buffer.getPosition();
		int left,length = buffer.readInt();

		// Only bits 1 and 2 are kept and at most two fields are read; extra fields are skipped by
		// the length.
		mask = readMask & 3L;
		if (fieldCount > 2)
			fieldCount = 2;

		for (int i = 0; i < fieldCount; i += 1) {
			switch (i) {
			case 0:
				if ((mask & 1L) != 0) {
					titleId = buffer.readInt();
				}
				break;

			case 1:
				if ((mask & 2L) != 0) {
					title = buffer.readString(false);
				}
				break;

			default:
				break;
			}
		}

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
		buffer.writeByte((byte) 2);
		buffer.writeLong(mask);
		
		int offset = buffer.getPosition();
		buffer.writeInt(0);

		if ((mask & 1L) > 0) {
			buffer.writeInt(titleId);
		}
		if ((mask & 2L) > 0) {
			buffer.writeString(title, false);
		}

		int endPos = buffer.getPosition();
		// Example: with only titleId present, the length is 4 + 4 = 8.
		ByteWriter.writeIntAt(buffer.getBuffer(), offset, (endPos - offset));
	}
}
