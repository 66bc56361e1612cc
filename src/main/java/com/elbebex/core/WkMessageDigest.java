/*
 * Hashing helpers for request signing. sign sorts the parameters by name, joins their values with
 * no separators, appends the key and hashes the result with MD5. toHex and fromHex convert between
 * bytes and the upper-case hex that signatures and cipher text travel in.
 */
package com.elbebex.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The request signature: MD5 over the parameters' values in the order of their names, then the key.
 */
public class WkMessageDigest {

    public static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders names by String.compareTo, so {pid=7, appId=A} always gives "A"
        // + "7" + key, however the caller's map iterates; a null name would throw.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping "sign" lets a received form be checked by signing it as it arrived,
            // signature field included; null values add nothing.
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                sb.append(entry.getValue());
            }
        }
        sb.append(key);
        return md5(sb.toString());
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b & 0xff turns a negative byte into 0 to 255, so -1 gives "FF" and not a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        // An odd-length string loses its last character, and a pair that isn't hex throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
