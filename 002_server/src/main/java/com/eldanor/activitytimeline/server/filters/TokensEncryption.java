/*
 * Generates random API tokens and key strings from a fixed character set using one shared
 * SecureRandom, and hashes tokens with BCrypt for storage and later checks.
 */
package com.eldanor.activitytimeline.server.filters;

import java.security.SecureRandom;

import org.mindrot.jbcrypt.BCrypt;

public class TokensEncryption {

	/**
	 * Tokens have 35 characters, each drawn from TOKEN_CHARACTERS.
	 */
	private static final int TOKEN_LENGTH = 35;
	private static final String TOKEN_CHARACTERS = "9857345728hfdjasfbvjfnkasdnkdsfasdfgnkj123456789";
	private static final String TOKEN_MAIN_SALT = "$2a$10$GABdIGayuamyUaAO1gXa6u";

	/**
	 * Because the salt is fixed, the same plain token always gives the same hash string.
	 */
	public static String hashToken(String plainToken){
		return BCrypt.hashpw(plainToken, TOKEN_MAIN_SALT);
	}

	/**
	 * BCrypt reads the salt from hashedToken itself, so this also checks hashes made with a
	 * different salt.
	 */
	public static boolean checkToken(String plainToken, String hashedToken){
		return BCrypt.checkpw(plainToken, hashedToken);
	}

	public static String generateKeyForToken(String username) {
		// Sixteen random characters plus the "atl_" prefix make a 20-character key.
		StringBuilder key = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			key.append(TOKEN_CHARACTERS.charAt(rnd.nextInt(TOKEN_CHARACTERS.length())));
		}
		return "atl_" + key;
	}

	public static String generateToken() {
		StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
		for (int i = 0; i < TOKEN_LENGTH; i++)
			sb.append(TOKEN_CHARACTERS.charAt(rnd.nextInt(TOKEN_CHARACTERS.length())));
		return sb.toString();
	}

	private static final SecureRandom rnd = new SecureRandom();
}
