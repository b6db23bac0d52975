/*
 * Draws the main menu on a fixed 960 by 540 canvas: a dark overlay, the player's head, name and
 * points, four buttons, the logo, and a footer with any notice and the help line. Each button's
 * look comes from the MenuSession, which decides its disabled state and hint text, and from a
 * focus value that blends its tint and text colors and, above 0.5, adds a grass strip.
 */
package dev.juke.client;

import dev.juke.render.MenuLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

final class MainMenuRenderer {
    static final int ART_W = 960, ART_H = 540;
    /**
     * Button indexes, used in the same order for LABELS, ICONS, ICON_SIZES and the focus array.
     */
    static final int PLAY = 0, CONFIG = 1, IMPORT = 2, EXIT = 3;
    static final int IVORY = 0xFFFFFCF1, CORAL = 0xFFFF7E8A, LIME = 0xFF3DF58C, OUTLINE = 0xFF0F3324;
    private static final String[] LABELS = {"play", "config", "import", "exit"};
    private static final Identifier BUTTON = menuTexture("button");
    private static final Identifier GRASS = menuTexture("grass");
    private static final Identifier[] ICONS = {menuTexture("icon_play"), menuTexture("icon_config"), menuTexture("icon_import"), menuTexture("icon_exit")};
    /**
     * Source pixel width and height of each icon texture, in button order.
     */
    private static final int[][] ICON_SIZES = {{88, 60}, {60, 57}, {68, 64}, {64, 64}};
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("juke", "textures/gui/logo.png");

    private static Identifier menuTexture(String name) {
        return Identifier.fromNamespaceAndPath("juke", "textures/gui/menu/" + name + ".png");
    }

    void render(GuiGraphicsExtractor g, Font font, MenuSession session, float[] focus, boolean logoHovered, boolean showHelp) {
        Ink.rect(g, 0, 0, ART_W, ART_H, Ink.OVERLAY);
        header(g, font, session);
        if (session.local()) Ink.displayText(g, font, I18n.get("gui.juke.local.mode"), 800, 24, 1, MenuSkin.SOFT, false);
        // The focus array needs at least four entries, one per button.
        for (int item = 0; item < 4; item++) button(g, font, session, item, focus[item]);
        logo(g, logoHovered);
        footer(g, font, session, showHelp);
    }

    private void header(GuiGraphicsExtractor g, Font font, MenuSession session) {
        Ink.rect(g, 24, 15, 32, 32, 0x88050811);
        Ink.playerHead(g, PlayerHeads.localSkin(), 22, 13, 32);
        float nameSize = 1.15f, pointsSize = 1f, gap = 3;
        float nameH = Ink.LINE_HEIGHT * nameSize, pointsH = Ink.LINE_HEIGHT * pointsSize;
        float blockH = nameH + gap + pointsH;
        // Centers the name and points block vertically against the 32-pixel head drawn from y 13.
        float top = 13 + (32 - blockH) / 2;
        Ink.displayText(g, font, playerName(), 64, top, nameSize, IVORY, false);
        Ink.displayText(g, font, points(session), 64, top + nameH + gap, pointsSize, MenuSkin.SOFT, false);
    }

    private static String points(MenuSession session) {
        return I18n.get("gui.juke.menu.points", session.totalPoints);
    }

    private void logo(GuiGraphicsExtractor g, boolean hovered) {
        // On hover the 268-wide logo grows to 281.4 and shifts left and up by 6.7, keeping its
        // center fixed; the 400 height passed to Ink.image is not scaled.
        float size = 268 * (hovered ? 1.05F : 1);
        float inset = (size - 268) / 2;
        float x = 246 - inset, y = 136 - inset;
        Ink.image(g, LOGO, x, y, size, 400);
    }

    private void button(GuiGraphicsExtractor g, Font font, MenuSession session, int item, float focus) {
        float left = MenuLayout.left(), top = MenuLayout.top(item), w = MenuLayout.width(), h = MenuLayout.height();
        boolean off = disabled(session, item);
        // Disabled buttons get a flat grey tint; enabled ones blend from light grey toward white
        // as focus rises.
        int tint = off ? 0xFF8C9A92 : Ink.mix(0xFFD9D9D9, 0xFFFFFFFF, focus);
        Ink.sprite(g, BUTTON, left, top, w, h, 459, 119, tint);
        // The grass strip sits at source pixel offsets 1 and 3 of the 459 by 119 button and spans
        // 458 by 36 of it, scaled to the drawn button size.
        if (focus > 0.5F && !off) Ink.sprite(g, GRASS, left + w * 1 / 459f, top + h * 3 / 119f, w * 458 / 459f, h * 36 / 119f, 451, 32, 0xFFFFFFFF);

        String note = hint(session, item);
        float size = 1.55F;
        // The label is centered vertically, moved up 6 when a hint line sits beneath it and down 1
        // otherwise.
        float textY = top + (h - Ink.LINE_HEIGHT * size) / 2 + (note == null ? 1 : -6);
        int color = off ? 0xFFE3EAE6 : Ink.mix(IVORY, LIME, focus);
        MenuSkin.outlined(g, font, I18n.get(session.local() && item == PLAY ? "gui.juke.playMenu.solo" : "gui.juke.menu." + LABELS[item]), left + w * 0.07F, textY, size, color, false);
        if (note != null) Ink.displayText(g, font, note, left + w * 0.07F + 1, top + h - 17, 0.7F, off ? 0xFFE3EAE6 : IVORY, false);

        int[] source = ICON_SIZES[item];
        // Icons scale with the button by w/459, so a 459-wide button draws the play icon at 88 by
        // 60, centered 80.6% of the way across.
        float scale = w / 459F, iw = source[0] * scale, ih = source[1] * scale;
        float ix = left + w * 0.806F - iw / 2, iy = top + (h - ih) / 2;
        // The outline comes from drawing the icon in OUTLINE color at each RIM_FULL offset before
        // drawing it normally on top.
        for (int[] d : MenuSkin.RIM_FULL) Ink.sprite(g, ICONS[item], ix + d[0], iy + d[1], iw, ih, source[0], source[1], OUTLINE);
        Ink.sprite(g, ICONS[item], ix, iy, iw, ih, source[0], source[1], off ? 0xFFE3EAE6 : 0xFFFFFFFF);
    }

    private boolean disabled(MenuSession session, int item) {
        return (item == PLAY && session.songs == 0) || (item == IMPORT && !session.canImport);
    }

    /**
     * The first matching case wins: empty library, locked import, running import with its percent
     * clamped at zero, then a finished or failed import.
     */
    private String hint(MenuSession session, int item) {
        if (item == PLAY && session.songs == 0) return I18n.get("gui.juke.menu.playEmpty");
        if (item == IMPORT && !session.canImport) return I18n.get("gui.juke.menu.importLocked");
        if (item == IMPORT && session.importing()) return I18n.get("gui.juke.menu.importBusy", Math.max(0, session.progress.percent()));
        if (item == IMPORT && session.progress != null) return I18n.get(session.progress.done() ? "gui.juke.menu.importDone" : "gui.juke.menu.importFailed");
        return null;
    }

    private void footer(GuiGraphicsExtractor g, Font font, MenuSession session, boolean showHelp) {
        String raw = session.notice();
        if (raw != null) {
            String notice = I18n.get("gui.juke.menu.notice", raw);
            // The notice band is the text width at scale 0.82 plus 40, centered on the canvas,
            // with a translucent coral fill and a solid 4-pixel coral bar on its left edge.
            float width = Ink.textWidth(font, notice, 0.82F) + 40;
            Ink.rect(g, (ART_W - width) / 2, 456, width, 28, Ink.withAlpha(CORAL, 40));
            Ink.rect(g, (ART_W - width) / 2, 456, 4, 28, CORAL);
            Ink.text(g, font, notice, ART_W / 2f, 462, 0.82F, CORAL, true);
        }
        if (showHelp) {
            Ink.displayText(g, font, I18n.get("gui.juke.menu.help"), ART_W / 2f, 511, 1.1F, MenuSkin.SOFT, true);
        }
    }

    private static String playerName() {
        LocalPlayer player = Minecraft.getInstance().player;
        // A missing player or a blank name both show the fallback text.
        String name = player == null ? "" : player.getName().getString();
        return name.isBlank() ? I18n.get("gui.juke.menu.playerFallback") : name;
    }
}
