package com.zensario.util;

import java.security.SecureRandom;

/**
 * Random passwords from a secure random source.
 */
public final class RandomPasswordGenerator {

    /**
     * The letters lack 'l', 'I' and 'O', and the digits lack 0 and 1.
     */
    private static final String LETTERS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";
    private static final String SYMBOLS = "!@#$%^&*-_=+";
    private static final int LENGTH = 12;

    private final SecureRandom random = new SecureRandom();

    /**
     * A 12-character password with letters, at least one digit and at least one symbol, so it
     * passes the complex-password rule (PasswordPolicy).
     */
    public final String generate() {
        char[] password = new char[LENGTH];
        String all = LETTERS + DIGITS + SYMBOLS;
        for (int i = 0; i < LENGTH; i++) {
            password[i] = all.charAt(random.nextInt(all.length()));
        }
        // one letter, one digit and one symbol at distinct random places
        int[] places = distinctPlaces(3);
        password[places[0]] = LETTERS.charAt(random.nextInt(LETTERS.length()));
        password[places[1]] = DIGITS.charAt(random.nextInt(DIGITS.length()));
        password[places[2]] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        return new String(password);
    }

    /** length random ASCII letters. */
    public final String generatePassword(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Letters only, without the digit and symbol that generate() forces. A length of 0
            // gives "", and a negative length makes the StringBuilder throw.
            result.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return result.toString();
    }

    private int[] distinctPlaces(int count) {
        int[] order = new int[LENGTH];
        for (int i = 0; i < LENGTH; i++) order[i] = i;
        for (int i = 0; i < count; i++) {
            // This is a partial Fisher–Yates shuffle. Each step picks among the places not yet
            // chosen, so the first count entries are distinct and uniformly random.
            int j = i + random.nextInt(LENGTH - i);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        // Exactly three places are returned, and only the first count entries are shuffled, so
        // generate() passes 3.
        return new int[]{order[0], order[1], order[2]};
    }
}
