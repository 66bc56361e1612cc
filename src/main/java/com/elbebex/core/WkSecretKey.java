/*
 * Wraps request and response payloads in AES. cipher builds a new Cipher on each call from the
 * UTF-8 bytes of the key and iv, and encrypt and decrypt run it once over the whole array. The
 * String forms convert through WkMessageDigest's hex helpers and log failures, answering null or
 * an empty string instead of throwing.
 */
package com.elbebex.core;

import com.bluefay.log.Logger;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with a 16-character key and iv; the cipher text travels as upper-case hex.
 */
public class WkSecretKey {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // AES needs a 16, 24 or 32 byte key and CBC needs a 16 byte iv; with any other length,
        // init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public static byte[] encrypt(byte[] data, String key, String iv) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String key, String iv) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    /** null when the key or iv can't be used */
    public static String encryptAES(String src, String key, String iv) {
        try {
            // A null src also throws inside the try, so it too ends as null.
            return WkMessageDigest.toHex(encrypt(src.getBytes(StandardCharsets.UTF_8), key, iv));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /** "" when the text is no cipher text of this key and iv */
    public static String decryptAES(String src, String key, String iv) {
        if (src == null) {
            return "";
        }
        try {
            // Cipher text whose length isn't a multiple of 16 throws IllegalBlockSizeException,
            // which the catch handles in the same way as a padding failure.
            return new String(decrypt(WkMessageDigest.fromHex(src), key, iv), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }
}
