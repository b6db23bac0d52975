package dev.juke.network;

import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

/** Six-character lobby invite codes. */
public final class LobbyCodes {
    public static final int LENGTH = 6;
    /** Letters and digits that are hard to confuse when read aloud or copied (no 0/O, 1/I). */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private LobbyCodes() {}

    /** A fresh code that {@code taken} does not already hold. */
    public static String generate(Random random, Predicate<String> taken) {
        while (true) {
            char[] code = new char[LENGTH];
            for (int i = 0; i < LENGTH; i++) code[i] = ALPHABET.charAt(random.nextInt(ALPHABET.length()));
            String candidate = new String(code);
            if (!taken.test(candidate)) return candidate;
        }
    }

    /** The code as stored: upper case with every character that {@link #accepts} rejects removed. */
    public static String normalize(String typed) {
        if (typed == null) return "";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if (accepts(c)) code.append(c);
        }
        return code.toString().toUpperCase(Locale.ROOT);
    }

    /** True for ASCII letters of either case and digits. */
    public static boolean accepts(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }
}
