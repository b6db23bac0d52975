// Stand-in for Minecraft's Style, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

/** How a text is drawn; only the font is kept. */
public record Style(FontDescription getFont) {
    public static final Style EMPTY = new Style(FontDescription.DEFAULT);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
