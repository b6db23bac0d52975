/*
 * Caches formatted number text per instance and reformats only when the value or the game's
 * selected language changes. Each formatter packs its input into one long key and calls stale,
 * which compares that key and the current Locale with the last ones used. The Locale is shared by
 * all instances and rebuilt only when the language code changes.
 */
package dev.juke.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/** A cached formatted number, reformatted only when the value or the game language changes. */
final class NumberText {
    private static String languageCode;
    private static Locale locale = Locale.ROOT;

    private long key;
    private Locale formattedIn;
    private String text = "";

    private NumberText() {}

    static NumberText create() { return new NumberText(); }

    static NumberText[] row(int count) {
        NumberText[] row = new NumberText[count];
        for (int i = 0; i < count; i++) row[i] = create();
        return row;
    }

    static Locale locale() {
        String current = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!current.equals(languageCode)) {
            languageCode = current;
            // Language codes use underscores, as in en_us; replacing them with hyphens makes them
            // parse as language tags.
            locale = Locale.forLanguageTag(current.replace('_', '-'));
        }
        return locale;
    }

    private boolean stale(long next) {
        Locale current = locale();
        // Locales are compared by reference, which holds because locale() returns the same object
        // until the language changes.
        if (formattedIn == current && next == key) return false;
        formattedIn = current;
        key = next;
        return true;
    }

    String grouped(long value) {
        if (stale(value)) text = String.format(locale(), "%,d", value);
        return text;
    }

    String percentage(double value) {
        if (stale(Double.doubleToLongBits(value))) text = String.format(locale(), "%.1f%%", value);
        return text;
    }

    String wholePercent(int value) {
        if (stale(value)) text = value + "%";
        return text;
    }

    String plain(long value) {
        if (stale(value)) text = Long.toString(value);
        return text;
    }

    String times(long value) {
        if (stale(value)) text = "x" + value;
        return text;
    }

    String fraction(int numerator, int denominator) {
        // The numerator goes in the high 32 bits and the denominator's bits in the low 32, so 3 /
        // 4 gives key 0x0000000300000004.
        long next = ((long) numerator << 32) | (denominator & 0xffff_ffffL);
        if (stale(next)) text = numerator + " / " + denominator;
        return text;
    }
}
