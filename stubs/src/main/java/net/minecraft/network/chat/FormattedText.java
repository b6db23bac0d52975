// Stand-in for Minecraft's FormattedText, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

/** A text with a style, as fonts measure and draw it (the stand-in's font has one style). */
public interface FormattedText {
    String getString();

    static FormattedText of(String text, Style style) {
        return () -> text;
    }
}
