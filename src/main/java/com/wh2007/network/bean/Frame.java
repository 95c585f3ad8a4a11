package com.wh2007.network.bean;

/**
 * A large packet being put together from its fragments.
 */
public class Frame {
    public int packageId;
    public short type;
    public int fragmentCount;
    public int fragmentIndex;
    public byte[] payload;
}
