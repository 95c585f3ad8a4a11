/*
 * One position is shared by reads and writes, and every accessor advances it through take, which
 * checks the range before any byte is touched. A failed access therefore leaves the position
 * unchanged. The static peek and write helpers work on any array at a given offset, with only
 * Java's own array checks. The struct helpers at the end pass this instance to the struct's own
 * serialize or deserialize method, which then works from the current position.
 */
package com.wh2007.open.util;

import com.wh2007.include.config.AttenderConfig;
import com.wh2007.include.config.ConfMessage;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.include.config.SysCmdInfo;
import com.wh2007.include.config.TextStyle;

import java.nio.charset.Charset;

/**
 * Reads or writes the wire encoding in a byte array, from offset 0 up to limit. Integers are
 * big-endian, a boolean is one byte, a string is an unsigned 16-bit byte count followed by the
 * bytes (UTF-8, or UTF-16BE when wide), a varint carries 7 bits a byte, low bits first, with the
 * high bit set on every byte but the last. Reading or writing past limit throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteWriter {
    private final byte[] buffer;
    private final int limit;
    private int position = 0;

    public ByteWriter(byte[] buffer, int limit, boolean readMode) {
        this.buffer = buffer;
        // The limit is clipped to the array length. A null buffer gives limit 0, so any access of
        // one or more bytes throws in take.
        this.limit = Math.min(limit, buffer == null ? 0 : buffer.length);
    }

    private int take(int n) {
        // For example, with limit 10 and position 8, take(4) needs 12 and throws, and the position
        // stays 8. A negative count is rejected as well.
        if (n < 0 || position + n > limit) {
            throw new ArrayIndexOutOfBoundsException("ByteWriter: " + n + " bytes at " + position + " of " + limit);
        }
        position += n;
        // Returns the offset where the reserved bytes start.
        return position - n;
    }

    public static short peekShort(byte[] buf, int off) {
        // Masking with 0xFF stops sign extension. For example, bytes 0xEE 0x51 give 0xEE51, which
        // as a short is -4527.
        return (short) (((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF));
    }

    public static int peekInt(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }

    public static void writeIntAt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    /** Writes the frame length field (the bytes after it) at off. */
    public static void writeLength(byte[] buf, int off, short v) {
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // Not checked here; the next take rejects a position past the limit.
        this.position = position;
    }

    public int remaining() {
        return limit - position;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public byte readByte() {
        return buffer[take(1)];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        return peekShort(buffer, take(2));
    }

    public int readInt() {
        return peekInt(buffer, take(4));
    }

    public long readLong() {
        // The high int is read first, since Java evaluates left to right. The low int is masked so
        // its sign bit does not fill the high half.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            // For example, bytes 0xAC 0x02 give 0x2C | (2 << 7), which is 300.
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public String readString(boolean wide) {
        // The length is read unsigned (0 to 65535) and counts bytes, so a wide string uses two
        // bytes per UTF-16 unit.
        int len = readShort() & 0xFFFF;
        return new String(buffer, take(len), len, Charset.forName(wide ? "UTF-16BE" : "UTF-8"));
    }

    public void writeByte(byte v) {
        buffer[take(1)] = v;
    }

    public void writeBoolean(boolean v) {
        writeByte((byte) (v ? 1 : 0));
    }

    public void writeShort(short v) {
        // Reuses writeLength's two-byte big-endian store.
        writeLength(buffer, take(2), v);
    }

    public void writeInt(int v) {
        writeIntAt(buffer, take(4), v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeVarInt(int v) {
        // For example, 300 is written as 0xAC then 0x02. The unsigned shift makes a negative value
        // end after five bytes: -1 gives 0xFF four times, then 0x0F.
        while ((v & ~0x7F) != 0) {
            writeByte((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        writeByte((byte) v);
    }

    public void writeString(String s, boolean wide) {
        // A null string is written as an empty one, with length field 0.
        byte[] bytes = (s == null ? "" : s).getBytes(Charset.forName(wide ? "UTF-16BE" : "UTF-8"));
        writeShort((short) bytes.length);
        writeBytes(bytes, bytes.length);
    }

    public void writeBytes(byte[] src, int len) {
        writeBytes(src, 0, len);
    }

    public void writeBytes(byte[] src, int start, int len) {
        // take reserves the room first, so an oversized len throws before anything is copied.
        System.arraycopy(src, start, buffer, take(len), len);
    }

    public void readAttender(AttenderConfig v) {
        v.deserialize(this);
    }

    public void writeAttender(AttenderConfig v) {
        v.serialize(this);
    }

    public void readRoomAttr(RoomAttr v) {
        v.unSerialize(this);
    }

    public void writeRoomAttr(RoomAttr v) {
        v.serialize(this);
    }

    public void readConfMessage(ConfMessage v) {
        v.unSerialize(this);
    }

    public void writeConfMessage(ConfMessage v) {
        v.serialize(this);
    }

    public void readSysCmdInfo(SysCmdInfo v) {
        v.unSerialize(this);
    }

    public void writeSysCmdInfo(SysCmdInfo v) {
        v.serialize(this);
    }

    public void readTextStyle(TextStyle v) {
        v.unSerialize(this);
    }

    public void writeTextStyle(TextStyle v) {
        v.serialize(this);
    }
}
