package dev.juke.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The selector ring and difficulty tray: a click lands on the card or tile drawn under it. */
class SelectorLayoutTest {
    private static final float CARD_H = 72;

    /** The centre of the card drawn for ring slot {@code relative}, as SelectorRenderer places it. */
    private static float[] cardCentre(float relative, float tray) {
        float distance = Math.abs(relative), grow = SelectorLayout.grow(distance, tray);
        float left = SelectorLayout.cardLeft(distance, grow);
        return new float[] {left + SelectorLayout.cardWidth(distance, grow) / 2, SelectorLayout.cardCenterY(relative, tray)};
    }

    private static int clickCard(SelectorLayout.Cards cards, float relative, float tray) {
        float[] at = cardCentre(relative, tray);
        return SelectorLayout.songAt(at[0], at[1], cards, tray);
    }

    @Test
    void ringShowsNeighboursAndClicksLandOnThem() {
        SelectorLayout.Cards cards = new SelectorLayout.Cards().fill(10, 0, 0);
        assertEquals(7, cards.size());
        assertEquals(0, clickCard(cards, 0, 0));
        assertEquals(1, clickCard(cards, 1, 0));
        // The ring wraps: above the first song sit the last ones.
        assertEquals(9, clickCard(cards, -1, 0));
        assertEquals(7, clickCard(cards, -3, 0));
        // The 8 px between two cards is nobody's.
        float[] centre = cardCentre(0, 0);
        assertEquals(-1, SelectorLayout.songAt(centre[0], centre[1] + CARD_H / 2 + 4, cards, 0));
        assertEquals(-1, SelectorLayout.songAt(20, centre[1], cards, 0));

        // Painting order is farthest first and leaves the hit tests as they were.
        cards.farthestFirst();
        assertEquals(3f, Math.abs(cards.relative(0)));
        assertEquals(0f, cards.relative(cards.size() - 1));
        assertEquals(1, clickCard(cards, 1, 0));
    }

    @Test
    void shortAndEmptyListsShowEachSongOnce() {
        SelectorLayout.Cards cards = new SelectorLayout.Cards().fill(3, 1, 0);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) shown.add(cards.index(i));
        assertEquals(3, shown.size());
        assertEquals(List.of(0, 1, 2), shown.stream().sorted().toList());
        assertEquals(1, clickCard(cards, 0, 0));

        SelectorLayout.Cards none = new SelectorLayout.Cards().fill(0, 0, 0);
        assertEquals(0, none.size());
        assertEquals(-1, clickCard(none, 0, 0));
    }

    @Test
    void trayTilesTakeClicksAndCoverTheCards() {
        int count = 3;
        float top = SelectorLayout.difficultyTop(1), width = SelectorLayout.difficultyWidth(count);
        for (int i = 0; i < count; i++) {
            float left = SelectorLayout.difficultyLeft(count, i);
            assertEquals(i, SelectorLayout.difficultyAt(left + width / 2, top + 46, count, 1));
        }
        // Between tiles, above them, and with the tray closed nothing is hit.
        float gap = SelectorLayout.difficultyLeft(count, 1) - 5;
        assertEquals(-1, SelectorLayout.difficultyAt(gap, top + 46, count, 1));
        assertEquals(-1, SelectorLayout.difficultyAt(SelectorLayout.difficultyLeft(count, 0) + 5, top - 5, count, 1));
        assertEquals(-1, SelectorLayout.difficultyAt(SelectorLayout.difficultyLeft(count, 0) + 5, top + 46, count, 0));
        // Many difficulties still fit on the artboard.
        assertTrue(SelectorLayout.difficultyLeft(8, 7) + SelectorLayout.difficultyWidth(8) <= 960);

        // While the tray is up, a card drawn beneath it cannot be clicked through it.
        SelectorLayout.Cards cards = new SelectorLayout.Cards().fill(10, 0, 0);
        float[] below = cardCentre(2, 1);
        assertEquals(-1, SelectorLayout.songAt(below[0], below[1], cards, 1));
        assertEquals(0, clickCard(cards, 0, 1));
    }
}
