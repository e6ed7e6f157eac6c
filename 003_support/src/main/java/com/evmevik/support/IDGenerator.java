package com.evmevik.support;

import java.util.UUID;

public class IDGenerator {
	/**
	 * Returns the high 64 bits of a random UUID, always zero or positive.
	 */
	public static long produce() {
		UUID uuid = UUID.randomUUID();
		// keep drawing until the high bits give a non-negative id
		while(uuid == null || uuid.getMostSignificantBits() < 0) {
			// About half of the draws are rejected, so two are expected on average.
			uuid = UUID.randomUUID();
		}
		return uuid.getMostSignificantBits();
	}
}
