/*
 * Hashes UTF-8 text with MD5 or SHA-256 and returns the digest as lowercase hex, two characters
 * per byte.
 */
package com.app.devlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String Md5(String text) {
        return digest("MD5", text);
    }

    public static String getSHA256StrJava(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Encoding as UTF-8 gives the same digest on every device, whatever its default
            // charset.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros and prints bytes unsigned: byte 10 becomes 0a and byte
                // -1 becomes ff. An MD5 result is 32 characters; a SHA-256 result is 64.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support both MD5 and SHA-256, so this path is not
            // expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
