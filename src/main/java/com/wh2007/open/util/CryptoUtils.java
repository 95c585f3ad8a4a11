package com.wh2007.open.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the first keyLen bytes of key (zero-padded) as the key; keyLen is
 * 16, 24 or 32.
 */
public class CryptoUtils {
    public static byte[] encrypt(byte[] key, byte[] data, int keyLen) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, keyLen);
    }

    public static byte[] decrypt(byte[] key, byte[] data, int keyLen) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, key, data, keyLen);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data, int keyLen) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, keyLen), "AES"));
        return cipher.doFinal(data);
    }
}
