package dev.juke.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/** The challenge toast: a small drawn panel in the top-right corner with the
 * challenger, the song, its star rating and accept/decline buttons. */
public final class DuelToastRenderer {

    /** Window-pixel size of the panel, and its inset from the corner. */
    static final int WIDTH = 210, HEIGHT = 84, MARGIN = 8;

    /** Which answer a mouse click landed on. */
    public enum Hit { NONE, ACCEPT, DECLINE }

    /** Text fitted for the shown invite, recomputed only when the invite
     * changes. */
    private static DuelInvite shown;
    /**
     * Cached heading and song are only valid for the shown invite; identity comparison decides
     * when to rebuild.
     */
    private static String heading, song;

    private DuelToastRenderer() {}

    /** Draws the toast for {@code invite} in its corner. */
    public static void render(GuiGraphicsExtractor g, Font font, DuelInvite invite, int screenWidth) {
        Ink.push(g);
        Ink.translate(g, originX(screenWidth), originY());

        MenuSkin.panel(g, 0, 0, WIDTH, HEIGHT);

        // The invite is fixed for this toast's lifetime: fit the text once,
        // on the first frame it is shown.
        if (invite != shown) {
            shown = invite;
            heading = I18n.get(
                    "gui.juke.duel.challengedYou",
                    TextFit.ellipsize(font, invite.challengerName, 1.0f, 105.0f)
            );
            song = TextFit.ellipsize(font, invite.title + " – " + invite.artist, 0.80f, 194.0f);
        }

        TextFit.fitted(g, font, heading, 105, 14, 194, 1.0f, -1);

        Ink.text(g, font, song, 105, 31, 0.80f, MenuSkin.SOFT, true);

        // Stars from the message are bounded to 0..5 before drawing.
        int stars = Math.max(0, Math.min(5, invite.stars));
        Ink.starRating(
                g,
                font,
                105,
                39 + 6,
                stars,
                1.0f,
                2.5f,
                -1,
                MenuSkin.SOFT
        );

        button(g, font, 14, MenuSkin.LIME, I18n.get("gui.juke.duel.accept"));
        button(g, font, 109, MenuSkin.CORAL, I18n.get("gui.juke.duel.reject"));

        Ink.pop(g);
    }

    /** Which button a mouse press at these window coordinates lands on. */
    public static Hit hit(double screenX, double screenY, int screenWidth) {
        float lx = (float) (screenX - originX(screenWidth));
        float ly = (float) (screenY - originY());
        if (lx < 0 || ly < 0 || lx > WIDTH || ly > HEIGHT) return Hit.NONE;
        // Both buttons sit on one band, y 56..78; the 8-unit gap between x 101 and 109 hits
        // neither.
        if (ly < 56 || ly > 56 + 22) return Hit.NONE;
        if (lx >= 14 && lx <= 14 + 87) return Hit.ACCEPT;
        if (lx >= 109 && lx <= 109 + 87) return Hit.DECLINE;
        return Hit.NONE;
    }

    private static void button(GuiGraphicsExtractor g, Font font, float x, int color, String label) {
        MenuSkin.row(g, x, 56, 87, 22, false);
        MenuSkin.outlined(g, font, label, x + 87 / 2f, 62f, 0.80f, color, true);
    }

    /** Panel top-left in window pixels, inset from the top-right corner. */
    private static float originX(int screenWidth) {
        // E.g. a 1280-wide window puts the panel at x = 1280 - 210 - 8 = 1062.
        return screenWidth - WIDTH - MARGIN;
    }

    private static float originY() {
        return MARGIN;
    }
}
