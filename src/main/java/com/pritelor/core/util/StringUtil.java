package com.pritelor.core.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * String helpers of the core.
 */
public class StringUtil {
    /** Letters and digits that cannot be mistaken for each other (no 0/O, 1/l/I) */
    private static final String READABLE_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * A random string of the given length made of easily readable letters and digits.
     */
    public static String randomReadableString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(READABLE_CHARS.charAt(sRandom.nextInt(READABLE_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * A random UUID drawn from a cryptographically strong generator.
     */
    public static String secureUuid() {
        return UUID.randomUUID().toString();
    }
}
