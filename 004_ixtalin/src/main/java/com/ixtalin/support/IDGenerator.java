/*
 * Produces random identifiers: a non-negative long from a random UUID's upper 64 bits, redrawn
 * while negative, or a full UUID string.
 */
package com.ixtalin.support;

import java.util.UUID;

public class IDGenerator {

    public static long produce() {
        UUID uuid = UUID.randomUUID();
        while (uuid == null || uuid.getMostSignificantBits() < 0) {
            uuid = UUID.randomUUID();
        }
        return uuid.getMostSignificantBits();
    }

    public static String produceStrongId() {
        return UUID.randomUUID().toString();
    }

}
