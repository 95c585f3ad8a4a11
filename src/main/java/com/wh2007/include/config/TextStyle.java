/*
 * Describes text styling (a style id, font size and name, bold/italic/underline flags, the text,
 * and colour and opacity values) and writes it as a presence-mask record: count 10, mask, patched
 * length, then each flagged field in bit order. reset empties the mask and sets the defaults that
 * the getters return until unSerialize overwrites a field flagged in a payload. unSerialize trims
 * the mask to ten bits, caps the count at ten, and uses the length to skip anything after the
 * known fields.
 */
package com.wh2007.include.config;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.serial.SerialObject;

public class TextStyle extends SerialObject
{
    //bit 0
    private long styleId;
    //bit 1
    private int fontSize;
    //bit 2
    private String fontName;
    //bit 3
    private boolean bold;
    //bit 4
    private boolean italic;
    //bit 5
    private boolean underline;
    //bit 6
    private String text;
    //bit 7
    private int shadowColor;
    //bit 8
    private int fontColor;
    //bit 9
    private int opacity;

    public TextStyle() {
        reset();
    }

    public void reset() {
        existMask = 0;

        styleId = 0;
        fontSize = 0;
        fontName = "";
        // The three style flags default to true, so an object whose bits 3 to 5 are never set in a
        // payload reports all three as on.
        bold = true;
        italic = true;
        underline = true;
        text = "";
        // The shadow colour, font colour and opacity defaults are nonzero; they are kept as they
        // stand and are sent only when their bits are set.
        shadowColor = 0x42;
        fontColor = 0xFFFFFF;
        opacity = 0xFF;
    }

    public int getOpacity() {
        return opacity;
    }

    public String getText() {
        return text;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public long getStyleId() {
        return styleId;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isBold() {
        return bold;
    }


    @Override
    public void unSerialize(ByteWriter buffer)
    {
        int fieldCount = buffer.readByte();
        long exist = buffer.readLong();

        int old_index = buffer.getPosition();
        int _len = buffer.readInt();

        // 0x3FF keeps bits 0 to 9, one per field, so higher bits from a writer with more fields
        // are dropped.
        existMask = exist & 0x3FF;
        if (fieldCount > 10)
            fieldCount = 10;
        for (int i = 0; i < fieldCount; i++) {
            switch (i) {
                case 0: {
                    if ((existMask & 1) > 0) {
                        // styleId is read as an eight-byte long, unlike the other numbers, to
                        // match writeLong in serialize.
                        this.styleId =buffer.readLong();
                    }
                    break;
                }
                case 1: {
                    if ((existMask & 2) > 0) {
                        this.fontSize = buffer.readInt();
                    }
                    break;
                }
                case 2: {
                    if ((existMask & 4) > 0) {
                        this.fontName = buffer.readString(false);
                    }
                    break;
                }
                case 3: {
                    if ((existMask & 8) > 0) {
                        // Each boolean is one readBoolean in the slot where serialize used
                        // writeBoolean, so bits 3 to 5 must stay in the same order on both sides.
                        this.bold = buffer.readBoolean();
                    }
                    break;
                }
                case 4: {
                    if ((existMask & 16) > 0) {
                        this.italic = buffer.readBoolean();
                    }
                    break;
                }
                case 5: {
                    if ((existMask & 32) > 0) {
                        this.underline = buffer.readBoolean();
                    }
                    break;
                }
                case 6: {
                    if ((existMask & 64) > 0) {
                        this.text = buffer.readString(false);
                    }
                    break;
                }
                case 7: {
                    if ((existMask & 128) > 0) {
                        this.shadowColor = buffer.readInt();
                    }
                    break;
                }
                case 8: {
                    if ((existMask & 256) > 0) {
                        this.fontColor = buffer.readInt();
                    }
                    break;
                }
                case 9: {
                    if ((existMask & 512) > 0) {
                        this.opacity = buffer.readInt();
                    }
                    break;
                }
            }
        }
        int new_index = buffer.getPosition();
        // Example: with styleId and opacity flagged, the stored length is 4 + 8 + 4 = 16. Reading
        // the length, the long and the int covers those 16 bytes, so _len ends at 0.
        _len = _len - (new_index - old_index);
        // An overrun is caught and ignored, so decoding continues with a negative remainder.
        if (_len < 0) {
            try {
                throw new Exception("ConfSubTitles unSerialize Error");
            } catch (Exception ignored) {
            }
        }
        // Moves past any unread trailing bytes so the next record is read from its own start.
        buffer.setPosition(buffer.getPosition() + _len);
    }

    @Override
    public void serialize(ByteWriter buffer)
    {
        buffer.writeByte((byte) 10);
        buffer.writeLong(existMask);
        // index is the length slot; writeIntAt fills it once the body's size is known.
        int index = buffer.getPosition();
        buffer.writeInt(0);
        if ((existMask & 1) > 0) {
            buffer.writeLong(this.styleId);
        }
        if ((existMask & 2) > 0) {
            buffer.writeInt(this.fontSize);
        }
        if ((existMask & 4) > 0) {
            buffer.writeString(this.fontName,false);
        }
        if ((existMask & 8) > 0) {
            buffer.writeBoolean(this.bold);
        }
        if ((existMask & 16) > 0) {
            buffer.writeBoolean(this.italic);
        }
        if ((existMask & 32) > 0) {
            buffer.writeBoolean(this.underline);
        }
        if ((existMask & 64) > 0) {
            buffer.writeString(this.text,false);
        }
        if ((existMask & 128) > 0) {
            buffer.writeInt(this.shadowColor);
        }
        if ((existMask & 256) > 0) {
            buffer.writeInt(this.fontColor);
        }
        if ((existMask & 512) > 0) {
            buffer.writeInt(this.opacity);
        }
        int nCnt = buffer.getPosition();
        // The stored length counts from the length int itself to the end of the body, the span
        // unSerialize measures from old_index.
        ByteWriter.writeIntAt(buffer.getBuffer(), index, nCnt - index);
    }
}
