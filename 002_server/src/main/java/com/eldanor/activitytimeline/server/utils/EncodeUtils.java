package com.eldanor.activitytimeline.server.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Utils for plain text obfuscation.
 */
public class EncodeUtils {

    private static final String KEY = "c1@#$o";

    /**
     * "obscure" plain text
     * @param token plain text
     * @return obscured text
     */
    public static String encode(String token) {
        // Reverses the text and wraps it in KEY on both sides before Base64, so decode must undo
        // these steps in the opposite order.
        byte[] encodedCredentialsBytes = Base64.getEncoder().encode((KEY + new StringBuilder(token)
                .reverse()
                .toString() + KEY).getBytes());
        return new String(encodedCredentialsBytes, StandardCharsets.UTF_8);
    }

    /**
     * "unobscure" text obscured via .{@link #encode(String)}
     * @param token obscured text
     * @return decoded plain text
     */
    public static String decode(String token) {
        // Throws IllegalArgumentException if the input is not valid Base64.
        byte[] decodedCredentialsBytes = Base64.getDecoder().decode(token.getBytes());
        String decodedString = new String(decodedCredentialsBytes, StandardCharsets.UTF_8);
        // Removes every occurrence of KEY, not just the outer two, so a token that itself contains
        // KEY will not round-trip.
        return new StringBuilder(decodedString.replace(KEY, "")).reverse().toString();
    }

}
