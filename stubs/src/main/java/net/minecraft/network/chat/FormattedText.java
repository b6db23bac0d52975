// Stand-in for Minecraft's FormattedText, written from Juke's calls; not the game's code.
package net.minecraft.network.chat;

/** A text with a style, as fonts measure and draw it. */
public interface FormattedText {
    String getString();

    default Style getStyle() {
        return Style.EMPTY;
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public Style getStyle() {
                return style;
            }
        };
    }
}
