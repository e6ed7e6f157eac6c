package com.ixtalin;

/**
 * Utilities for working with Strings. Replaces characters that lie above
 * LAST_3_BYTE_UTF_CHAR or are not valid code points.
 */
public class CharUtils {

	public static final String REPLACEMENT_CHAR = "\uFFFD";
	public static final String LAST_3_BYTE_UTF_CHAR = "\uFFFF";

	public static String toValid3ByteUTF8String(String str) {
		if (str != null) {
			final int length = str.length();
			final StringBuilder b = new StringBuilder(length);
			int offset = 0;
			while (offset < length) {
				final int codepoint = str.codePointAt(offset);
				if (codepoint > LAST_3_BYTE_UTF_CHAR.codePointAt(0)) {
					b.append(REPLACEMENT_CHAR);
				} else {
					if (Character.isValidCodePoint(codepoint)) {
						b.appendCodePoint(codepoint);
					} else {
						b.append(REPLACEMENT_CHAR);
					}
				}
				offset += Character.charCount(codepoint);
			}
			return b.toString();
		} else {
			return null;
		}
	}
}
