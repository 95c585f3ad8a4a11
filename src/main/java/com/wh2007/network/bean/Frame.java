package com.wh2007.network.bean;

/**
 * Plain field holder; nothing checks that length matches the payload size.
 */
public class Frame {
    public int length;
    public short type;
    public int flagA;
    public int flagB;
    public byte[] payload;
}
