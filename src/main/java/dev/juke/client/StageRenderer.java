/*
 * Draws the stage HUD for one frame from a ClientSession. It draws the header (title with star
 * rating, then artist), the note highway, a song progress bar, the score, multiplier and
 * charge-rail readouts, and a mini leaderboard. The centre text depends on the phase: status,
 * countdown, complete, or live feedback. The edge pulse and hold-to-confirm overlays are drawn
 * last. State kept across frames has two parts. track() must run first in render(), because it
 * compares the last combo and multiplier to stamp the shake times that stats() and feedback()
 * read. Layout caches hold the fitted title, artist and leaderboard labels, so the text-fitting
 * work runs only when its input changes.
 */
package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.chart.Chart;
import dev.juke.game.Judgement;
import dev.juke.game.Score;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

public final class StageRenderer {
    private final HighwayRenderer highway = new HighwayRenderer();
    /**
     * Combo and multiplier seen on the previous frame; multiplier starts at 1 so an opening
     * multiplier of 1 does not count as a rise.
     */
    private int lastCombo;
    private int lastMultiplier = 1;
    /** Vanilla redstone lamp textures for the charge rail cells. */
    private static final Identifier LAMP_OFF =
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/redstone_lamp.png");
    private static final Identifier LAMP_ON =
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/redstone_lamp_on.png");

    /**
     * Session time of the last combo or multiplier rise; -10_000 lies far enough back that shake()
     * and eventPulse() both return zero.
     */
    private int comboShakeAt = -10_000;
    private int multiplierShakeAt = -10_000;
    private final NumberText scoreText = NumberText.create();
    private final NumberText accuracyText = NumberText.create();
    private static final int BOARD_ROWS = 5;
    private final NumberText[] boardPoints = NumberText.row(BOARD_ROWS);
    private final NumberText countdown = NumberText.create();
    private final NumberText progressText = NumberText.create();
    private final NumberText multiplierText = NumberText.create();
    private final NumberText comboText = NumberText.create();
    private static final String[] PLACES = {"1", "2", "3", "4", "5"};
    /**
     * Localisation keys indexed by Judgement ordinal and built once, e.g. MISS becomes
     * "judgement.juke.miss".
     */
    private static final String[] JUDGEMENTS = Arrays.stream(Judgement.values())
            .map(judgement -> "judgement.juke." + judgement.name().toLowerCase(Locale.ROOT))
            .toArray(String[]::new);

    /** Centre column of the stage. */
    private static final float CENTER = 480;
    private static final float TITLE_SIZE = 2.1f;
    private static final float MIN_TITLE_SIZE = 1.4f;
    private static final float TITLE_W = 720f;
    private static final float STAR_GAP = 2.5f;
    private static final float GROUP_GAP = 10f;
    private static final float ARTIST_SIZE = 1.25f;
    private static final float NAME_X = 791f;
    private static final float NAME_W = 165f;
    private static final float NAME_SIZE = 1.2f, MIN_NAME_SIZE = 0.95f;

    // Layout caches, refit only when the drawn string changes.
    private Chart fittedChart;
    private String title, artist;
    private float titleSize;
    private final String[] boardName = new String[BOARD_ROWS];
    private final String[] boardLabel = new String[BOARD_ROWS];
    private final boolean[] boardWithdrawn = new boolean[BOARD_ROWS];
    private final float[] boardSize = new float[BOARD_ROWS];

    /**
     * Runs track() before anything that reads the shake times. The overlays come last so they
     * cover the HUD.
     */
    public void render(GuiGraphicsExtractor graphics, Font font, ClientSession session) {
        int time = session.time();
        track(session, time);
        Ink.displayText(graphics, font, "JUKE!", 35, 23, 1.55f, Ink.GOLD, false);
        fitTitle(font, session.chart);
        float titleY = 29f;
        float titleWidth = Ink.textWidth(font, title, titleSize);
        float ratingWidth = Ink.starRatingWidth(font, titleSize, STAR_GAP);
        // Title + rating is one group: the rating must abut the cropped title.
        float titleX = CENTER - (titleWidth + GROUP_GAP + ratingWidth) / 2f;
        Ink.text(graphics, font, title, titleX, titleY, titleSize, Ink.WHITE, false);
        Ink.starRating(graphics, font, titleX + titleWidth + GROUP_GAP + ratingWidth / 2f, titleY,
                session.chart.difficulty(), titleSize, STAR_GAP, Ink.WHITE, MenuSkin.SOFT);
        Ink.displayText(graphics, font, artist, CENTER, 54, ARTIST_SIZE, 0xFFB7AEDD, true);
        highway.render(graphics, font, session, time);

        // Stays 0 before the first start and during the countdown, otherwise clamped to [0, 1];
        // e.g. 30000ms into a 120000ms chart gives 0.25.
        float progress = session.starts == 0 || time < 0 ? 0f
                : Math.max(0f, Math.min(1f, (float) time / session.chart.durationMs()));
        renderProgress(graphics, font, session, time, progress);
        stats(graphics, font, session.engine.score, time, session.settings.reducedMotion);
        miniBoard(graphics, font, session);

        if (session.starts == 0) {
            Ink.text(graphics, font, session.status, CENTER, 274, 1.3f, Ink.WHITE, true);
        } else if (time < 0) {
            Ink.text(graphics, font, I18n.get("gui.juke.ready"), CENTER, 212, 1.5f, Ink.GOLD, true);
            // Counts whole seconds up: time -2500 shows 3, time -200 shows 1.
            Ink.text(graphics, font, countdown.plain(Math.max(1, (int) Math.ceil(-time / 1000.0))), CENTER, 249,
                    7f, Ink.WHITE, true);
        } else if (time > session.chart.durationMs()) {
            Ink.text(graphics, font, I18n.get("gui.juke.stageComplete"), CENTER, 272, 1.5f, Ink.WHITE, true);
        } else {
            feedback(graphics, font, session, time);
            if (session.canSkipIntro()) {
                Ink.text(graphics, font, I18n.get("gui.juke.longIntro"), CENTER, 211, 1.25f, Ink.GOLD, true);
                Ink.text(graphics, font, I18n.get("gui.juke.pressToSkip"), CENTER, 237, 1, Ink.WHITE, true);
            }
        }
        StageEffects.edgePulse(graphics, session, time);
        leaveOverlay(graphics, font, session);
        restartOverlay(graphics, font, session);
    }

    /**
     * If title, gap and rating fit 720px at size 2.1, that size stays. Otherwise the size shrinks
     * in proportion, but never below 1.4. For example, a 900px group gives 720 * 2.1 / 900 = 1.68.
     * The title is then ellipsized into what remains after the rating is measured at the new size.
     * The artist keeps its fixed size and is only ellipsized.
     */
    private void fitTitle(Font font, Chart chart) {
        if (chart == fittedChart) return; // refit only when the chart changes
        fittedChart = chart;
        float group = Ink.textWidth(font, chart.title(), TITLE_SIZE) + GROUP_GAP
                + Ink.starRatingWidth(font, TITLE_SIZE, STAR_GAP);
        titleSize = group <= TITLE_W ? TITLE_SIZE : Math.max(MIN_TITLE_SIZE, TITLE_W * TITLE_SIZE / group);
        // Reserve the rating width before clipping the title.
        title = TextFit.ellipsize(font, chart.title(), titleSize,
                TITLE_W - GROUP_GAP - Ink.starRatingWidth(font, titleSize, STAR_GAP));
        artist = TextFit.ellipsize(font, chart.artist(), ARTIST_SIZE, TITLE_W);
    }

    private static void leaveOverlay(GuiGraphicsExtractor g, Font f, ClientSession s) {
        holdModal(g, f, s.leaveProgress(),
                I18n.get(s.leaving ? "gui.juke.leaving" : "gui.juke.holdToLeave"));
    }

    private static void restartOverlay(GuiGraphicsExtractor g, Font f, ClientSession s) {
        // A negative restartsLeft selects the unlimited label; zero or more shows the remaining
        // count.
        String label = s.restarting ? I18n.get("gui.juke.restarting")
                : s.restartsLeft < 0 ? I18n.get("gui.juke.holdToRestart", LaneKeyMappings.restartLabel())
                : I18n.get("gui.juke.holdToRestartLimited", LaneKeyMappings.restartLabel(), s.restartsLeft);
        holdModal(g, f, s.restartProgress(), label);
    }

    /** Hold-to-confirm overlay with a progress bar. */
    private static void holdModal(GuiGraphicsExtractor g, Font f, float progress, String label) {
        // Nothing is drawn until a hold has begun. The bar fill is the 260px track width times
        // progress.
        if (progress <= 0) return;
        float x = 330, y = 224, w = 300, h = 70;
        MenuSkin.framed(g, x, y, w, h, MenuSkin.EDGE, MenuSkin.DEEP);
        MenuSkin.outlined(g, f, label, x + w / 2f, y + 14, 1.15f, 0xFFFFFFFF, true);
        float bx = x + 20, bw = w - 40, by = y + 46;
        MenuSkin.row(g, bx, by, bw, 8, false);
        Ink.rect(g, bx, by, bw * progress, 8, MenuSkin.LIME);
    }

    /**
     * A combo rise stamps the current time to start a shake. A drop resets the stamp to the far
     * past, so any shake in progress stops at once instead of decaying. The multiplier follows the
     * same rule.
     */
    private void track(ClientSession session, int time) {
        Score score = session.engine.score;
        if (score.combo > lastCombo) comboShakeAt = time;
        else if (score.combo < lastCombo) comboShakeAt = -10_000;
        if (score.multiplier() > lastMultiplier) multiplierShakeAt = time;
        else if (score.multiplier() < lastMultiplier) multiplierShakeAt = -10_000;
        lastCombo = score.combo;
        lastMultiplier = score.multiplier();
    }

    /** Damped impact jitter capped at 3.2px; after 320ms the exact value is always zero. */
    private static float shake(int at, int time) {
        // The time < at test also covers a stamp of -10_000, which only exceeds the window.
        if (time < at || time - at > 320) return 0f;
        float decay = (float) Math.exp(-(time - at) / 90.0);
        // At age 44ms, sin(44 / 28) is about 1 and the decay is about 0.61, giving roughly 1.96px
        // of offset.
        return (float) Math.sin((time - at) / 28.0) * 3.2f * decay;
    }

    /**
     * Starts at 1 and decays with a time constant of 35% of the duration, then drops to 0 past the
     * duration. With 360ms, age 126 gives about 0.37.
     */
    private static float eventPulse(int at, int time, int duration) {
        int age = time - at;
        return age < 0 || age > duration ? 0f
                : (float) Math.exp(-age / (duration * 0.35f));
    }

    private void renderProgress(GuiGraphicsExtractor g, Font f, ClientSession s, int time, float progress) {
        float x = 291, y = 76, w = 378, h = 11;
        float fill = w * progress;
        Ink.rect(g, x + 3, y + 4, w, h, 0x9909091A); // drop shadow
        Ink.rect(g, x - 3, y - 3, w + 6, h + 6, Ink.HUD_FRAME); // rim
        Ink.rect(g, x, y, w, h, Ink.HUD_WELL);
        Ink.rect(g, x, y + h - 3, w, 3, Ink.HUD_WELL_DEEP); // undershade
        if (fill > 0) {
            Ink.rect(g, x, y, fill, h, 0xFFFFA875);
            Ink.rect(g, x, y, fill, 3, 0xFFFFF0BA); // sheen
            Ink.rect(g, x, y + 7, fill, 4, 0xFFFFD17F);
        }
        // The percentage is truncated, so 0.999 progress reads 99 until it reaches 1.
        Ink.displayText(g, f, progressText.wholePercent((int) (progress * 100)), x + w + 37.5f,
                y + 2, 1.2f, 0xFFFFF3C4, true);
    }

    /** Colour of the multiplier readout and charge rail pulse. */
    private static int multiplierColor(int multiplier) {
        // The default arm covers multiplier 1 and any value not listed.
        return switch (multiplier) {
            case 2 -> Ink.MINT;
            case 3, 6 -> Ink.CYAN;
            case 4, 7 -> Ink.LILAC;
            case 5 -> 0xFFFFB59E;
            case 8 -> 0xFFFFF3A6;
            default -> Ink.GOLD;
        };
    }

    // Charge rail cell layout: ten lamps with padding and gaps.
    private static final float LAMP_COUNT = 10, LAMP_PAD = 3, LAMP_GAP = 2;

    /**
     * The pulse from the last combo rise widens the frame by up to 1px on each side. While the
     * pulse stays above 0.15, the inner trim takes the multiplier colour.
     */
    private static void chargeRail(GuiGraphicsExtractor g, float x, float y, float w, float charge,
                                   int color, int time, boolean reduced, int hitAt) {
        float pulse = reduced ? 0f : eventPulse(hitAt, time, 360);
        // With w = 148: (148 - 6 - 18) / 10 gives 12.4px lamps, and the rail is 16.4px tall.
        float lampSize = (w - LAMP_PAD * 2 - LAMP_GAP * (LAMP_COUNT - 1)) / LAMP_COUNT;
        float h = lampSize + 4;
        Ink.rect(g, x + 3, y + 4, w, h, 0x9909091A);
        Ink.rect(g, x - 3 - pulse, y - 3 - pulse, w + 6 + pulse * 2, h + 6 + pulse * 2, Ink.HUD_FRAME);
        Ink.rect(g, x - 1, y - 1, w + 2, h + 2, pulse > 0.15f ? color : Ink.HUD_TRIM);
        Ink.rect(g, x, y, w, h, Ink.HUD_WELL);

        // The 0.001 nudge absorbs float error: 0.7 * 10 can come out just under 7 and would light
        // only 6. min() caps the count at ten.
        int litCells = Math.min((int) LAMP_COUNT, (int) (charge * LAMP_COUNT + 0.001f));
        // A moving glint over the lit lamps, disabled for reduced motion.
        int glintCell = reduced || litCells == 0 ? -1 : Math.floorMod(time / 85, litCells);
        for (int i = 0; i < LAMP_COUNT; i++) {
            float cx = x + LAMP_PAD + i * (lampSize + LAMP_GAP);
            Ink.sprite(g, i < litCells ? LAMP_ON : LAMP_OFF, cx, y + 2, lampSize, lampSize, 16, 16, 0xFFFFFFFF);
            if (i == glintCell) Ink.rect(g, cx, y + 2, lampSize, lampSize, 0x55FFF9F0);
        }
    }

    private void stats(GuiGraphicsExtractor g, Font f, Score score, int time, boolean reduced) {
        Ink.displayText(g, f, I18n.get("gui.juke.score"), 137, 148,
                1.35f, 0xFFC4B5DF, true);
        Ink.displayText(g, f, scoreText.grouped(score.points), 137, 169,
                2.4f, Ink.WHITE, true);
        int multiplier = score.multiplier();
        int color = multiplierColor(multiplier);
        // On a multiplier rise the readout scales up to 1.28 times, oscillating with the cosine
        // while the pulse decays over 620ms.
        float levelPulse = reduced ? 0f : eventPulse(multiplierShakeAt, time, 620);
        float mx = 137 + (reduced ? 0f : shake(multiplierShakeAt, time));
        float pop = reduced ? 1f : 1f + 0.28f * levelPulse * (float) Math.cos((time - multiplierShakeAt) / 70.0f);
        Ink.displayText(g, f, multiplierText.times(multiplier), mx, 241, 3.6f * pop, color, true);
        float bx = 63 + (reduced ? 0f : shake(comboShakeAt, time));
        // Each ten-combo cycle fills the rail: combo 27 gives 0.7, which lights seven lamps. At
        // multiplier 8 the rail shows full.
        float charge = multiplier == 8 ? 1f : (score.combo % 10) / 10f;
        chargeRail(g, bx, 291, 148, charge, color, time, reduced, comboShakeAt);
        Ink.displayText(g, f, accuracyText.percentage(score.accuracy()), 137, 362,
                2.2f, Ink.MINT, true);
    }

    /**
     * Draws at most five rows, 45px apart from y 177. Each row object must carry "name" and
     * "points". A missing "withdrawn" counts as false. Place numbers cycle through the lane
     * colours.
     */
    private void miniBoard(GuiGraphicsExtractor g, Font f, ClientSession s) {
        for (int i = 0; i < Math.min(BOARD_ROWS, s.board.size()); i++) {
            JsonObject row = s.board.get(i).getAsJsonObject();
            int y = 177 + i * 45;
            float headY = y + 1;
            Ink.displayText(g, f, PLACES[i], 748, Ink.textTop(headY, 18, 1.75f), 1.75f,
                    Ink.LANES[i % Ink.LANES.length], false);
            Ink.playerHead(g, PlayerHeads.skin(row), 768, headY, 18);
            boolean withdrawn = row.has("withdrawn") && row.get("withdrawn").getAsBoolean();
            // A DNF shows in the coloured label beside the name.
            fitName(f, i, row.get("name").getAsString(), withdrawn);
            Ink.displayText(g, f, boardLabel[i], NAME_X, y - 1, boardSize[i],
                    withdrawn ? 0xFFFFA875 : Ink.WHITE, false);
            Ink.displayText(g, f, boardPoints[i].grouped(row.get("points").getAsLong()),
                    NAME_X, y + 15, 1.15f, 0xFFBBAACE, false);
        }
    }

    /**
     * A per-place cache keyed by name and withdrawn flag. The size fits name plus suffix into
     * 165px, but never below 0.95. Only the name is then ellipsized, so the DNF suffix always
     * stays whole.
     */
    private void fitName(Font f, int place, String name, boolean withdrawn) {
        if (name.equals(boardName[place]) && withdrawn == boardWithdrawn[place]) return;
        boardName[place] = name;
        boardWithdrawn[place] = withdrawn;
        String suffix = withdrawn ? " · " + I18n.get("gui.juke.rank.dnf") : "";
        float size = Math.max(MIN_NAME_SIZE, TextFit.fitSize(f, name + suffix, NAME_SIZE, NAME_W));
        boardSize[place] = size;
        boardLabel[place] = TextFit.ellipsize(f, name, size, NAME_W - Ink.textWidth(f, suffix, size)) + suffix;
    }

    private void feedback(GuiGraphicsExtractor g, Font f, ClientSession s, int time) {
        int age = time - s.engine.lastJudgementTime;
        // Shows the last judgement for 650ms, rising 1px per 100ms. The scale falls from 1.15
        // toward 1.0.
        if (s.engine.lastJudgement != null && age < 650) {
            // Judgement feedback blooms out of the text: a 15% overshoot scale
            // that eases to the final size, plus a slow rise.
            float pop = s.settings.reducedMotion ? 1f : 1f + 0.15f * (float) Math.exp(-age / 110.0);
            Ink.text(g, f, I18n.get(JUDGEMENTS[s.engine.lastJudgement.ordinal()]),
                    CENTER, 186 - age / 100.0f, 2f * pop,
                    s.engine.lastJudgement == Judgement.MISS ? 0xFFFF789B : 0xFFFFF3A6, true);
        }
        // A combo of one or less shows nothing; from 30 on, the label switches to the unstoppable
        // text.
        if (s.engine.score.combo > 1) {
            float x = CENTER + (s.settings.reducedMotion ? 0f : shake(comboShakeAt, time));
            Ink.text(g, f, comboText.times(s.engine.score.combo), x, 353,
                    3.6f, Ink.WHITE, true);
            Ink.text(g, f, I18n.get(s.engine.score.combo >= 30 ? "gui.juke.unstoppable" : "gui.juke.combo"),
                    x, 392, 1.25f, Ink.GOLD, true);
        }
    }
}
