/*
 * A lazily created singleton that holds one SHA-256 MessageDigest and turns byte arrays into
 * uppercase hex digests. getInstance is synchronized so only one instance is built.
 * convertToSHAString is synchronized too, because every caller shares that one MessageDigest and
 * it keeps internal state.
 */
package com.dorvitra.index.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class, contains common utility methods here
 */
public class Utility {

    private static Utility self = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(Utility.class);

    public static final int MAX_DOC_ID_LENGTH = 512;

    private MessageDigest digest = null;

    private Utility() {
        this.initialize();
    }

    public static synchronized Utility getInstance() {
        if (self == null) {
            self = new Utility();
        }

        return self;
    }

    /**
     * Public, so it can be called again to replace the digest. If the algorithm is unavailable,
     * the field keeps its previous value, and if that is null, convertToSHAString returns null.
     */
    public void initialize() {
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("initialize(), unable to initialize Message Digest's object, Exception : ", e);
        }
    }

    public synchronized String convertToSHAString(byte[] source) {
        if (this.digest == null) {
            return null;
        }

        final byte[] messageDigest = this.digest.digest(source);
        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < messageDigest.length; i++) {

            // "%02X" writes two uppercase hex digits per byte, so byte -1 becomes "FF" and
            // SHA-256's 32 bytes yield 64 characters.
            hexString.append(String.format("%02X", messageDigest[i]));

        }

        return hexString.toString();
    }

}
