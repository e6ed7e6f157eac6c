/*
 * Holds public string constants for other classes and, in the nested class, turns private key
 * strings into DES SecretKey objects. Each key method takes one string's bytes, wraps them in a
 * DESKeySpec and asks a new DES SecretKeyFactory for the key; nothing is cached, so each call
 * repeats the work.
 */
package com.ixtalin;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class StatisticHelperTk {
    /**
     * These are compile-time constants, so classes that read them copy the value in when they are
     * compiled; changing one means recompiling those callers.
     */
    public static final String NativeServerController_TOKEN = "";
    public static final String GoogleAuthorizationService_CLIENT_ID = "";
    public static final String GoogleAuthorizationService_CLIENT_SECRET = "";
    public static final String LicenseService_LICENSE_SECURE_TOKEN = "";
    public static final String HolidaySchemaGoogleIntegrationService_GOOGLE_API_TOKEN = "";
    public static final String Connect_Access_Stats_TOKEN = "";
    public static final String Connect_Diagnostic_TOKEN = "";
    public static final String EXTRA_HASH = "";
    public static final String SecureRandomApiKeyGenerator_STATIC_API_TOKEN_PREFIX = "";
    public static final String AT_WRAPPER_ENCODE_KEY = "";
    public static final String MicrosoftAuthorizationService_CLIENT_ID = "";
    public static final String MicrosoftAuthorizationService_CLIENT_SECRET = "";

    // DES keys built from the constant key strings below
    public static class Kluch {
        /**
         * Each method below reads exactly one of these fields, but atld reads kl and atlk reads
         * kd, so a method's suffix does not always match its field's name.
         */
        private static final String k = "";
        private static final String kr = "";
        private static final String kl = "";
        private static final String kd = "";
        private static final String ki = "";
        private static final String kc = "";

        public static SecretKey atk() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            // getBytes uses the platform default charset, so non-ASCII key text can give different
            // bytes on different platforms; DESKeySpec uses only the first 8 bytes and throws
            // InvalidKeyException when fewer are given.
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k.getBytes()));
        }

        public static SecretKey atlr() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(kr.getBytes()));
        }

        public static SecretKey atld() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(kl.getBytes()));
        }

        public static SecretKey atlk() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(kd.getBytes()));
        }

        public static SecretKey atli() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(ki.getBytes()));
        }

        public static SecretKey atlc() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(kc.getBytes()));
        }
    }

}
