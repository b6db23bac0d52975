/*
 * Draws the end-of-match screen in a fixed 960-by-540 layout: a stopped-match notice when the
 * session was cancelled, otherwise a header, fireworks, a personal-best banner and one page of at
 * most six scoreboard rows under a pager footer. Seconds since the session finished drive every
 * animation here. The header and footer strings and the per-slot number texts are kept between
 * frames and rebuilt only when their inputs change. The public page index can be stepped past
 * either end by the caller; render clamps it every frame before drawing rows.
 */
package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.chart.Chart;
import dev.juke.render.ResultFireworks;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * The final scoreboard shown once a match ends.
 */
public final class ResultsRenderer {
    private static final int ROW_HEIGHT = 39;
    private static final int PAGE_ROWS = 6;

    private static final float CENTER = 480f;
    private static final float HEADER_W = 900f;
    private static final float NAME_W = 190f;
    private static final float NAME_SIZE = 1.2f;
    private static final String DNF = "DNF";

    /**
     * May hold any value between frames; for example with 8 rows there are 2 pages, so a page of
     * -1 is clamped to 0 and 5 to 1 at the next render.
     */
    public int page;
    /** One slot per row on screen, so the number text is reused from frame to frame. */
    private final NumberText[] pointsText = NumberText.row(PAGE_ROWS);
    private final NumberText[] accuracyText = NumberText.row(PAGE_ROWS);
    private final NumberText[] placeText = NumberText.row(PAGE_ROWS);

    /**
     * Compared by reference, so the title is ellipsized again only when a different Chart object
     * arrives, not every frame.
     */
    private Chart headerFor;
    private String header;

    /** The footer is rebuilt only when the page or page count changes. */
    private String pager;
    private int pagerPage = -1;
    private int pagerTotal = -1;

    /** Text vertically centred in a row. */
    private static void cellText(GuiGraphicsExtractor g, Font font,
                                 String text, float x, int rowY, float size, int color, boolean centre) {
        Ink.displayText(g, font, text, x, Ink.textTop(rowY, ROW_HEIGHT, size), size, color, centre);
    }

    public void render(GuiGraphicsExtractor g, Font font, ClientSession s) {
        // Age in seconds drives the fireworks schedule, both sways and the world-record colour
        // cycle.
        float age = (System.nanoTime() - s.finishedAt) / 1_000_000_000f;
        // Returning here skips the scoreboard, fireworks and pager entirely for a stopped match.
        if (s.cancelled) {
            Ink.text(g, font, I18n.get("gui.juke.matchStopped"), CENTER, 200, 2.5f, MenuSkin.LIME, true);
            g.textWithWordWrap(font, Ink.displayLabel(s.status), 200, 260, 560, Ink.WHITE);
            Ink.text(g, font, I18n.get("gui.juke.pressEnterBack"), CENTER, 380, 1.3f, Ink.WHITE, true);
            return;
        }

        Ink.text(g, font, I18n.get("gui.juke.whatAShow"), CENTER, 35, 3.5f, Ink.GOLD, true);
        if (s.chart != headerFor) {
            headerFor = s.chart;
            header = TextFit.ellipsize(font, s.chart.title() + " • "
                    + I18n.get("gui.juke.finalResults"), 1.2f, HEADER_W);
        }
        Ink.text(g, font, header, CENTER, 79, 1.2f, Ink.WHITE, true);

        fireworks(g, s, age);
        renderAward(g, font, s, age);

        // Ceiling division: 13 rows give (13 + 5) / 6 = 3 pages; an empty board still counts as
        // one page, so the footer reads page 1 of 1.
        int totalPages = Math.max(1, (s.board.size() + PAGE_ROWS - 1) / PAGE_ROWS);
        page = Math.max(0, Math.min(totalPages - 1, page));

        Ink.displayText(g, font, I18n.get("gui.juke.player"), 145, 118, 1.15f, MenuSkin.SOFT, false);
        Ink.displayText(g, font, I18n.get("gui.juke.score"), 493, 118, 1.15f, MenuSkin.SOFT, true);
        Ink.displayText(g, font, I18n.get("gui.juke.accuracy"), 647, 118, 1.15f, MenuSkin.SOFT, true);
        Ink.displayText(g, font, I18n.get("gui.juke.combo"), 746, 118, 1.15f, MenuSkin.SOFT, true);
        Ink.displayText(g, font, I18n.get("gui.juke.rank"), 835, 118, 1.15f, MenuSkin.SOFT, true);

        // i is the absolute board index, so places keep counting across pages (page two starts at
        // 7) while i % PAGE_ROWS picks the reused on-screen slot 0 to 5.
        for (int i = page * PAGE_ROWS; i < Math.min(page * PAGE_ROWS + PAGE_ROWS, s.board.size()); i++) {
            JsonObject row = s.board.get(i).getAsJsonObject();
            // Rows sit 49 apart with a 39 high box, leaving 10 between them.
            int y = 141 + (i % PAGE_ROWS) * 49;
            int slot = i % PAGE_ROWS;

            String name = TextFit.ellipsize(font, row.get("name").getAsString(), NAME_SIZE, NAME_W);
            // Every row must carry name, disconnected, points, accuracy, maxCombo and rank;
            // withdrawn and worldRecord count as false when absent.
            boolean disconnected = row.get("disconnected").getAsBoolean();
            boolean withdrawn = row.has("withdrawn") && row.get("withdrawn").getAsBoolean();

            // Only the top board row is highlighted, and not when that player withdrew.
            MenuSkin.row(g, 97, y, 766, ROW_HEIGHT, i == 0 && !withdrawn);
            // The place number wears a lane colour; first place is gold.
            cellText(g, font, placeText[slot].plain(i + 1), 124, y, 1.8f,
                    i == 0 ? Ink.GOLD : Ink.LANES[i % Ink.LANES.length], true);

            Ink.playerHead(g, PlayerHeads.skin(row), 145, y + 6.5f, 26);
            if (withdrawn || disconnected) {
                // The name moves up to make room for a status line under it.
                Ink.text(g, font, name, 181, y + 9, NAME_SIZE, Ink.WHITE, false);
                Ink.text(g, font, withdrawn ? I18n.get("gui.juke.leftDnf") : I18n.get("gui.juke.disconnected"), 181, y + 24, 0.8f,
                        withdrawn ? 0xFFFFB98F : MenuSkin.ERROR, false);
            } else {
                cellText(g, font, name, 181, y, NAME_SIZE, Ink.WHITE, false);
            }
            if (row.has("worldRecord") && row.get("worldRecord").getAsBoolean()) {
                renderWorldRecord(g, font, age, y, s.settings.reducedMotion);
            }

            cellText(g, font, pointsText[slot].grouped(row.get("points").getAsLong()), 493, y, 1.3f, Ink.WHITE, true);
            cellText(g, font, accuracyText[slot].percentage(row.get("accuracy").getAsDouble()), 647, y, 1.1f, Ink.MINT, true);
            // The combo is shown as sent, without digit grouping.
            cellText(g, font, row.get("maxCombo").getAsString(), 746, y, 1.3f, Ink.WHITE, true);
            // Rank codes pass through unchanged except DNF, which is swapped for its translated
            // label.
            cellText(g, font, rank(row.get("rank").getAsString()), 835, y, 2.0f, Ink.GOLD, true);
        }

        if (page != pagerPage || totalPages != pagerTotal) {
            pagerPage = page;
            pagerTotal = totalPages;
            pager = I18n.get("gui.juke.pager",
                    I18n.get("gui.juke.page", page + 1, totalPages),
                    I18n.get("gui.juke.pressEnterBack"));
        }
        Ink.displayText(g, font, pager, CENTER, 480, 1.2f, Ink.WHITE, true);
    }

    private static String rank(String code) {
        return DNF.equals(code) ? I18n.get("gui.juke.rank.dnf") : code;
    }

    /**
     * Draws the result fireworks: a flash at each shell's origin, then sparks that each trail
     * two fading copies behind them.
     */
    private static void fireworks(GuiGraphicsExtractor g, ClientSession s, float age) {
        if (s.settings.reducedMotion) {
            return;
        }
        // Walks from the newest started shell back toward shell 0, stopping at the first one whose
        // progress is still negative.
        int newest = ResultFireworks.shellAt(age);
        for (int shell = newest; shell >= 0; shell--) {
            float t = ResultFireworks.progress(shell, age);
            if (t < 0f) break;
            // Shells take lane colours in turn by index.
            int color = Ink.LANES[shell % Ink.LANES.length];
            float ox = ResultFireworks.originX(shell);
            float oy = ResultFireworks.originY(shell);

            float flash = ResultFireworks.flash(t);
            if (flash > 0f) {
                // The flash diamond grows from 26 to 56 as t runs from 0 to 1, tinted 60% toward
                // white, with alpha up to 190 scaled by the flash curve.
                Ink.diamond(g, ox, oy, 26f + 30f * t, Ink.withAlpha(Ink.mix(color, Ink.WHITE, 0.6f), Math.round(190 * flash)));
            }

            // 26 sparks per shell; n selects each spark's own heat, size and path from
            // ResultFireworks.
            for (int n = 0; n < 26; n++) {
                int core = Ink.mix(color, Ink.WHITE, ResultFireworks.heat(shell, n));
                // Sparks shrink as the shell ages.
                float size = ResultFireworks.size(shell, n) * (1f - 0.45f * t);
                // Trail copies first, the head (k == 0) last.
                for (int k = 2; k >= 0; k--) {
                    // Trail copies lag 0.045 and 0.09 behind the head, and are skipped until that
                    // much time has passed; their brightness is scaled by 0.65 and 0.3.
                    float past = t - k * 0.045f;
                    if (past < 0f) continue;
                    float life = ResultFireworks.fade(past) * (1f - k * 0.35f);
                    float sx = ox + ResultFireworks.dx(shell, n, past);
                    float sy = oy + ResultFireworks.dy(shell, n, past);
                    // The head is drawn at 1.25 times size with alpha up to 235, trails at 0.8
                    // times with alpha up to 120; n + k + shell varies the last argument between
                    // copies.
                    Ink.spark(g, sx, sy, size * (k == 0 ? 1.25f : 0.8f),
                            Ink.withAlpha(color, Math.round((k == 0 ? 235 : 120) * life)),
                            n + k + shell);
                    // Only the head gets the bright inner core.
                    if (k == 0) Ink.diamond(g, sx, sy, size * 0.55f, Ink.withAlpha(core, Math.round(255 * life)));
                }
            }
        }
    }

    /** A swaying personal-best banner under the header. */
    private static void renderAward(GuiGraphicsExtractor g, Font font, ClientSession session, float age) {
        if (!session.personalBest) return;

        // Swings between -0.08 and 0.08 with a period of about 1.4 seconds (2π / 4.5); reduced
        // motion holds it level.
        float sway = session.settings.reducedMotion ? 0f : (float) Math.sin(age * 4.5f) * 0.08f;
        // The push and pop keep the translate and rotate to this banner, which pivots about its
        // centre at (480, 104).
        Ink.push(g);
        Ink.translate(g, CENTER, 104);
        Ink.rotate(g, sway);
        Ink.text(g, font, I18n.get("gui.juke.personalBest"), 0, -5, 1.75f, Ink.MINT, true);
        Ink.pop(g);
    }

    private static void renderWorldRecord(GuiGraphicsExtractor g, Font font, float age, int rowY, boolean reducedMotion) {
        // Same sway speed as the personal-best banner but a smaller ±0.05 swing, pivoting on the
        // row's vertical middle.
        float sway = reducedMotion ? 0f : (float) Math.sin(age * 4.5f) * 0.05f;
        Ink.push(g);
        Ink.translate(g, 385, rowY + 19.5f);
        Ink.rotate(g, sway);
        // The colour steps to the next lane colour seven times a second.
        Ink.text(g, font, I18n.get("gui.juke.worldRecord"), 0, -5, 0.9f, Ink.LANES[(int) (age * 7) % Ink.LANES.length], true);
        Ink.pop(g);
    }
}
