package com.zenrenix.taxophone.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Small helpers with no better home. */
public final class Util {
    private Util() {
    }

    /** The MD5 digest of the UTF-8 text as 32 lower-case hex digits (PIN hashes). */
    public static String hash(String text) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] bytes = digest.digest((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
