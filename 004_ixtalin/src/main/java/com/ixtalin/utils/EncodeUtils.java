/*
 * Reversibly obscures a string. encode reverses it, puts SECRET_LEADING before and after it, and
 * Base64-encodes the bytes. decode Base64-decodes, strips the marker and reverses the text back.
 */
package com.ixtalin.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Util to encode and decode using base Encoder and Decoder
 */
public class EncodeUtils {

    private static final String SECRET_LEADING = "c1@#$o";

    public static String encode(String token) {
        byte[] encodedBytes = Base64.getEncoder()
                .encode((SECRET_LEADING + new StringBuilder(token).reverse().toString() + SECRET_LEADING).getBytes());
        return new String(encodedBytes, StandardCharsets.UTF_8);
    }

    public static String decode(String token) {
        byte[] decodedBytes = Base64.getDecoder().decode(token.getBytes());
        String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
        // For example, "abc" is encoded from marker+"cba"+marker, and decoding removes the marker
        // and then reverses "cba" back to "abc". A null token throws NullPointerException.
        return new StringBuilder(decodedString.replace(SECRET_LEADING, "")).reverse().toString();
    }

}
