package com.wh2007.network.bean;

/**
 * Plain field holder; nothing checks that length matches the payload size.
 */
public class Frame {
    public int length;
    public short type;
    public byte flagA;
    public byte flagB;
    public byte[] payload;
}
