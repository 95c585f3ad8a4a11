/*
 * Holds one attender's record of fifteen fields and tracks which are present in a bit mask
 * inherited from BaseStruct. Each setter stores its value and ORs in that field's bit, from 1 for
 * attenderId through 0x4000 for status. serialize writes a field count, the mask and a length
 * slot, then only the masked fields in fixed order. deserialize reads the same layout and skips
 * any trailing bytes the length reports. The copy constructor replays the setters for fields the
 * source has set, so the mask is rebuilt rather than copied.
 */
package com.wh2007.include.config;

import com.wh2007.open.serial.BaseStruct;
import com.wh2007.open.util.ByteWriter;

public class AttenderConfig extends BaseStruct {
	
	/* USER - attender id */
	private long attenderId;

	/**
	 * Presence bit 2; written as a long right after attenderId.
	 */
	private long groupId;

	/**
	 * Presence bit 4; reset to an empty string and written as a string after groupId.
	 */
	private String name;

	/**
	 * Presence bit 8; written as a string after name.
	 */
	private String nickname;
	
	/* User - user role */
	private byte role;

	/* User - user level */
	private int level;

	/* User - user score */
	private int score;
	
	/* User - rank */
	private int rank;
	
	/* User - label */
	private String label;

	/* User - user priority */
	private int priority;

	/* User - user flags */
	private int flags;
	
	/* User - user capacity */
	private int capacity;
	
	/* User - quota */
	private int quota;
	
	/* User - user weight */
	private int weight;
	
	/* User - user status */
	private byte status;
	
	

	/* USER - constructor */
	public AttenderConfig() {
		// The mask starts at 0, so a fresh instance serializes only the header and the length
		// slot.
		reset();
	}

	public long getAttenderId() {
		return attenderId;
	}

	public long getGroupId() {
		return groupId;
	}

	/* User - get user role */
	public byte getRole() {
		return role;
	}

	/* User - get user level */
	public int getLevel() {
		return level;
	}

	/* User - get user score */
	public int getScore() {
		return score;
	}

	/* User - get user flags */
	public int getFlags() {
		return flags;
	}

	/* User - get user priority */
	public int getPriority() {
		return priority;
	}

	/* User - has user flag */
	public boolean hasFlag(int flag) {
		// True when flag and flags share any set bit. For example, flags 0x6 with flag 0x2 gives
		// true and with flag 0x1 gives false; flag 0 always gives false.
		return ((flag & flags) > 0);
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public int getRank() {
		return rank;
	}

	public String getLabel() {
		return label;
	}
	
	public int getCapacity() {
		return capacity;
	}

	public int getQuota() {
		return quota;
	}

	public int getWeight() {
		return weight;
	}
	
	public byte getStatus() {
		return status;
	}

	/* USER - set nick name */
	public void setNickname(String nickname) {
		this.nickname = nickname;
		mask |= 8L;
	}

	/**
	 * Each setter ORs in its field's bit so that serialize includes the field; no setter clears a
	 * bit.
	 */
	public void setAttenderId(long value) {
		attenderId = value;
		mask |= 1L;
	}

	public void setGroupId(long value) {
		groupId = value;
		mask |= 2L;
	}

	/* User - set Label */
	public void setLabel(String label) {
		this.label = label;
		mask |= 0x100L;
	}

	/* User - set user role */
	public void setRole(byte value) {
		role = value;
		mask |= 0x10L;
	}

	/* USER - set user rank */
	public void setRank(int value) {
		rank = value;
		mask |= 0x80L;
	}

	/* User - set user score */
	public void setScore(int value) {
		score = value;
		mask |= 0x40L;
	}

	/* User - set user level */
	public void setLevel(int value) {
		level = value;
		mask |= 0x20L;
	}

	public void setName(String value) {
		name = value;
		mask |= 4L;
	}

	public void setPriority(int value) {
		priority = value;
		mask |= 0x200L;
	}

	/* User - set flag bitmap */
	public void setFlags(int value) {
		flags = value;
		mask |= 0x400L;
	}

	/* User - add flags sets */
	public void addFlags(int value) {
		// Sets the given bits and keeps the others, so flags 0x1 plus 0x4 gives 0x5. Flags are
		// marked present even when no bit changes.
		flags |= value;
		mask |= 0x400L;
	}

	/* User - clear flags sets */
	public void clearFlags(int value) {
		// Clears only the given bits, so 0x5 minus 0x4 gives 0x1. Flags stay marked present, so a
		// result of zero is still written.
		flags &= ~value;
		mask |= 0x400L;
	}
	
	/* User - set Capacity */
	public void setCapacity(int value) {
		capacity = value;
		mask |= 0x800L;
	}

	/* User - add capacity sets */
	public void addCapacityBits(int value) {
		// Same bit arithmetic as addFlags, applied to capacity under bit 0x800.
		capacity |= value;
		mask |= 0x800L;
	}

	/* User - clear capacity sets */
	public void clearCapacityBits(int value) {
		capacity &= ~value;
		mask |= 0x800L;
	}
	
	/* User - set Quota */
	public void setQuota(int value) {
		quota = value;
		mask |= 0x1000L;
	}
	
	/* User - set Weight */
	public void setWeight(int value) {
		weight = value;
		mask |= 0x2000L;
	}
	
	/* User - set status */
	public void setStatus(byte value) {
		status = value;
		mask |= 0x4000L;
	}
	
	
	
	/**
	 * Copies only the fields the source does not report as unset, going through the setters so
	 * each copied field also gets its bit. A null source throws NullPointerException on the first
	 * isFieldUnset call.
	 */
	public AttenderConfig(AttenderConfig attenderSettings) {
		reset();

		if (!attenderSettings.isFieldUnset(1L))
			setAttenderId(attenderSettings.getAttenderId());

		if (!attenderSettings.isFieldUnset(2L))
			setGroupId(attenderSettings.getGroupId());

		if (!attenderSettings.isFieldUnset(4L))
			setName(attenderSettings.getName());

		if (!attenderSettings.isFieldUnset(8L))
			setNickname(attenderSettings.getNickname());

		if (!attenderSettings.isFieldUnset(16L))
			setRole(attenderSettings.getRole());

		if (!attenderSettings.isFieldUnset(32L))
			setLevel(attenderSettings.getLevel());

		if (!attenderSettings.isFieldUnset(64L))
			setScore(attenderSettings.getScore());

		if (!attenderSettings.isFieldUnset(128L))
			setRank(attenderSettings.getRank());

		if (!attenderSettings.isFieldUnset(256L))
			setLabel(attenderSettings.getLabel());

		if (!attenderSettings.isFieldUnset(512L))
			setPriority(attenderSettings.getPriority());

		if (!attenderSettings.isFieldUnset(1024L))
			setFlags(attenderSettings.getFlags());

		if (!attenderSettings.isFieldUnset(2048L))
			setCapacity(attenderSettings.getCapacity());

		if (!attenderSettings.isFieldUnset(4096L))
			setQuota(attenderSettings.getQuota());

		if (!attenderSettings.isFieldUnset(8192L))
			setWeight(attenderSettings.getWeight());

		if (!attenderSettings.isFieldUnset(16384L))
			setStatus(attenderSettings.getStatus());

	}

	/* User - reset methods */
	public void reset() {
		// Clearing the mask means nothing is serialized until setters run again.
		mask = 0;
		attenderId = 0;
		groupId = 0;
		name = "";
		nickname = "";
		role = 0;
		level = 0;
		score = 0;
		rank = 0;
		label = "";
		priority = 0;
		flags = 0;
		capacity = 0;
		quota = 0;
		weight = 0;
		status = 0;
	}

	@Override
	public void deserialize(ByteWriter buffer) {
		// The layout read is: byte field count, long mask, int length, then the masked fields.
		byte fieldCount = buffer.readByte();
		long readMask = buffer.readLong();
		// offset is the position of the length slot itself, matching serialize, so the length
		// includes its own four bytes.
		int offset = buffer.getPosition();
		int left,length = buffer.readInt();
		
		// Only the fifteen known bits are kept; bits above 0x4000 are dropped.
		mask = readMask & 0x7fffL;
		// The count is capped at the fields this class knows, and extra data is left to the skip
		// below. A zero or negative count reads no fields.
		if (fieldCount > 15)
			fieldCount = 15;

		// Fields are read in index order, and only when their mask bit is set. A field whose bit
		// is clear keeps its current value rather than being reset.
		for (int i = 0; i < fieldCount; i += 1) {
			switch (i) {
			case 0:
				if ((mask & 1L) > 0) {
					attenderId = buffer.readLong();
				}
				break;

			case 1:
				if ((mask & 2L) > 0) {
					groupId = buffer.readLong();
				}
				break;

			case 2:
				if ((mask & 4L) > 0) {
					name = buffer.readString(false);
				}
				break;

			case 3:
				if ((mask & 8L) > 0) {
					nickname = buffer.readString(false);
				}
				break;

			case 4:
				if ((mask & 0x10L) > 0) {
					role = buffer.readByte();
				}
				break;

			case 5:
				if ((mask & 0x20L) > 0) {
					level = buffer.readInt();
				}
				break;

			case 6:
				if ((mask & 0x40L) > 0) {
					score = buffer.readInt();
				}
				break;

			case 7:
				if ((mask & 0x80L) > 0) {
					rank = buffer.readInt();
				}
				break;

			case 8:
				if ((mask & 0x100L) > 0) {
					label = buffer.readString(false);
				}
				break;

			case 9:
				if ((mask & 0x200L) > 0) {
					priority = buffer.readInt();
				}
				break;

			case 10:
				if ((mask & 0x400L) > 0) {
					flags = buffer.readInt();
				}
				break;

			case 11:
				if ((mask & 0x800L) > 0) {
					capacity = buffer.readInt();
				}
				break;

			case 12:
				if ((mask & 0x1000L) > 0) {
					quota = buffer.readInt();
				}
				break;

			case 13:
				if ((mask & 0x2000L) > 0) {
					weight = buffer.readInt();
				}
				break;

			case 14:
				if ((mask & 0x4000L) > 0) {
					status = buffer.readByte();
				}
				break;
				
			default:
				break;
			}
		}

		// Example: with attenderId and groupId present, reading consumes 4 + 8 + 8 = 20 bytes from
		// offset. A stored length of 20 gives left 0, and a length of 24 gives left 4.
		left = length - (buffer.getPosition() - offset);
		if (left < 0) {
			try {
				throw new Exception("Attender unSerialize Error");
			} catch (Exception ex) {
			}
		}
		// Skipping the surplus leaves the buffer at the first byte after this record.
		if (left > 0) {
			buffer.setPosition(buffer.getPosition() + left);
		}
	}

	@Override
	public final void serialize(ByteWriter buffer) {
		// Always declares all 15 fields; the mask tells the reader which ones are actually
		// present.
		buffer.writeByte((byte) 15);
		buffer.writeLong(mask);
		// The length is reserved as zero here and patched once the field bytes are known.
		int offset = buffer.getPosition();
		buffer.writeInt(0);

		if ((mask & 1L) > 0) {
			buffer.writeLong(attenderId);
		}
		if ((mask & 2L) > 0) {
			buffer.writeLong(groupId);
		}
		if ((mask & 4L) > 0) {
			buffer.writeString(name, false);
		}
		if ((mask & 8L) > 0) {
			buffer.writeString(nickname, false);
		}
		if ((mask & 0x10L) > 0) {
			buffer.writeByte(role);
		}
		if ((mask & 0x20L) > 0) {
			buffer.writeInt(level);
		}
		if ((mask & 0x40L) > 0) {
			buffer.writeInt(score);
		}
		if ((mask & 0x80L) > 0) {
			buffer.writeInt(rank);
		}
		if ((mask & 0x100L) > 0) {
			buffer.writeString(label, false);
		}
		if ((mask & 0x200L) > 0) {
			buffer.writeInt(priority);
		}
		if ((mask & 0x400L) > 0) {
			buffer.writeInt(flags);
		}
		if ((mask & 0x800L) > 0) {
			buffer.writeInt(capacity);
		}
		if ((mask & 0x1000L) > 0) {
			buffer.writeInt(quota);
		}
		if ((mask & 0x2000L) > 0) {
			buffer.writeInt(weight);
		}
		if ((mask & 0x4000L) > 0) {
			buffer.writeByte(status);
		}

		// The length counts from the slot's first byte. For example, with only attenderId set it
		// is 4 + 8 = 12.
		int endPos = buffer.getPosition();
		// Length prefix written back at its reserved slot
		ByteWriter.writeIntAt(buffer.getBuffer(), offset, (endPos - offset));
	}

}
