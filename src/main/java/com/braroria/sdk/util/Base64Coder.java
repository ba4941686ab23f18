/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lower-case hex
 * characters; ParameterHelper uses it for the request check code.
 */
package com.braroria.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Base64Coder {
    private Base64Coder() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @return the MD5 of the UTF-8 bytes of str as lower-case hex
     */
    public static String getMD5HashString(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" rather than a
                // negative number, and %02x pads single digits, so 10 prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this only wraps the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
