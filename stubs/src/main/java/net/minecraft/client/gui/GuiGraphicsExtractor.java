// Stand-in for Minecraft's GuiGraphicsExtractor, written from Juke's calls; not the game's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws one GUI frame straight into an image through the {@link #pose()} matrix, in GUI units
 * scaled up by the window's GUI scale. Fills and text are drawn for real; a texture or an item is
 * a plain box. Every text drawn is recorded in {@link #texts()}.
 */
public final class GuiGraphicsExtractor {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final Graphics2D graphics;
    private final AffineTransform base;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<String> texts = new ArrayList<>();

    /** Starts a frame over the whole image, cleared to the given colour. */
    public GuiGraphicsExtractor(BufferedImage image, int guiScale, int clearRgb) {
        graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(new Color(clearRgb));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setFont(GLYPHS);
        base = AffineTransform.getScaleInstance(guiScale, guiScale);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Draws above what was drawn so far; drawing here is in call order anyway. */
    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if (alpha(argb) == 0) return;
        apply(argb);
        graphics.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    /** A texture region is drawn as a grey box tinted by the colour. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int argb) {
        int r = ((argb >> 16) & 0xFF) * 0x90 / 0xFF;
        int g = ((argb >> 8) & 0xFF) * 0x90 / 0xFF;
        int b = (argb & 0xFF) * 0x90 / 0xFF;
        fill(x, y, x + width, y + height, (argb & 0xFF000000) | r << 16 | g << 8 | b);
    }

    /** An item is drawn as a 16x16 box. */
    public void item(ItemStack stack, int x, int y) {
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF8B8B8B);
    }

    /** Draws one line of text with its top left at x, y; returns the x where it ends. */
    public int text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String s = text.getString();
        if (alpha(argb) == 0 || s.isEmpty()) return x;
        texts.add(s);
        if (shadow) glyphs(s, x + 1, y + 1, (argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2);
        glyphs(s, x, y, argb);
        return x + font.width(s);
    }

    /** Draws text broken into lines no wider than width. */
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
        StringBuilder line = new StringBuilder();
        int top = y;
        for (String word : text.getString().split(" ")) {
            if (!line.isEmpty() && font.width(line + " " + word) > width) {
                text(font, Component.literal(line.toString()), x, top, argb, false);
                top += font.lineHeight;
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) text(font, Component.literal(line.toString()), x, top, argb, false);
    }

    /** The texts drawn in this frame, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** Ends the frame. */
    public void close() {
        graphics.dispose();
    }

    private void glyphs(String s, int x, int y, int argb) {
        apply(argb);
        int column = 0;
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            int c = s.codePointAt(i);
            // Juke's star font: a filled and an outlined star.
            String glyph = c == 0xE000 ? "\u2605" : c == 0xE001 ? "\u2606" : Character.toString(c);
            graphics.drawString(glyph, x + column * Font.ADVANCE, y + 7);
            column++;
        }
    }

    private void apply(int argb) {
        Matrix3x2f m = pose;
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        graphics.setTransform(transform);
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setColor(new Color(argb, true));
    }

    private static int alpha(int argb) {
        return argb >>> 24;
    }
}
