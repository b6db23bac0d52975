package dev.juke.client;

import dev.juke.render.LayerBudget;
import dev.juke.render.RenderMath;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Flat 2D drawing helpers on the GUI extractor, in GUI pixels. Shapes are raw
 * fills, text uses the bundled display font, and each emitted element first
 * asks {@link #layer} for a stratum of its own within the frame's budget.
 */
public final class Ink {
    public static final int WHITE = 0xFFFFF9F0;
    public static final int DARK = 0xFF16152D;
    public static final int BROKEN = 0xFF777386;
    public static final int HUD_FRAME = 0xFF0F1210;
    public static final int HUD_TRIM = 0xFF9BA89F;
    public static final int HUD_TRACK = 0xF0111412;
    public static final int HUD_LINE = 0x55707973;
    public static final int HUD_WELL = 0xFF1F2522;
    public static final int HUD_WELL_DEEP = 0xFF151A17;
    public static final int CYAN = 0xFF7EE8F2;
    public static final int MINT = 0xFFB3EBAA;
    public static final int GOLD = 0xFFFFE49A;
    public static final int LILAC = 0xFFD6B8FF;
    /** Lane colours, in lane order (cyan, mint, gold, lilac). */
    public static final int[] LANES = {CYAN, MINT, GOLD, LILAC};
    public static final int OVERLAY = 0xD9070B18;
    public static final int AMBER = 0xFFFFD36A;
    /** Level colours; index 0 is fully transparent. */
    public static final int[] LEVEL = {0, 0xFF78E3EA, 0xFF8DE0B2, 0xFFFFD36A, 0xFFFFA27C, 0xFFFF93BD};

    /** The bundled display and star fonts. */
    private static final FontDescription DISPLAY = new FontDescription.Resource(Identifier.fromNamespaceAndPath("juke", "display"));
    private static final FontDescription STARS = new FontDescription.Resource(Identifier.fromNamespaceAndPath("juke", "stars"));

    private static final Style DISPLAY_STYLE = Style.EMPTY.withFont(DISPLAY);

    private static final Component FILLED_STAR = Component.literal("\uE000").withStyle(s -> s.withFont(STARS));

    private static final Component OUTLINED_STAR = Component.literal("\uE001").withStyle(s -> s.withFont(STARS));

    /** Per-frame budget deciding which elements get a stratum of their own; reset in {@link #newFrame}. */
    private static final LayerBudget BUDGET = new LayerBudget();

    /** Height of one text line at scale 1; {@link #textTop} uses it to centre a text cell inside a box. */
    public static final float LINE_HEIGHT = 9f;

    private Ink() {
    }

    /** Resets the per-frame layer budget; call at the start of each frame. */
    public static void newFrame() {
        BUDGET.reset();
    }

    /**
     * Top y putting a {@code LINE_HEIGHT * size}-tall text cell dead centre of a
     * {@code boxHeight}-tall box at {@code boxTop}.
     */
    public static float textTop(float boxTop, float boxHeight, float size) {
        return boxTop + (boxHeight - LINE_HEIGHT * size) / 2f;
    }

    /** Moves to a new stratum when the frame's budget allows it. */
    private static void layer(GuiGraphicsExtractor g) {
        if (BUDGET.submit()) {
            g.nextStratum();
        }
    }

    /** Open a pose-transform scope. Pair with {@link #pop}. */
    public static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    /** Close the most recent {@link #push} scope. */
    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** Translate subsequent drawing by ({@code x},{@code y}) px, inside a {@link #push} scope. */
    public static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    /** Uniformly scale subsequent drawing by {@code s} about the current origin, inside a {@link #push} scope. */
    public static void scale(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s);
    }

    /** Anisotropically scale subsequent drawing by ({@code sx},{@code sy}) about the current origin, inside a {@link #push} scope. */
    public static void scale(GuiGraphicsExtractor g, float sx, float sy) {
        g.pose().scale(sx, sy);
    }

    /** Rotate subsequent drawing by {@code radians} about the current origin, inside a {@link #push} scope. */
    public static void rotate(GuiGraphicsExtractor g, float radians) {
        g.pose().rotate(radians);
    }

    /** The single textured blit used by every image draw here. */
    private static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y,
                             float u, float v, int width, int height,
                             int uWidth, int vHeight, int textureW, int textureH, int color) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, uWidth, vHeight, textureW, textureH, color);
    }

    /** Filled rectangle at ({@code x},{@code y}) of {@code w}x{@code h}, {@code color}, rounded to whole px. */
    public static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, int color) {
        fill(g, Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), color);
    }

    /** One fill call at absolute pixel bounds: the only place {@link GuiGraphicsExtractor#fill} is reached, always behind its own {@link #layer}. */
    private static void fill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        layer(g);
        g.fill(x0, y0, x1, y1, color);
    }

    /** Whole {@code texSize} square texture drawn {@code size}x{@code size} at ({@code x},{@code y}). Full-texture UV. */
    public static void image(GuiGraphicsExtractor g, Identifier texture, float x, float y, float size, int texSize) {
        layer(g);
        blit(g, texture, Math.round(x), Math.round(y), 0f, 0f, Math.round(size), Math.round(size), texSize, texSize, texSize, texSize, -1);
    }

    /** Whole {@code texW} x {@code texH} texture drawn {@code w}x{@code h} at ({@code x},{@code y}) with a tint colour. */
    public static void sprite(GuiGraphicsExtractor g, Identifier texture, float x, float y, float w, float h,
                              int texW, int texH, int tint) {
        layer(g);
        blit(g, texture, Math.round(x), Math.round(y), 0f, 0f, Math.round(w), Math.round(h), texW, texH, texW, texH, tint);
    }

    /**
     * Tiles of the {@code texW} x {@code texH} texture, each scaled by {@code seg},
     * along a horizontal run, the last one cropped to the exact width instead of
     * stretched.
     */
    public static void strip(GuiGraphicsExtractor g, Identifier texture, float x, float y, float totalW,
                             int texW, int texH, int seg, int tint) {
        // Each tile covers texW * seg screen px; the loop runs zero times when the rounded width
        // is 0 or negative. With texW 4, seg 2 and a width of 19, the tiles are 8, 8 and 3 px.
        int x0 = Math.round(x), y0 = Math.round(y), total = Math.round(totalW), step = texW * seg;
        for (int dx = 0; dx < total; dx += step) {
            // The last tile is cropped to what remains of the run, here 3 px, rather than
            // stretched to a full step.
            int partW = Math.min(step, total - dx);
            layer(g);
            // The source width is partW / seg in texels, at least 1 so a crop narrower than seg
            // still samples one column. A 3 px crop at seg 2 reads 1 texel.
            blit(g, texture, x0 + dx, y0, 0f, 0f, partW, texH * seg, Math.max(1, partW / seg), texH, texW, texH, tint);
        }
    }

    /**
     * The top {@code visible} fraction (0-1] of the {@code texW} x {@code texH} texture,
     * anchored right-side-up at ({@code x},{@code y}) and drawn {@code w} x ({@code h}*visible)
     * screen px.
     */
    public static void spriteTop(GuiGraphicsExtractor g, Identifier texture, float x, float y,
                                 float w, float h, int texW, int texH, float visible, int tint) {
        layer(g);
        // Screen height and source height are both cut by the same fraction, so the visible part
        // keeps its scale. Each is held to at least 1 px so a tiny fraction still draws a sliver.
        blit(g, texture, Math.round(x), Math.round(y), 0f, 0f, Math.round(w), Math.max(1, Math.round(h * visible)),
                texW, Math.max(1, Math.round(texH * visible)), texW, texH, tint);
    }

    /**
     * The head of a 64x64 player skin texture at ({@code x},{@code y}) px,
     * {@code size} px square: face (UV 8,8) plus hat overlay (UV 40,8).
     */
    public static void playerHead(GuiGraphicsExtractor g, Identifier skin, float x, float y, float size) {
        final int xi = Math.round(x), yi = Math.round(y), si = Math.round(size);
        layer(g);
        blit(g, skin, xi, yi, 8f, 8f, si, si, 8, 8, 64, 64, -1);
        // The hat layer is drawn 1/16 of the head size (at least 1 px) larger on
        // every side so it sits over the face.
        layer(g);
        // At a size of 32 the bleed is 2 px, so the 8x8 hat region is drawn 36 px square at an
        // offset of -2.
        int bleed = Math.max(1, Math.round(size / 16f));
        blit(g, skin, xi - bleed, yi - bleed, 40f, 8f, si + 2 * bleed, si + 2 * bleed, 8, 8, 64, 64, -1);
    }

    /**
     * Display-font labels cached by text, so each distinct string is styled once.
     * The cache is cleared wholesale once it reaches {@link #MAX_LABELS} entries.
     */
    private static final Map<String, Component> LABELS = new HashMap<>();
    private static final int MAX_LABELS = 512;

    /** The shared styled label for {@code s}: the display-font component, allocated once per distinct string. */
    public static Component displayLabel(String s) {
        Component hit = LABELS.get(s);
        if (hit != null) return hit;
        // Clearing everything at the cap bounds memory without tracking usage. Labels handed out
        // earlier stay valid, because they are only dropped from the map.
        if (LABELS.size() >= MAX_LABELS) LABELS.clear();
        hit = Component.literal(s).withStyle(st -> st.withFont(DISPLAY));
        LABELS.put(s, hit);
        return hit;
    }

    /** Width in GUI px of {@code s} rendered in the display font at scale {@code size}. */
    public static float textWidth(Font font, String s, float size) {
        return font.width(FormattedText.of(s, DISPLAY_STYLE)) * size;
    }

    /** Draws {@code s} in the display font at scale {@code size}, optionally centred on {@code x}. */
    public static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y,
                            float size, int color, boolean centered) {
        drawText(g, font, displayLabel(s), x, y, size, color, centered);
    }

    /** Same as {@link #text}. */
    public static void displayText(GuiGraphicsExtractor g, Font font, String s, float x, float y,
                                   float size, int color, boolean centered) {
        text(g, font, s, x, y, size, color, centered);
    }

    /** Draws a styled label translated to ({@code x},{@code y}) and scaled by {@code size}, with shadow. */
    private static void drawText(GuiGraphicsExtractor g, Font font, Component line,
                                 float x, float y, float size, int color, boolean centered) {
        layer(g);
        push(g);
        translate(g, x, y);
        scale(g, size);
        int width = font.width(line);
        label(g, font, line, centered ? -width / 2 : 0, color, true);
        pop(g);
    }

    /** Emits one text line at ({@code x}, 0) in the current transform. */
    private static void label(GuiGraphicsExtractor g, Font font, Component line, int x, int color, boolean shadow) {
        g.text(font, line, x, 0, color, shadow);
    }

    /** Draws the {@code stack}'s item icon at ({@code x},{@code y}). */
    public static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }

    /** Square of side {@code s} rotated 45 degrees, centred at ({@code cx},{@code cy}), in {@code color}. */
    public static void diamond(GuiGraphicsExtractor g, float cx, float cy, float s, int color) {
        push(g);
        translate(g, cx, cy);
        rotate(g, (float) Math.PI / 4f);
        rect(g, -s / 2f, -s / 2f, s, s, color);
        pop(g);
    }

    /** The eight vanilla spark particle frames. */
    private static final Identifier[] SPARKS = IntStream.range(0, 8)
            .mapToObj(i -> Identifier.fromNamespaceAndPath("minecraft", "textures/particle/spark_" + i + ".png"))
            .toArray(Identifier[]::new);

    /**
     * One frame of {@link #SPARKS} centred at ({@code cx},{@code cy}), drawn
     * {@code size * 2.6} px square and tinted; {@code frame} wraps, negative values too.
     */
    public static void spark(GuiGraphicsExtractor g, float cx, float cy, float size, int tint, int frame) {
        float q = size * 2.6f;
        sprite(g, SPARKS[Math.floorMod(frame, SPARKS.length)], cx - q / 2f, cy - q / 2f, q, q, 8, 8, tint);
    }

    // Widest star glyph advance, cached for the last font asked.
    private static Font advanceFont;
    private static int advance;

    private static float starAdvance(Font font, float size) {
        // This is an identity check, so the advance is only recomputed when a different Font
        // instance is passed.
        if (font != advanceFont) {
            advanceFont = font;
            // The wider of the two glyphs sets the pitch, so filled and outlined stars share the
            // same cell width.
            advance = Math.max(font.width(FILLED_STAR), font.width(OUTLINED_STAR));
        }
        return advance * size;
    }

    /** Width of a five-star row at {@code size} with {@code gap} between stars, from the glyph advance. */
    public static float starRatingWidth(Font font, float size, float gap) {
        return 5 * starAdvance(font, size) + 4 * gap;
    }

    /**
     * The size, capped at {@code upTo} and never negative, at which five stars
     * and their gaps fit {@code width}; inverts {@link #starRatingWidth}.
     */
    public static float starSizeFor(Font font, float width, float gap, float upTo) {
        // Five advances at scale s measure starAdvance(font, 5) * s, so dividing the space left
        // after the four gaps by that value gives s. With an advance of 9, a width of 60 and a gap
        // of 3, the result is (60 - 12) / 45, about 1.07, before the cap.
        return Math.max(0, Math.min(upTo, (width - 4 * gap) / starAdvance(font, 5f)));
    }

    /** Draws the filled star glyph at ({@code cx},{@code cy}) scaled by {@code size}, in {@code color}, without shadow. */
    public static void star(GuiGraphicsExtractor g, Font font, float cx, float cy, float size, int color) {
        layer(g);
        push(g);
        translate(g, cx, cy);
        scale(g, size);
        label(g, font, FILLED_STAR, 0, color, false);
        pop(g);
    }

    /** The vanilla nether star item texture. */
    private static final Identifier NETHER_STAR =
            Identifier.fromNamespaceAndPath("minecraft", "textures/item/nether_star.png");

    /** The bundled nether star outline, drawn for unfilled stars. */
    private static final Identifier NETHER_STAR_OUTLINE =
            Identifier.fromNamespaceAndPath("juke", "textures/gui/menu/nether_star_outline.png");

    /**
     * Five nether-star sprites in a row centred on {@code cx}: the first {@code filled}
     * (clamped to 0..5) solid in {@code filledTint}, the rest outlined in {@code unfilledTint},
     * spaced at {@link #starRatingWidth}'s advance pitch and centred on the text line at {@code cy}.
     */
    public static void starRating(GuiGraphicsExtractor g, Font font, float cx, float cy, int filled, float size, float gap,
                                  int filledTint, int unfilledTint) {
        float advance = starAdvance(font, size);
        // Each sprite is drawn 20% larger than its advance cell, so neighbouring stars overlap
        // slightly.
        float drawn = advance * 1.2f;
        float sx = cx - starRatingWidth(font, size, gap) / 2f;
        for (int i = 0; i < 5; i++) {
            // Clamping makes out-of-range counts safe: a negative count shows all stars outlined
            // and a count above 5 shows all filled.
            boolean on = i < Math.max(0, Math.min(5, filled));
            // Each sprite is 1.2x its advance, so recentre it on its advance cell.
            sprite(g, on ? NETHER_STAR : NETHER_STAR_OUTLINE, sx - (drawn - advance) / 2f, cy + 4.5f * size - drawn / 2f, drawn, drawn, 16, 16, on ? filledTint : unfilledTint);
            sx += advance + gap;
        }
    }

    /** Blends two ARGB colours by {@code t}. */
    public static int mix(int a, int b, float t) {
        return RenderMath.mix(a, b, t);
    }

    /** Returns {@code rgb} with the alpha byte forced to {@code alpha}. */
    public static int withAlpha(int rgb, int alpha) {
        return RenderMath.withAlpha(rgb, alpha);
    }

    /**
     * A screen-space quad with {@code leftTop}--{@code rightTop} along {@code topY} and
     * {@code leftBottom}--{@code rightBottom} along {@code bottomY}, filled with {@code color}
     * in 2 px rows. Consecutive rows with the same left and right edges are merged into one fill.
     */
    public static void quad(GuiGraphicsExtractor g, float leftTop, float rightTop,
                            float leftBottom, float rightBottom, float topY, float bottomY, int color) {
        // Rounding the top down and the bottom up covers every pixel row the quad touches, even
        // when its edges are fractional.
        final int y0 = (int) Math.floor(topY), y1 = (int) Math.ceil(bottomY);
        // A band with zero or negative height draws nothing. This also keeps the interpolation
        // from dividing by zero.
        if (y1 <= y0) return;
        boolean hasPending = false;
        int pl = 0, pr = 0, pt = 0, pb = 0;
        // 2-px rows; empty rows are skipped, identical neighbours extend the pending fill
        for (int yi = y0; yi < y1; yi += 2) {
            // The value t is measured at the top of each 2 px row, so the edges step every 2 px
            // rather than every pixel.
            final float t = (yi - topY) / (bottomY - topY);
            final int l = Math.round(leftTop + (leftBottom - leftTop) * t);
            final int r = Math.round(rightTop + (rightBottom - rightTop) * t);
            // The last row is 1 px high when the covered height is odd, so nothing is drawn below
            // y1.
            final int rowH = Math.min(2, y1 - yi);
            // A row where the edges have crossed or met is skipped. It also breaks a merge, since
            // the next row will not start at pb.
            if (r <= l) continue;
            // A row is merged only when it starts exactly where the pending fill ends and has the
            // same edges, so every merged run stays a single rectangle.
            if (hasPending && pb == yi && pl == l && pr == r) {
                pb = yi + rowH;
            } else {
                if (hasPending) fill(g, pl, pt, pr, pb, color);
                pl = l; pr = r; pt = yi; pb = yi + rowH; hasPending = true;
            }
        }
        // The last pending run is flushed here because the loop only emits a run when a different
        // row replaces it.
        if (hasPending) fill(g, pl, pt, pr, pb, color);
    }

    /**
     * A band whose centre moves from {@code cxTop} to {@code cxBot} and whose width goes
     * from {@code widthTop} to {@code widthBot} between {@code topY} and {@code bottomY},
     * filled in 2 px rows; consecutive rows with the same edges are merged into one fill.
     */
    public static void beam(GuiGraphicsExtractor g, float cxTop, float cxBot, float topY, float bottomY,
                            float widthTop, float widthBot, int color) {
        final int y0 = (int) Math.floor(topY), y1 = (int) Math.ceil(bottomY);
        if (y1 <= y0) return;
        boolean hasPending = false;
        int pl = 0, pr = 0, pt = 0, pb = 0;
        // 2-px rows (see quad)
        for (int yi = y0; yi < y1; yi += 2) {
            final float t = (yi - topY) / (bottomY - topY);
            final float cx = cxTop + (cxBot - cxTop) * t;
            final float width = widthTop + (widthBot - widthTop) * t;
            final float edge = cx - width / 2f;
            final int l = Math.round(edge), rr = Math.round(edge + width);
            final int rowH = Math.min(2, y1 - yi);
            // There is no empty-row check here, unlike in quad. A width of zero or less still
            // reaches fill with l >= rr.
            if (hasPending && pb == yi && pl == l && pr == rr) {
                pb = yi + rowH;
            } else {
                if (hasPending) fill(g, pl, pt, pr, pb, color);
                pl = l; pr = rr; pt = yi; pb = yi + rowH; hasPending = true;
            }
        }
        if (hasPending) fill(g, pl, pt, pr, pb, color);
    }

    /**
     * Like {@link #beam}, with the alpha of {@code rgb} easing quadratically from
     * {@code aTop} to {@code aBot} down the band; rows merge only when their colour matches too.
     */
    public static void gradientBeam(GuiGraphicsExtractor g, float cxTop, float cxBot, float topY, float bottomY,
                                    float widthTop, float widthBot, int rgb, int aTop, int aBot) {
        final int y0 = (int) Math.floor(topY), y1 = (int) Math.ceil(bottomY);
        if (y1 <= y0) return;
        boolean hasPending = false;
        int pl = 0, pr = 0, pt = 0, pb = 0, pc = 0;
        // 2-px rows (see quad), with t clamped to [0, 1]
        for (int yi = y0; yi < y1; yi += 2) {
            // Clamping keeps the colour and geometry inside the given range. Without it, the
            // quadratic alpha could leave 0-255 and spill into the colour bits.
            final float t = Math.max(0f, Math.min(1f, (yi - topY) / (bottomY - topY)));
            final float cx = cxTop + (cxBot - cxTop) * t;
            final float width = widthTop + (widthBot - widthTop) * t;
            // The factor t * t makes the alpha change slowly near the top and faster toward the
            // bottom. With aTop 200, aBot 0 and t 0.5, the alpha is 150.
            final int a = Math.round(aTop + (aBot - aTop) * t * t);
            // The alpha is placed in the top byte and the low 24 bits of rgb are kept, so any
            // alpha already in rgb is ignored.
            final int c = (a << 24) | (rgb & 0xFFFFFF);
            final float edge = cx - width / 2f;
            final int l = Math.round(edge), rr = Math.round(edge + width);
            final int rowH = Math.min(2, y1 - yi);
            // Matching colours are also required here, so each merged fill keeps a single flat
            // colour.
            if (hasPending && pb == yi && pl == l && pr == rr && pc == c) {
                pb = yi + rowH;
            } else {
                if (hasPending) fill(g, pl, pt, pr, pb, pc);
                pl = l; pr = rr; pt = yi; pb = yi + rowH; pc = c; hasPending = true;
            }
        }
        if (hasPending) fill(g, pl, pt, pr, pb, pc);
    }
}
