package dev.juke.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Fitting of rendered text to fixed pixel boxes.
 */
final class TextFit {
    private TextFit() {}
    private static final String ELLIPSIS = "…";

    /** The size at which text at {@code size} fits {@code maxWidth}. */
    static float fitSize(Font font, String text, float size, float maxWidth) {
        float measured = Ink.textWidth(font, text, size);
        // Shrinking is proportional because width scales linearly with size. Text 300px wide at
        // size 1.2 in a 200px box gets size 0.8. Text that already fits keeps its size.
        return measured > maxWidth ? size * maxWidth / measured : size;
    }

    /** Fit and draw centred. */
    static void fitted(GuiGraphicsExtractor g, Font f, String text, float cx, float y,
                       float maxWidth, float size, int color) {
        Ink.text(g, f, text, cx, y, fitSize(f, text, size, maxWidth), color, true);
    }

    /** Cache key including size and budget: measures must not repeat every frame. */
    private record Fit(String text, float size, float width, boolean keepEnd) {
    }

    private static final Map<Fit, String> FITS = new HashMap<>();
    private static final int MAX_FITS = 256;

    /** Cuts the end of text that is too wide, adding an ellipsis. */
    static String ellipsize(Font font, String text, float size, float maxWidth) {
        return cut(font, text, size, maxWidth, false);
    }

    /** Keeps the end of text visible, cutting from the start. */
    static String ellipsizeStart(Font font, String text, float size, float maxWidth) {
        return cut(font, text, size, maxWidth, true);
    }

    /** The longest clip of the text that, with the ellipsis, fits {@code maxWidth}. */
    private static String cut(Font f, String text, float size, float maxWidth, boolean keepEnd) {
        // Text that fits is returned as is, without any lookup in the cache.
        if (Ink.textWidth(f, text, size) <= maxWidth) return text;
        Fit key = new Fit(text, size, maxWidth, keepEnd);
        String cut = FITS.get(key);
        if (cut != null) return cut;
        // Monotone (a longer clip is never narrower), so a binary search over the
        // exact widths finds the longest fitting clip.
        int lo = 0, hi = text.length();
        while (lo < hi) {
            // Rounding up the midpoint keeps the loop moving when lo + 1 == hi. If even an empty
            // clip plus the ellipsis is too wide, lo ends at 0 and only the ellipsis is returned.
            int kept = (lo + hi + 1) / 2;
            if (Ink.textWidth(f, clip(text, kept, keepEnd), size) <= maxWidth) lo = kept;
            else hi = kept - 1;
        }
        cut = clip(text, lo, keepEnd);
        // Clearing everything at 256 entries bounds the memory held by the cache. After a clear,
        // the next frames simply re-measure their text.
        if (FITS.size() >= MAX_FITS) FITS.clear(); // bound the cache
        FITS.put(key, cut);
        return cut;
    }

    private static String clip(String text, int kept, boolean keepEnd) {
        if (keepEnd) {
            int from = text.length() - kept;
            // Never split a surrogate pair.
            if (from > 0 && from < text.length() && Character.isLowSurrogate(text.charAt(from))) from++;
            // Whitespace is trimmed next to the ellipsis so the clip does not read as "… word".
            return ELLIPSIS + text.substring(from).stripLeading();
        }
        // Cutting mid-pair would leave a lone surrogate. Drop the orphaned high
        // surrogate instead.
        if (kept > 0 && Character.isHighSurrogate(text.charAt(kept - 1))) kept--;
        return text.substring(0, kept).stripTrailing() + ELLIPSIS;
    }
}
