/*
 * Holds a room's attributes together with a presence bit mask, and converts them to and from a
 * length-prefixed binary record. Each setter stores its value and ORs that field's bit into the
 * inherited existMask. serialize writes a field-count byte, the mask and a length slot, then only
 * the flagged fields in bit order, and patches the length slot afterwards. unSerialize reads the
 * same layout back, takes the mask from the payload, and uses the length to skip trailing bytes it
 * does not read. mergeFrom copies only the fields flagged in another instance, through the same
 * setters.
 */
package com.wh2007.include.config;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.serial.SerialObject;

//房间属性
public class RoomAttr extends SerialObject
{
    //bit 0
    private int roomId;
    //bit 1
    private int roomType;
    //bit 2
    private String roomName;
    //bit 3
    private int maxUsers;
    //bit 4
    private int level;
    //bit 5
    private String password;
    //bit 6
    private String description;
    //bit 7
    private int ownerId;
    //bit 8
    private int category;
    //bit 9
    private long createTime;
    //bit 10
    private long updateTime;
    //bit 11
    private int seatCount;
    //bit 12
    private int minLevel;
    //bit 13
    private int visibility;
    //bit 14
    private int maxGuests;
    //bit 15
    private int lockState;
    //bit 16
    private int micMode;
    //bit 17
    private int chatMode;
    //bit 18
    private int rank;
    //bit 19
    private int score;
    //bit 20
    private int flags;


    /**
     * Starts from the reset defaults with an empty mask, so a new instance serializes with no
     * fields until a setter flags one.
     */
    public RoomAttr() {
        reset();
    }

    /**
     * The argument to isFieldUnset is the bit's mask value (1, 2, 4, up to 1 << 20), not its index.
     * Each copy goes through the matching setter, so the copied field also gets its bit set in
     * this object. Returns this for chaining.
     */
    public RoomAttr mergeFrom(final RoomAttr input) {
        // Only bits set in input are tested, and no bit of this object is ever cleared here.
        // Example: if input has only roomName flagged (mask 4), roomName is the only field
        // overwritten, and every other value and bit of this object is kept.
        if (!input.isFieldUnset(1))
            setRoomId(input.roomId);
        if (!input.isFieldUnset(2))
            setRoomType(input.roomType);
        if (!input.isFieldUnset(4))
            setRoomName(input.roomName);
        if (!input.isFieldUnset(8))
            setMaxUsers(input.maxUsers);
        if (!input.isFieldUnset(16))
            setLevel(input.level);
        if (!input.isFieldUnset(32))
            setPassword(input.password);
        if (!input.isFieldUnset(64))
            setDescription(input.description);
        if (!input.isFieldUnset(128))
            setOwnerId(input.ownerId);
        if (!input.isFieldUnset(256))
            setCategory(input.category);
        if (!input.isFieldUnset(512))
            setCreateTime(input.createTime);
        if (!input.isFieldUnset(1024))
            setUpdateTime(input.updateTime);
        if (!input.isFieldUnset(2048))
            setSeatCount(input.seatCount);
        if (!input.isFieldUnset(4096))
            setMinLevel(input.minLevel);
        if (!input.isFieldUnset(8192))
            setVisibility(input.visibility);
        if (!input.isFieldUnset(16384))
            setMaxGuests(input.maxGuests);
        if (!input.isFieldUnset(32768))
            setLockState(input.lockState);
        if (!input.isFieldUnset(65536))
            setMicMode(input.micMode);
        // From bit 17 on, the masks are written as shifts; 1 << 17 is 131072, the next power of
        // two after 65536.
        if (!input.isFieldUnset(1 << 17))
            setChatMode(input.chatMode);
        if (!input.isFieldUnset(1 << 18))
            setRank(input.rank);
        if (!input.isFieldUnset(1 << 19))
            setScore(input.score);
        if (!input.isFieldUnset(1 << 20))
            setFlags(input.flags);

        return this;
    }

    /**
     * The bit a setter flags must match the slot its field takes in serialize and unSerialize.
     * Flagging another bit would put this value in another field's position in the body. Setters
     * only add bits, so a flagged field stays in every later serialize until reset or unSerialize
     * replaces the mask.
     */
    public void setRoomType(int roomType) {
        this.roomType = roomType;

        // 1 << 1 equals the mask value 2 that mergeFrom, serialize and unSerialize test for this
        // field.
        existMask |= (1 << 1);
    }

    /**
     * Getters return the stored value whether or not its bit is set, so an unflagged field reads
     * as its reset default or as a value left from before.
     */
    public int getRoomType() {
        return roomType;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public void setMaxGuests(int maxGuests) {
        this.maxGuests = maxGuests;

        existMask |= (1 << 14);
    }

    /**
     * Bit 0 (mask 1) is the first field in the body, written and read before every other.
     */
    public void setRoomId(int roomId) {
        this.roomId = roomId;

        existMask |= (1 << 0);
    }

    public void setLevel(int level) {
        this.level = level;

        existMask |= (1 << 4);
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;

        existMask |= (1 << 7);
    }

    public void setCategory(int category) {
        this.category = category;

        existMask |= (1 << 8);
    }

    public int getRoomId() {
        return roomId;
    }

    public int getLevel() {
        return level;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getCategory() {
        return category;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxGuests() {
        return maxGuests;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;

        existMask |= (1 << 15);
    }

    public int getRank() {
        return rank;
    }

    public int getVisibility() {
        return visibility;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getScore() {
        return score;
    }

    public int getLockState() {
        return lockState;
    }

    /**
     * Strings set here are written with writeString(..., false), the same form unSerialize reads
     * back with readString(false).
     */
    public void setPassword(String password) {
        this.password = password;

        existMask |= (1 << 5);
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;

        existMask |= (1 << 2);
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;

        existMask |= (1 << 17);
    }

    public int getChatMode() {
        return chatMode;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;

        existMask |= (1 << 3);
    }

    public void setMicMode(int micMode) {
        this.micMode = micMode;

        existMask |= (1 << 16);
    }

    public void setRank(int rank) {
        this.rank = rank;

        existMask |= (1 << 18);
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;

        existMask |= (1 << 13);
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;

        existMask |= (1 << 12);
    }

    public void setScore(int score) {
        this.score = score;

        existMask |= (1 << 19);
    }

    public int getMicMode() {
        return micMode;
    }

    /**
     * The two time fields are longs and take eight bytes each in the body, unlike the four-byte
     * int fields.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;

        existMask |= (1 << 9);
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        existMask |= (1 << 10);
    }

    public int getFlags() {
        return flags;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
        existMask |= (1 << 11);
    }

    public void setDescription(String description) {
        this.description = description;
        existMask |= (1 << 6);
    }

    /**
     * Bit 20 is the highest bit this class uses. That is why serialize writes a count of 21 and
     * unSerialize keeps the mask to 0x1FFFFF, the 21 low bits; adding a field means raising all
     * three together.
     */
    public void setFlags(int flags) {
        this.flags = flags;
        existMask |= (1 << 20);
    }

    /**
     * Clears the mask first, so after reset serialize writes an empty body whatever the fields
     * hold. The values below are what the getters report until a setter or unSerialize changes
     * them.
     */
    public void reset() {
        existMask = 0;

        // roomId starts at -1 rather than 0, but it is still not sent until setRoomId flags bit 0.
        roomId = -1;
        roomType = 0;
        roomName = "";
        maxUsers = 0;

        level = 0;

        password = "";
        description = "";

        ownerId = 0;
        category = 0;

        createTime = 0;
        updateTime = 0;

        seatCount = 0;

        minLevel = 0;
        visibility = 0;

        maxGuests = 0;
        lockState = 0;

        // Along with roomId, micMode and chatMode are the int fields whose defaults are not zero;
        // the value 0x03 is kept as it stands.
        micMode = 0x03;
        chatMode = 0x03;

        rank = 0;
        score = 0;

        flags = 0;

    }

    /**
     * Reads the record serialize writes: a count byte, an eight-byte mask, a four-byte length,
     * then each flagged field in bit order. It does not call reset, so a field whose bit is absent
     * keeps the value it had before the call.
     */
    @Override
    public void unSerialize(ByteWriter buffer) {
        // readByte yields a signed byte, so a count above 127 arrives negative; the loop then
        // reads nothing, and the length skip jumps over the whole body.
        int fieldCount = buffer.readByte();
        long exist = buffer.readLong();

        // old_index marks the start of the length int itself, the same point serialize measures
        // from, so the stored length includes its own four bytes.
        int old_index = buffer.getPosition();
        int _len = buffer.readInt();

        // The payload's mask replaces the current one rather than merging with it. Bits above 20
        // are dropped, so fields this class does not know are never flagged.
        existMask = exist & 0x1FFFFF;

        // A writer with more fields may send a higher count. Capping at 21 stops the loop at the
        // last known field, and the extra fields' bytes are skipped by the length step below.
        if(fieldCount > 21)
            fieldCount = 21;

        // Cases run in the same order serialize writes, and each reads only when its bit is set,
        // so the reader stays aligned. Changing the order on one side alone would shift every
        // later field.
        for (int i = 0; i < fieldCount; i++) {
            switch (i) {
                case 0: {
                    if ((existMask & 1) > 0) {
                        this.roomId = buffer.readInt();
                    }
                    break;
                }
                case 1: {
                    if ((existMask & 2) > 0) {
                        this.roomType = buffer.readInt();
                    }
                    break;
                }
                case 2: {
                    if ((existMask & 4) > 0) {
                        this.roomName = buffer.readString(false);
                    }
                    break;
                }
                case 3: {
                    if ((existMask & 8) > 0) {
                        this.maxUsers = buffer.readInt();
                    }
                    break;
                }
                case 4: {
                    if ((existMask & 16) > 0) {
                        this.level = buffer.readInt();
                    }
                    break;
                }
                case 5: {
                    if ((existMask & 32) > 0) {
                        this.password = buffer.readString(false);
                    }
                    break;
                }
                case 6: {
                    if ((existMask & 64) > 0) {
                        this.description = buffer.readString(false);
                    }
                    break;
                }
                case 7: {
                    if ((existMask & 128) > 0) {
                        this.ownerId = buffer.readInt();
                    }
                    break;
                }
                case 8: {
                    if ((existMask & 256) > 0) {
                        this.category = buffer.readInt();
                    }
                    break;
                }
                case 9: {
                    if ((existMask & 512) > 0) {
                        // createTime and updateTime are read as longs, matching writeLong in
                        // serialize; reading either as an int would misalign every field after it.
                        this.createTime = buffer.readLong();
                    }
                    break;
                }
                case 10: {
                    if ((existMask & 1024) > 0) {
                        this.updateTime = buffer.readLong();
                    }
                    break;
                }
                case 11: {
                    if ((existMask & 2048) > 0) {
                        this.seatCount = buffer.readInt();
                    }
                    break;
                }
                case 12: {
                    if ((existMask & 4096) > 0) {
                        this.minLevel = buffer.readInt();
                    }
                    break;
                }
                case 13: {
                    if ((existMask & 8192) > 0) {
                        this.visibility = buffer.readInt();
                    }
                    break;
                }
                case 14: {
                    if ((existMask & 16384) > 0) {
                        this.maxGuests = buffer.readInt();
                    }
                    break;
                }
                case 15: {
                    if ((existMask & 32768) > 0) {
                        this.lockState = buffer.readInt();
                    }
                    break;
                }
                case 16: {
                    if ((existMask & 65536) > 0) {
                        this.micMode = buffer.readInt();
                    }
                    break;
                }
                case 17: {
                    if ((existMask & (1 << 17)) > 0) {
                        this.chatMode = buffer.readInt();
                    }
                    break;
                }
                case 18: {
                    if ((existMask & (1 << 18)) > 0) {
                        this.rank = buffer.readInt();
                    }
                    break;
                }
                case 19: {
                    if ((existMask & (1 << 19)) > 0) {
                        this.score = buffer.readInt();
                    }
                    break;
                }
                case 20: {
                    if ((existMask & (1 << 20)) > 0) {
                        this.flags = buffer.readInt();
                    }
                    break;
                }
            }
        }
        int new_index = buffer.getPosition();
        // _len becomes the number of bytes left unread in the record. Example: with only roomId
        // flagged, the stored length is 8 (4 for the length int plus 4 for roomId). After both are
        // read, new_index - old_index is 8, so _len is 0 and nothing is skipped.
        _len = _len - (new_index - old_index);
        // A negative remainder means more bytes were read than the record declared. The exception
        // is caught on the spot, so this only prints a stack trace, and the method goes on to the
        // position update with that value.
        if (_len < 0) {
            try {
                throw new Exception("RoomAttr unSerialize Error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Moves past any bytes not consumed, such as fields from a writer that knows more than 21,
        // so the next record starts where this one ends.
        buffer.setPosition(buffer.getPosition() + _len);
    }

    /**
     * Writes the count 21, the whole mask as a long and a placeholder length, then each flagged
     * field in bit order. The count and mask are written even when no bit is set.
     */
    @Override
    public final void serialize(ByteWriter buffer) {
        buffer.writeByte((byte) 21);
        buffer.writeLong(existMask);
        // index is where the length int goes; it is written as 0 first because the body size is
        // known only after the fields are written.
        int index = buffer.getPosition();
        buffer.writeInt(0);

        if ((existMask & 1) > 0) {
            buffer.writeInt(this.roomId);
        }
        if ((existMask & 2) > 0) {
            buffer.writeInt(this.roomType);
        }
        if ((existMask & 4) > 0) {
            buffer.writeString(this.roomName,false);
        }
        if ((existMask & 8) > 0) {
            buffer.writeInt(this.maxUsers);
        }
        if ((existMask & 16) > 0) {
            buffer.writeInt(this.level);
        }
        if ((existMask & 32) > 0) {
            buffer.writeString(this.password,false);
        }
        if ((existMask & 64) > 0) {
            buffer.writeString(this.description,false);
        }
        if ((existMask & 128) > 0) {
            buffer.writeInt(this.ownerId);
        }
        if ((existMask & 256) > 0) {
            buffer.writeInt(this.category);
        }
        if ((existMask & 512) > 0) {
            buffer.writeLong(this.createTime);
        }
        if ((existMask & 1024) > 0) {
            buffer.writeLong(this.updateTime);
        }
        if ((existMask & 2048) > 0) {
            buffer.writeInt(this.seatCount);
        }
        if ((existMask & 4096) > 0) {
            buffer.writeInt(this.minLevel);
        }
        if ((existMask & 8192) > 0) {
            buffer.writeInt(this.visibility);
        }
        if ((existMask & 16384) > 0) {
            buffer.writeInt(this.maxGuests);
        }
        if ((existMask & 32768) > 0) {
            buffer.writeInt(this.lockState);
        }
        if ((existMask & 65536) > 0) {
            buffer.writeInt(this.micMode);
        }
        if ((existMask & (1 << 17)) > 0) {
            buffer.writeInt(this.chatMode);
        }
        if ((existMask & (1 << 18)) > 0) {
            buffer.writeInt(this.rank);
        }
        if ((existMask & (1 << 19)) > 0) {
            buffer.writeInt(this.score);
        }
        if ((existMask & (1 << 20)) > 0) {
            buffer.writeInt(this.flags);
        }
        int nCnt = buffer.getPosition();
        // Patches the placeholder with the span from the start of the length int to the end of the
        // body, the same span unSerialize measures from old_index. Example: with roomName and
        // createTime flagged, the length is 4 plus the string's encoded size plus 8.
        ByteWriter.writeIntAt(buffer.getBuffer(), index, nCnt - index);
    }
}
