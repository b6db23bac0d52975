// Stand-in for Minecraft's Style, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

/** How a text is drawn; the stand-in draws every text in one font, so nothing is kept. */
public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }

    public Style withFont(FontDescription font) {
        return this;
    }
}
