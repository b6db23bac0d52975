// Stand-in for Minecraft's Font, written from Juke's calls; not the game's code.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

/** The game font with fixed metrics: every character is 6 wide and a line is 9 high (GUI units). */
public final class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }
}
