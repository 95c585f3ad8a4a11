/*
 * Keeps video settings (bitrate, codec, resolution string, frame rate, output path, quality,
 * channel count and volume) and moves them through a presence-mask record: count 8, mask, patched
 * length, then each flagged field in bit order. reset empties the mask and sets the defaults.
 * unSerialize replaces the mask from the payload, reads only the flagged fields, and skips
 * trailing bytes it does not read.
 */
package com.wh2007.include.config;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.serial.SerialObject;

public class VideoConfig extends SerialObject
{
    //bit 0
    private int bitrate;
    //bit 1
    private String codecName;
    //bit 2
    private String resolution;
    //bit 3
    private int frameRate;
    //bit 4
    private String outputPath ;
    //bit 5
    private int quality;
    //bit 6
    private int channelCount;
    //bit 7
    private int volume;


    public VideoConfig() {
        reset();
    }

    public void reset() {
        existMask = 0;

        bitrate = 0;
        codecName = "";
        // resolution and frameRate are the only defaults that are not zero or empty; their values
        // are kept as they stand.
        resolution = "320x240";
        frameRate = 11;
        outputPath =  "";
        quality = 0;
        channelCount = 0;
        volume = 0;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getQuality() {
        return quality;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getCodecName() {
        return codecName;
    }

    public String getResolution() {
        return resolution;
    }

    public int getVolume() {
        return volume;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public void unSerialize(ByteWriter buffer)
    {
        int fieldCount = buffer.readByte();
        long exist = buffer.readLong();

        int old_index = buffer.getPosition();
        int _len = buffer.readInt();
        // 0xFF keeps the eight low bits, one per field; the payload's mask replaces the old one
        // rather than merging with it.
        existMask = exist & 0xFF;
        // Caps the loop at the eight known fields; any extra fields from a newer writer are left
        // to the skip below.
        if (fieldCount > 8)
            fieldCount = 8;

        for (int i = 0; i < fieldCount; i++) {
            switch (i) {
                case 0: {
                    if ((existMask & 1) != 0) {
                        this.bitrate = buffer.readInt();
                    }
                    break;
                }
                case 1: {
                    if ((existMask & 2) != 0) {
                        // Three of the eight fields are strings (bits 1, 2 and 4), read with
                        // readString(false) to match writeString(..., false).
                        this.codecName = buffer.readString(false);
                    }
                    break;
                }
                case 2: {
                    if ((existMask & 4) != 0) {
                        this.resolution = buffer.readString(false);
                    }
                    break;
                }
                case 3: {
                    if ((existMask & 8) != 0) {
                        this.frameRate = buffer.readInt();
                    }
                    break;
                }
                case 4: {
                    if ((existMask & 16) != 0) {
                        this.outputPath = buffer.readString(false);
                    }
                    break;
                }
                case 5: {
                    if ((existMask & 32) != 0) {
                        this.quality = buffer.readInt();
                    }
                    break;
                }
                case 6: {
                    if ((existMask & 64) != 0) {
                        this.channelCount = buffer.readInt();
                    }
                    break;
                }
                case 7: {
                    if ((existMask & 128) != 0) {
                        this.volume = buffer.readInt();
                    }
                    break;
                }
            }
        }

        int new_index = buffer.getPosition();
        // Example: with only frameRate flagged, the stored length is 8. Reading the length and one
        // int covers those 8 bytes, so _len is 0 and the position stays put.
        _len = _len - (new_index - old_index);
        // An overrun is caught and swallowed, so the caller sees no error.
        if (_len < 0) {
            try {
                throw new Exception("ConfSubTitles unSerialize Error");
            } catch (Exception ignored) {
            }
        }
        // Skips whatever the loop did not consume, so the next record starts at its own count
        // byte.
        buffer.setPosition(buffer.getPosition() + _len);
    }




    @Override
    public void serialize(ByteWriter buffer)
    {
        buffer.writeByte((byte) 8);
        buffer.writeLong(existMask);
        // Placeholder for the length, filled in by writeIntAt after the body is written.
        int index = buffer.getPosition();
        buffer.writeInt(0);
        if ((existMask & 1) != 0) {
            buffer.writeInt(this.bitrate);
        }
        if ((existMask & 2) != 0) {
            buffer.writeString(this.codecName,false);
        }
        if ((existMask & 4) != 0) {
            buffer.writeString(this.resolution,false);
        }
        if ((existMask & 8) != 0) {
            buffer.writeInt(this.frameRate);
        }
        if ((existMask & 16) != 0) {
            buffer.writeString(this.outputPath,false);
        }
        if ((existMask & 32) != 0) {
            buffer.writeInt(this.quality);
        }
        if ((existMask & 64) != 0) {
            buffer.writeInt(this.channelCount);
        }
        if ((existMask & 128) != 0) {
            buffer.writeInt(this.volume);
        }
        int nCnt = buffer.getPosition();
        // Writes nCnt - index (the length slot's four bytes plus the body) back at index.
        ByteWriter.writeIntAt(buffer.getBuffer(), index, nCnt - index);
    }
}
