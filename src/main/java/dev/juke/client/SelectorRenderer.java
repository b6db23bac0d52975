/*
 * Paints the song selector on a fixed 960×540 artboard, back to front: a navy fade, the header and
 * position readout, the wheel of song cards, a no-results message when the list is empty, the
 * difficulty tray while it is open, and one line of help. The screen passes in the selection, the
 * wheel motion, the tray openness and the mouse position in artboard units on each frame. Card and
 * tile geometry comes from SelectorLayout. The one Cards instance is refilled both when drawing
 * and when hit testing a click, so both go through the same arrangement code.
 */
package dev.juke.client;

import dev.juke.chart.MapSelection;
import dev.juke.chart.SongCatalog;
import dev.juke.render.RenderMath;
import dev.juke.render.SelectorLayout;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/// Draws the song selector on a fixed artboard; layout geometry lives in
/// [SelectorLayout].
final class SelectorRenderer {
    /**
     * Artboard size in artboard units; the screen builds its ArtboardViewport from these two
     * values, and every hard-coded position in this class assumes them.
     */
    static final int ART_W = 960;
    static final int ART_H = 540;

    /**
     * ARGB colors; NAVY is the base of the background fade, whose alpha is set per column.
     */
    private static final int NAVY = 0xFF10132C;
    private static final int TITLE = 0xFFF4F7FF;
    private static final int IVORY = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA0DCBE;
    /// Room kept free right of a card's title and artist.
    private static final float TEXT_RIGHT_ROOM = 100;
    /// Preferred star size on the difficulty tiles.
    private static final float STAR_SIZE = 1.8f;
    private static final float STAR_GAP = 2;
    private static final float DIFFICULTY_PAD = 10;

    /**
     * Shared by the wheel drawing and songAt; each fill replaces the previous arrangement, so its
     * contents reflect only the latest call.
     */
    private final SelectorLayout.Cards cards = new SelectorLayout.Cards();
    /// Formats the `position/total` readout.
    private final NumberText position = NumberText.create();

    void render(
            GuiGraphicsExtractor g,
            Font font,
            MapSelection state,
            float motion,
            float trayOpen,
            float mouseX,
            float mouseY,
            boolean searching) {
        // The fade is painted first so everything after it draws on top.
        gradient(g);

        Ink.text(g, font, I18n.get(state.phase() == MapSelection.Phase.SONG
                ? "gui.juke.chooseSong" : "gui.juke.chooseDifficulty"),
                790, 12, 1.35f, IVORY, true);
        // Shows 0/total on an empty list instead of indexing into it; otherwise the zero-based
        // index is shifted, so index 3 of 12 songs reads 4/12.
        Ink.text(g, font, position.fraction(state.hasSongs() ? state.songIndex() + 1 : 0, state.songs().size()),
                916, 15, 0.9f, MenuSkin.SOFT, true);

        wheel(g, font, state, motion, trayOpen, mouseX, mouseY);
        if (!state.hasSongs()) {
            // Drawn over the wheel area when the filter leaves no songs.
            noResults(g, font);
        }
        // The tray is skipped when it is nearly closed and when the list is empty, because it
        // reads the current song's difficulties.
        if (trayOpen > 0.01f && state.hasSongs()) {
            difficultyTray(g, font, state, trayOpen, mouseX, mouseY);
        }

        // One centered line of help for the current mode.
        String help = searching
                ? I18n.get("gui.juke.search.helpTyping")
                : state.phase() == MapSelection.Phase.SONG
                        ? I18n.get(state.filtered()
                                ? "gui.juke.search.helpFiltered"
                                : "gui.juke.helpSong")
                        : I18n.get("gui.juke.helpDifficulty");
        // Typing help takes precedence over both phases, and the song phase switches its help
        // while a filter is applied.
        Ink.displayText(g, font, help, 480, 510, 0.9f, MenuSkin.SOFT, true);
    }

    /// Message shown when a search matches no song.
    private void noResults(GuiGraphicsExtractor g, Font font) {
        float centerX = 661;
        Ink.displayText(g, font, I18n.get("gui.juke.search.noResults"), centerX, 252, 1.3f, IVORY, true);
        Ink.text(g, font, I18n.get("gui.juke.search.tryAnother"), centerX, 286, 0.88f, MUTED, true);
    }

    /**
     * Draws the fade as vertical strips, merging neighbouring columns of equal alpha into one
     * rectangle instead of one per column. The -1 sentinel at x == ART_W can never equal a real
     * alpha, so the last run is always flushed. Runs of alpha 0 are skipped: columns 0 to 44 all
     * round to 0 and draw nothing.
     */
    private void gradient(GuiGraphicsExtractor g) {
        int runStart = 0;
        int runAlpha = fadeAlpha(0);
        for (int x = 1; x <= ART_W; x++) {
            int alpha = x < ART_W ? fadeAlpha(x) : -1;
            if (alpha != runAlpha) {
                if (runAlpha > 0) {
                    Ink.rect(g, runStart, 0, x - runStart, ART_H, Ink.withAlpha(NAVY, runAlpha));
                }
                runStart = x;
                runAlpha = alpha;
            }
        }
    }

    /**
     * Quadratic ramp on the column's right edge: column 479 gives t = 0.5 and alpha round(56.5) =
     * 57, and column 959 gives t = 1 and the full 226.
     */
    private static int fadeAlpha(int column) {
        float t = (column + 1) / (float) ART_W;
        return Math.round(226 * t * t);
    }

    private void wheel(GuiGraphicsExtractor g,
                       Font font,
                       MapSelection state,
                       float motion,
                       float trayOpen,
                       float mouseX,
                       float mouseY) {
        // Cards are filled from the song count, the focused index and the wheel motion, then put
        // in farthest-first order before the loop paints them.
        cards.fill(state.songs().size(), state.songIndex(), motion).farthestFirst();
        for (int i = 0; i < cards.size(); i++) {
            songCard(g, font, state, cards.index(i), cards.relative(i), trayOpen, mouseX, mouseY);
        }
    }

    private void songCard(GuiGraphicsExtractor g,
                          Font font,
                          MapSelection state,
                          int index,
                          float relative,
                          float trayOpen,
                          float mouseX,
                          float mouseY) {
        // relative is the card's offset from the focused slot; focus falls from 1 at distance 0 to
        // 0 at distance 1 or more, so distance 0.3 gives 0.7.
        float distance = Math.abs(relative);
        float focus = RenderMath.clamp01(1 - distance);
        float h = 72;
        float y = SelectorLayout.cardCenterY(relative, trayOpen);
        float grow = SelectorLayout.grow(distance, trayOpen);
        float x = SelectorLayout.cardLeft(distance, grow);
        float w = SelectorLayout.cardWidth(distance, grow);
        // Fades 58 per unit of distance from 218, floored at 28: distance 1 gives 160, distance 2
        // gives 102, and distance 4 would go below zero and is held at 28.
        int alpha = Math.max(28, 218 - Math.round(distance * 58f));
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y - h / 2f && mouseY <= y + h / 2f;

        int body = Ink.mix(Ink.withAlpha(MenuSkin.DEEP, alpha), MenuSkin.GREEN, focus);
        // The bright edge marks a hovered card or one at essentially full focus, so only the
        // settled center card gets it without the mouse.
        int accent = (hovered || focus > 0.99f) ? MenuSkin.LIME : MenuSkin.EDGE;
        MenuSkin.framed(
                g,
                x,
                y - h / 2f,
                w,
                h,
                Ink.withAlpha(accent, alpha),
                body);

        // index addresses the current (possibly filtered) song list, not the full catalog.
        SongCatalog.SongChoice song = state.songs().get(index);
        // Text sizes and offsets below all interpolate by focus, so a card grows smoothly as the
        // wheel brings it to the center.
        float titleSize = RenderMath.lerp(0.88f, 1.46f, focus);
        float artistSize = RenderMath.lerp(0.75f, 0.88f, focus);
        float textX = x + RenderMath.lerp(19f, 24f, focus);
        // Title and artist leave room on the right for the BPM and difficulty count.
        float room = (w - (textX - x)) - TEXT_RIGHT_ROOM;
        int titleColor = Ink.mix(Ink.withAlpha(IVORY, alpha), TITLE, focus);
        int subColor = Ink.mix(Ink.withAlpha(MUTED, alpha), MenuSkin.SOFT, focus);
        Ink.displayText(g, font, TextFit.ellipsize(font, song.title(), titleSize, room), textX,
                y - RenderMath.lerp(15f, 20f, focus), titleSize, titleColor, false);
        Ink.text(g, font, TextFit.ellipsize(font, song.artist(), artistSize, room), textX,
                y + RenderMath.lerp(7f, 10f, focus), artistSize, subColor, false);
        // The card's BPM is the first difficulty's, so every song must list at least one
        // difficulty or get(0) throws.
        Ink.text(g, font, bpm(song.difficulties().get(0).bpm()), x + w - 46,
                y - RenderMath.lerp(3f, 5f, focus), RenderMath.lerp(0.78f, 0.92f, focus),
                Ink.mix(Ink.withAlpha(MUTED, alpha), IVORY, focus), true);

        // The difficulty count appears only on cards with focus above 0.55, that is within 0.45 of
        // the center, and only in the song phase.
        if (focus > 0.55f && state.phase() == MapSelection.Phase.SONG) {
            Ink.text(g, font, song.difficulties().size() == 1
                            ? I18n.get("gui.juke.oneDifficulty")
                            : I18n.get("gui.juke.multipleDifficulties",
                            song.difficulties().size()),
                    x + w - 49, y + 14, 0.72f, MenuSkin.SOFT, true);
        }
    }

    private void difficultyTray(GuiGraphicsExtractor g,
                                Font font,
                                MapSelection state,
                                float open,
                                float mouseX,
                                float mouseY) {
        // Openness in [0, 1] scales every color's alpha, so the tray fades in as it slides: open
        // 0.5 gives alpha 128.
        int alpha = Math.round(open * 255);
        float x = 352;
        float y = SelectorLayout.trayTop(open);
        float w = 618, h = 196;
        MenuSkin.framed(g, x, y, w, h, Ink.withAlpha(MenuSkin.EDGE, alpha), Ink.withAlpha(MenuSkin.GREEN, alpha));
        Ink.text(g, font, I18n.get("gui.juke.chooseDifficulty"), x + 24, y + 18, 1.08f, Ink.withAlpha(IVORY, alpha), false);

        List<SongCatalog.DifficultyChoice> choices = state.song().difficulties();
        int count = choices.size();
        // Tile width depends only on the number of difficulties, so all tiles share it.
        float cardW = SelectorLayout.difficultyWidth(count);
        float cardY = SelectorLayout.difficultyTop(open), cardH = 92;
        // One star size, shared across every tile.
        float inner = cardW - DIFFICULTY_PAD;
        // Computed once from the shared inner width so every tile draws stars at the same size.
        float starSize = Ink.starSizeFor(font, inner, STAR_GAP, STAR_SIZE);
        for (int i = 0; i < count; i++) {
            SongCatalog.DifficultyChoice choice = choices.get(i);
            float left = SelectorLayout.difficultyLeft(count, i);
            float center = left + cardW / 2f;
            // The selected tile gets the bright edge, the light fill and a larger level name.
            boolean selected = i == state.difficultyIndex();
            boolean hovered = mouseX >= left && mouseX <= left + cardW && mouseY >= cardY && mouseY <= cardY + cardH;
            MenuSkin.framed(g, left, cardY, cardW, cardH,
                    Ink.withAlpha(hovered || selected ? MenuSkin.LIME : MenuSkin.EDGE, alpha),
                    Ink.withAlpha(selected ? MenuSkin.LIGHT : MenuSkin.DEEP, alpha));
            TextFit.fitted(g, font, levelName(choice.stars()),
                    center, cardY + 14, inner, selected ? 1.15f : 0.96f,
                    Ink.withAlpha(selected ? IVORY : MenuSkin.SOFT, alpha));
            Ink.starRating(g, font, center, cardY + 41,
                    choice.stars(), starSize, STAR_GAP,
                    Ink.withAlpha(IVORY, alpha), Ink.withAlpha(MenuSkin.SOFT, Math.round(alpha * 0.85f)));
            TextFit.fitted(g, font, bpm(choice.bpm()),
                    center, cardY + 65, inner, 0.75f,
                    Ink.withAlpha(selected ? IVORY : MenuSkin.SOFT, alpha));
        }

        // The play prompt takes the chosen level's color; the chart length sits beside it.
        SongCatalog.DifficultyChoice chosen = state.difficulty();
        // The prompt's color is looked up in Ink.LEVEL by the chosen difficulty's star count.
        Ink.text(g, font, I18n.get("gui.juke.enterToPlay"), x + 79, y + 163, 0.86f,
                Ink.withAlpha(Ink.LEVEL[chosen.stars()], alpha), true);
        Ink.text(g, font, time(chosen.durationMs()), x + w - 42, y + 163, 0.86f, Ink.withAlpha(MenuSkin.SOFT, alpha), true);
    }

    /**
     * Refills the shared cards with the motion the screen passes in and asks the layout which card
     * is under the point; the screen treats a negative result as no card.
     */
    int songAt(float mouseX, float mouseY, MapSelection state, float motion, float trayOpen) {
        return SelectorLayout.songAt(mouseX, mouseY, cards.fill(state.songs().size(), state.songIndex(), motion), trayOpen);
    }

    /**
     * Hit test for the tray tiles; as with songAt, a negative result means no tile.
     */
    static int difficultyAt(float mouseX, float mouseY, MapSelection state, float trayOpen) {
        return SelectorLayout.difficultyAt(mouseX, mouseY, state.song().difficulties().size(), trayOpen);
    }

    /**
     * Star counts 1 to 4 map to named levels; any other value, including 0 or 5 and up, falls to
     * extreme.
     */
    static String levelName(int stars) {
        return switch (stars) {
            case 1 -> I18n.get("gui.juke.level.easy");
            case 2 -> I18n.get("gui.juke.level.normal");
            case 3 -> I18n.get("gui.juke.level.hard");
            case 4 -> I18n.get("gui.juke.level.expert");
            default -> I18n.get("gui.juke.level.extreme");
        };
    }

    private static String bpm(int bpm) {
        return I18n.get("gui.juke.bpm", bpm);
    }

    /**
     * Milliseconds are truncated to whole seconds before splitting, so 125400 ms becomes 125 s and
     * reads 2:05.
     */
    private static String time(int ms) {
        int seconds = ms / 1000;
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
