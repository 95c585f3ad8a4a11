/*
 * Groups a validity flag, a code, an index, a value and a byte body, with no behaviour.
 */
package com.wh2007.network.bean;

public class Record {
    public boolean valid;
    public short code;
    public short index;
    public int value;
    public byte[] body;
}
