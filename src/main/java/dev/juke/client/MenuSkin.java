package dev.juke.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

/** The menu's shared painting: the fixed palette, the grassy strip, and the cell-fill widgets. */
final class MenuSkin {
    static final int GREEN = 0xFF289361;
    static final int DEEP = 0xFF1D6647;
    static final int LIGHT = 0xFF2B9C68;
    static final int EDGE = 0xFF14412D;
    static final int LIME = 0xFF3DF58C;
    static final int OUTLINE = 0xFF0F3324;
    static final int WHITE = 0xFFFFFFFF;
    static final int SOFT = 0xFFE5F6EC;
    static final int CORAL = 0xFFFF7E8A;
    static final int DIM = 0xFFA0DCBE;
    static final int ERROR = 0xFFFFA8B0;

    /** Largest size of a panel's slanted bottom-right cut. */
    private static final float CUT = 56;

    /** Grass strip texture drawn along a panel's top edge. */
    private static final Identifier GRASS = Identifier.fromNamespaceAndPath("juke",
        "textures/gui/menu/grass_strip.png");
    private static final int GRASS_TINT = 0xFF62D494;

    static final int[][] RIM = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    static final int[][] RIM_FULL = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    static final int[][] RIM_WIDE = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** Slider trough inset, knob size, and the height from which a toggle uses the wider inset. */
    static final float SLIDER_INSET = 6;

    private static final float KNOB_W = 8;
    private static final float KNOB_INSET = 3;
    private static final float TALL_CONTROL = 30;
    private static final float TOGGLE_INSET = 6;
    private static final float SHORT_TOGGLE_INSET = 4;

    private MenuSkin() {
    }

    /** A green plate with a slanted bottom-right cut and a grass strip along the top. */
    static void panel(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        // The cut is at most a quarter of the height, so short panels keep their body; a 120-high
        // panel gets a 30 cut.
        float cut = Math.min(CUT, h / 4);
        Ink.rect(g, x, y, w, h - cut, GREEN);
        // Fills the triangle-trimmed strip under the body so the bottom-right corner slants by cut
        // on both axes.
        Ink.quad(g, x, x + w, x, x + w - cut, y + h - cut, y + h, GREEN);
        // Panels shorter than 150 get a thinner grass strip.
        Ink.strip(g, GRASS, x, y, w, 16, 4, h < 150 ? 2 : 4, GRASS_TINT);
    }

    /** A frame ring with the face inset by 3 on every side. */
    static void framed(GuiGraphicsExtractor g, float x, float y, float w, float h, int rim, int face) {
        Ink.rect(g, x, y, w, h, rim);
        Ink.rect(g, x + 3, y + 3, w - 2 * 3, h - 2 * 3, face);
    }

    /** A framed row in two tones of green, brighter when focused. */
    static void row(GuiGraphicsExtractor g, float x, float y, float w, float h, boolean focused) {
        Ink.rect(g, x, y, w, h, focused ? LIME : EDGE);
        Ink.rect(g, x + 3, y + 3, w - 2 * 3, h - 2 * 3,
            focused ? LIGHT : DEEP);
    }

    /** White glyphs set in their own dark outline — legibility without a backplate. */
    static void outlined(GuiGraphicsExtractor g, Font font, String text, float x, float y, float scale,
                         int color, boolean centered) {
        float left = centered ? x - Ink.textWidth(font, text, scale) / 2 : x;
        // Draws the text offset by one unit in each of the four RIM directions in the outline
        // colour, then the real text on top.
        for (int[] d : RIM) Ink.displayText(g, font, text, left + d[0], y + d[1], scale, OUTLINE, false);
        Ink.displayText(g, font, text, left, y, scale, color, false);
    }

    /** A slider: row-toned trough, green fill, and a white knob centered on the fill's end. */
    static void slider(GuiGraphicsExtractor g, float x, float y, float w, float h, float value, boolean focused) {
        row(g, x, y, w, h, focused);
        // The fill spans the trough inside the inset; value is clamped, so 0.5 on a 112-wide
        // slider ends at x + 6 + 50.
        float fillRight = x + SLIDER_INSET + (w - 2 * SLIDER_INSET) * Math.clamp(value, 0, 1);
        Ink.rect(g, x + SLIDER_INSET, y + SLIDER_INSET, fillRight - x - SLIDER_INSET, h - 2 * SLIDER_INSET, GREEN);
        Ink.rect(g, fillRight - KNOB_W / 2, y + KNOB_INSET, KNOB_W, h - 2 * KNOB_INSET, WHITE);
    }

    /** Inverse of the slider's knob geometry — the value that centers the knob on this cursor. */
    static float sliderFraction(float cursorX, float x, float w) {
        // Mirrors slider(): with w 112 a cursor at x + 56 gives 50 / 100 = 0.5. The width must
        // exceed 12 or the divisor is not positive.
        return Math.clamp((cursorX - x - SLIDER_INSET) / (w - 2 * SLIDER_INSET), 0, 1);
    }

    /** Two-segment toggle: the filled half is green on the off side and lime on the on side,
     *  with the yes/no label centered on that half. */
    static void toggle(GuiGraphicsExtractor g, Font font, float x, float y, float w, float h, boolean on,
                       boolean focused, float scale) {
        float inset = h >= TALL_CONTROL ? TOGGLE_INSET : SHORT_TOGGLE_INSET;
        float half = w / 2;
        row(g, x, y, w, h, focused);
        Ink.rect(g, on ? x + half : x + inset, y + inset, half - inset, h - 2 * inset,
            on ? LIME : GREEN);
        outlined(g, font, I18n.get(on ? "gui.juke.config.yes" : "gui.juke.config.no"),
            x + (on ? 1.5f * half : half / 2), Ink.textTop(y, h, scale), scale, WHITE, true);
    }

    /** Panel titles in the outlined display face. */
    static void title(GuiGraphicsExtractor g, Font font, String text, float centerX, float y) {
        outlined(g, font, text, centerX, y, 1.9f, WHITE, true);
    }
}
