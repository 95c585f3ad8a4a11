package com.wh2007.open.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text digest used as cipher key and as the password sent at login: lower-case hex MD5.
 */
public class CipherHelper {
    public String encode(byte[] data, int len) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(java.util.Arrays.copyOf(data, len));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
