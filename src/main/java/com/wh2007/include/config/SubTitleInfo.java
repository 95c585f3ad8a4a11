/*
 * Holds one subtitle entry's index, timing, placement, alignment and visibility, and moves it
 * through a presence-mask record of six fields: count 6, mask, patched length, then the flagged
 * fields in bit order. reset empties the mask, so serialize sends only fields whose bits are set.
 * unSerialize takes the mask from the payload and skips trailing bytes it does not read.
 */
package com.wh2007.include.config;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.serial.SerialObject;

public class SubTitleInfo extends SerialObject
{
    //bit 0
    private int index;
    //bit 1
    private int startTime;
    //bit 2
    private int endTime;
    //bit 3
    private int position;
    //bit 4
    private int alignment;
    //bit 5
    private boolean visible;

    public SubTitleInfo() {
        reset();
    }

    public void reset() {
        existMask = 0;

        index = 0;
        startTime = 0;
        endTime = 0;
        position = 0;
        alignment = 0;
        // visible starts true, while every int field starts at 0.
        visible = true;
    }

    public int getAlignment() {
        return alignment;
    }

    public int getEndTime() {
        return endTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }


    @Override
    public void unSerialize(ByteWriter buffer)
    {
        // This local index holds the field count and shadows the field of the same name, which is
        // why case 0 assigns through this.index.
        int index = buffer.readByte();
        long exist = buffer.readLong();

        int old_index = buffer.getPosition();
        int _len = buffer.readInt();
        // 0x3F keeps the six low bits, one per field, and replaces the old mask outright.
        existMask = exist & 0x3F;
        if (index > 6)
            index = 6;

        for (int i = 0; i < index; i++) {
            switch (i) {
                case 0: {
                    if ((existMask & 1) != 0) {
                        this.index = buffer.readInt();
                    }
                    break;
                }
                case 1: {
                    if ((existMask & 2) != 0) {
                        startTime = buffer.readInt();
                    }
                    break;
                }
                case 2: {
                    if ((existMask & 4) != 0) {
                        endTime = buffer.readInt();
                    }
                    break;
                }
                case 3: {
                    if ((existMask & 8) != 0) {
                        position = buffer.readInt();
                    }
                    break;
                }
                case 4: {
                    if ((existMask & 16) != 0) {
                        alignment = buffer.readInt();
                    }
                    break;
                }
                case 5: {
                    if ((existMask & 32) != 0) {
                        // visible is read with readBoolean, to match writeBoolean in serialize.
                        visible = buffer.readBoolean();
                    }
                    break;
                }
            }
        }

        int new_index = buffer.getPosition();
        _len = _len - (new_index - old_index);
        // A negative remainder means the body overran its declared length; the exception is caught
        // and dropped, so nothing is reported.
        if (_len < 0) {
            try {
                throw new Exception("ConfSubTitles unSerialize Error");
            } catch (Exception ignored) {
            }
        }
        // Skips bytes that a writer with more than six fields appended, so the next record starts
        // where this one ends.
        buffer.setPosition((int) (buffer.getPosition() + _len));
    }

    @Override
    public void serialize(ByteWriter buffer)
    {
        buffer.writeByte((byte) 6);
        buffer.writeLong(existMask);
        // Here index is the position of the length slot, not the field; it is patched once the
        // body has been written.
        int index = buffer.getPosition();
        buffer.writeInt(0);

        if ((existMask & 1) != 0) {
            buffer.writeInt(this.index);
        }
        if ((existMask & 2) != 0) {
            buffer.writeInt(startTime);
        }
        if ((existMask & 4) != 0) {
            buffer.writeInt(endTime);
        }
        if ((existMask & 8) != 0) {
            buffer.writeInt(position);
        }
        if ((existMask & 16) != 0) {
            buffer.writeInt(alignment);
        }
        if ((existMask & 32) != 0) {
            buffer.writeBoolean(visible);
        }
        int nCnt = buffer.getPosition();
        ByteWriter.writeIntAt(buffer.getBuffer(), index, nCnt - index);
    }
}
