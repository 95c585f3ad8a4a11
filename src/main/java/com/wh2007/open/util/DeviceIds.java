package com.wh2007.open.util;

import java.net.Inet4Address;
import java.net.InetSocketAddress;

/**
 * Ids exchanged with the server, and unsigned conversions. A device id is
 * {@code owner << 24 | type << 16 | index}: owner (a user id, at most 40 bits) in the high bits,
 * an 8-bit type (0 media group, 1 camera video, 3 audio, 7 shared file, 15 never rendered) and a
 * 16-bit index. A user id made of two ids is {@code high << 32 | low}.
 */
public class DeviceIds {
    public static long makeDeviceId(long ownerId, byte type, long index) {
        return (ownerId << 24) | ((type & 0xFFL) << 16) | (index & 0xFFFFL);
    }

    public static long toUserId(long deviceId) {
        return deviceId >>> 24;
    }

    public static int typeOf(long deviceId) {
        return (int) ((deviceId >>> 16) & 0xFF);
    }

    public static long makeUserId(long highId, long lowId) {
        return (highId << 32) | (lowId & 0xFFFFFFFFL);
    }

    public static String describe(long deviceId) {
        return toUserId(deviceId) + "/" + typeOf(deviceId) + "/" + (deviceId & 0xFFFF);
    }

    /** A 16-bit code or length read as unsigned, e.g. -4527 gives 61009. */
    public static int toResultCode(short code) {
        return code & 0xFFFF;
    }

    /** An unsigned 32-bit millisecond value widened to long. */
    public static long toMillis(int value) {
        return value & 0xFFFFFFFFL;
    }

    /** Number of bits set in a video device mask. */
    public static int getVideoCount(int mask) {
        return Integer.bitCount(mask);
    }

    /** The IPv4 address as a big-endian int, 0 when there is none. */
    public static int toIpValue(InetSocketAddress address) {
        if (address == null || !(address.getAddress() instanceof Inet4Address)) {
            return 0;
        }
        return ByteWriter.peekInt(address.getAddress().getAddress(), 0);
    }
}
