package com.wh2007.include.config;

import com.wh2007.open.serial.SerialObject;
import com.wh2007.open.util.ByteWriter;

/**
 * A change of one user's attributes (packets 363 and 368), as a masked struct: bit 1 accountId
 * and bit 2 terminalId (the high and low halves of the user id), bit 4 description, bit 8
 * nickName, bit 16 status, bit 32 a marker without value, bit 64 mode.
 */
public class ConfMessage extends SerialObject {
    private int accountId;
    private int terminalId;
    private String description = "";
    private String nickName = "";
    private int status;
    private int mode;

    public long getAccountId() {
        return accountId;
    }

    public long getTerminalId() {
        return terminalId;
    }

    public String getDescription() {
        return description;
    }

    public String getNickName() {
        return nickName;
    }

    public int getStatus() {
        return status;
    }

    public int getMode() {
        return mode;
    }

    /** The user the change is about, as its two halves (bits 1 and 2). */
    public void setUserId(long userId) {
        accountId = (int) (userId >>> 32);
        terminalId = (int) userId;
        existMask |= 1 | 2;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        existMask |= 8;
    }

    @Override
    public void serialize(ByteWriter buffer) {
        buffer.writeByte((byte) 7);
        buffer.writeLong(existMask);
        int index = buffer.getPosition();
        buffer.writeInt(0);
        if ((existMask & 1) != 0) buffer.writeInt(accountId);
        if ((existMask & 2) != 0) buffer.writeInt(terminalId);
        if ((existMask & 4) != 0) buffer.writeString(description, false);
        if ((existMask & 8) != 0) buffer.writeString(nickName, false);
        if ((existMask & 16) != 0) buffer.writeInt(status);
        if ((existMask & 64) != 0) buffer.writeInt(mode);
        ByteWriter.writeIntAt(buffer.getBuffer(), index, buffer.getPosition() - index);
    }

    @Override
    public void unSerialize(ByteWriter buffer) {
        int count = buffer.readByte();
        existMask = buffer.readLong() & 0x7F;
        int start = buffer.getPosition();
        int length = buffer.readInt();
        if (count > 0 && (existMask & 1) != 0) accountId = buffer.readInt();
        if (count > 1 && (existMask & 2) != 0) terminalId = buffer.readInt();
        if (count > 2 && (existMask & 4) != 0) description = buffer.readString(false);
        if (count > 3 && (existMask & 8) != 0) nickName = buffer.readString(false);
        if (count > 4 && (existMask & 16) != 0) status = buffer.readInt();
        if (count > 6 && (existMask & 64) != 0) mode = buffer.readInt();
        buffer.setPosition(start + length);
    }
}
