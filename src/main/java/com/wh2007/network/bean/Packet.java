/*
 * Carries one typed frame in which only the first length bytes of data count.
 */
package com.wh2007.network.bean;

public class Packet {
    public int length;
    public short type;
    public byte[] data;
}
