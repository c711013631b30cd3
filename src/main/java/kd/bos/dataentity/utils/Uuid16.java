/*
 * Makes random 16-character ids. Each character is drawn uniformly with SecureRandom from 62
 * digits and ASCII letters. The id is fixed at creation and returned by toString.
 */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

/**
 * A random 16-character id of digits and letters.
 */
public class Uuid16 {
    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] id = new char[16];
        // 62 choices per character give 62^16 possible ids.
        for (int i = 0; i < id.length; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new Uuid16(new String(id));
    }

    @Override
    public String toString() {
        return value;
    }
}
