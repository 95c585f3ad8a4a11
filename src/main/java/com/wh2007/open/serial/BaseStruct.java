package com.wh2007.open.serial;

import com.wh2007.open.util.ByteWriter;

/**
 * Base of the masked wire structs that name their presence mask "mask": bit n marks field n as
 * carried.
 */
public abstract class BaseStruct {
    protected long mask = 0;

    public abstract void serialize(ByteWriter buffer);

    public abstract void deserialize(ByteWriter buffer);

    /**
     * True when the field's bit is clear. Every caller copies a field under
     * {@code !isFieldUnset(bit)}, i.e. when the field is carried.
     */
    public boolean isFieldUnset(long bit) {
        return (mask & bit) == 0;
    }
}
