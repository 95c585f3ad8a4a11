/*
 * Holds subtitle placement and style: two offsets, four margins, font size, outline width, shadow
 * depth, alignment and an enabled flag. Each field has a presence bit from 1 to 0x400 in the
 * BaseStruct mask. serialize writes a field count of 11, the mask and a self-inclusive length,
 * then only the masked fields in declared order. deserialize reads that layout, leaves fields
 * whose bit is clear at their prior values, and skips any bytes beyond what it read. With no
 * setters, fields are filled only by reset or deserialize.
 */
package com.wh2007.include.config;

import com.wh2007.open.serial.BaseStruct;
import com.wh2007.open.util.ByteWriter;

public class SubtitleConfig extends BaseStruct {
	
	private int offsetX;
	private int offsetY;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private int fontSize;
	private int outlineWidth;
	private int shadowDepth;
	private int alignment;
	private boolean enabled;
	

	public SubtitleConfig() {
		reset();
	}

	/**
	 * Zeroes every field and the mask, so enabled is false and a later serialize writes only the
	 * header.
	 */
	public void reset() {
		mask = 0;
		offsetX = 0;
		offsetY = 0;

		marginLeft = 0;
		marginRight = 0;
		marginTop = 0;
		marginBottom = 0;
		fontSize = 0;
		outlineWidth = 0;
		shadowDepth = 0;
		alignment = 0;
		enabled = false;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getOutlineWidth() {
		return outlineWidth;
	}

	public int getShadowDepth() {
		return shadowDepth;
	}

	public int getAlignment() {
		return alignment;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void deserialize(ByteWriter buffer) {
		byte fieldCount = buffer.readByte();
		long readMask = buffer.readLong();
		int offset = buffer.getPosition();
		int left,length = buffer.readInt();

		// Bits above 0x400 are dropped and the field count is capped at 11. Any further fields a
		// writer sends are skipped through the length check below.
		mask = readMask & 0x7ffL;
		if (fieldCount > 11)
			fieldCount = 11;

		// Tests here use != 0 where the other records use > 0; for these small positive bits the
		// outcome is identical.
		for (int i = 0; i < fieldCount; i += 1) {
			switch (i) {
			case 0:
				if ((mask & 1L) != 0) {
					offsetX = buffer.readInt();
				}
				break;

			case 1:
				if ((mask & 2L) != 0) {
					offsetY = buffer.readInt();
				}
				break;

			case 2:
				if ((mask & 4L) != 0) {
					marginLeft = buffer.readInt();
				}
				break;

			case 3:
				if ((mask & 8L) != 0) {
					marginRight = buffer.readInt();
				}
				break;

			case 4:
				if ((mask & 0x10L) != 0) {
					marginTop = buffer.readInt();
				}
				break;

			case 5:
				if ((mask & 0x20L) != 0) {
					marginBottom = buffer.readInt();
				}
				break;

			case 6:
				if ((mask & 0x40L) != 0) {
					fontSize = buffer.readInt();
				}
				break;

			case 7:
				if ((mask & 0x80L) != 0) {
					outlineWidth = buffer.readInt();
				}
				break;

			case 8:
				if ((mask & 0x100L) != 0) {
					shadowDepth = buffer.readInt();
				}
				break;

			case 9:
				if ((mask & 0x200L) != 0) {
					alignment = buffer.readInt();
				}
				break;

			case 10:
				if ((mask & 0x400L) != 0) {
					enabled = buffer.readBoolean();
				}
				break;
				
			default:
				break;
			}
		}

		// Example: mask 0x3 reads 4 + 4 + 4 = 12 bytes from offset. A stored length of 16 leaves 4
		// bytes, which are skipped.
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
		// The count of 11 matches the cap in deserialize, so a reader of this class visits every
		// field slot.
		buffer.writeByte((byte) 11);
		buffer.writeLong(mask);
		int offset = buffer.getPosition();
		buffer.writeInt(0);

		if ((mask & 1L) != 0) {
			buffer.writeInt(offsetX);
		}
		if ((mask & 2L) != 0) {
			buffer.writeInt(offsetY);
		}
		if ((mask & 4L) != 0) {
			buffer.writeInt(marginLeft);
		}
		if ((mask & 8L) != 0) {
			buffer.writeInt(marginRight);
		}
		if ((mask & 0x10L) != 0) {
			buffer.writeInt(marginTop);
		}
		if ((mask & 0x20L) != 0) {
			buffer.writeInt(marginBottom);
		}
		if ((mask & 0x40L) != 0) {
			buffer.writeInt(fontSize);
		}
		if ((mask & 0x80L) != 0) {
			buffer.writeInt(outlineWidth);
		}
		if ((mask & 0x100L) != 0) {
			buffer.writeInt(shadowDepth);
		}
		if ((mask & 0x200L) != 0) {
			buffer.writeInt(alignment);
		}
		if ((mask & 0x400L) != 0) {
			buffer.writeBoolean(enabled);
		}

		// The length counts from the reserved slot, including its own four bytes.
		int endPos = buffer.getPosition();
		ByteWriter.writeIntAt(buffer.getBuffer(), offset, (endPos - offset));
	}
}
