package dev.juke.render;

/**
 * Geometry of the song selector on the 960x540 artboard: the ring of song cards and the
 * difficulty tray. The renderer draws with these numbers and the hit tests read the same ones.
 */
public final class SelectorLayout {
    /** Card height, and the distance between card centres. */
    private static final float CARD_H = 72, CARD_PITCH = 80;
    /** Cards end at this x; the focused card starts at 364, one slot away at 408. */
    private static final float CARD_RIGHT = 942;
    /** Cards farther than this many slots from the centre are not drawn. */
    private static final float REACH = 3.5f;
    /** The tray: x, width and height as the renderer draws it. */
    private static final float TRAY_X = 352, TRAY_W = 618, TRAY_H = 196;
    /** Difficulty tiles: height, gap, inset from the tray's left edge, and the row's full width. */
    private static final float TILE_H = 92, TILE_GAP = 10, TILE_INSET = 24, TILE_ROW = 570, TILE_MAX_W = 136;
    /** Below the tray's "choose" line (tray y + 18) and above its "enter to play" line (y + 163). */
    private static final float TILE_DROP = 52;

    private SelectorLayout() {
    }

    /** Centre y of a card {@code relative} slots from the focus; an open tray lifts the ring 80. */
    public static float cardCenterY(float relative, float trayOpen) {
        return RenderMath.lerp(270, 190, RenderMath.clamp01(trayOpen)) + CARD_PITCH * relative;
    }

    /** How much a card stands out: 1 for the focused card, 0 one slot away or with the tray open. */
    public static float grow(float distance, float trayOpen) {
        return RenderMath.clamp01(1 - distance) * (1 - RenderMath.clamp01(trayOpen));
    }

    /** Cards step right by 28 per slot away from the focus; a growing card reaches 16 further left. */
    public static float cardLeft(float distance, float grow) {
        return 380 + 28 * distance - 16 * grow;
    }

    /** Every card ends at the same right edge. */
    public static float cardWidth(float distance, float grow) {
        return CARD_RIGHT - cardLeft(distance, grow);
    }

    /** Top of the tray; it rises from below the artboard (548) to 300, so open its bottom is 496. */
    public static float trayTop(float open) {
        return RenderMath.lerp(548, 300, RenderMath.clamp01(open));
    }

    /** Tile width: the 570-wide row split between the tiles, at most 136 each. */
    public static float difficultyWidth(int count) {
        if (count <= 1) return TILE_MAX_W;
        return Math.min(TILE_MAX_W, (TILE_ROW - TILE_GAP * (count - 1)) / count);
    }

    public static float difficultyTop(float open) {
        return trayTop(open) + TILE_DROP;
    }

    /** Tiles line up from the tray's text inset, 10 apart. */
    public static float difficultyLeft(int count, int i) {
        return TRAY_X + TILE_INSET + i * (difficultyWidth(count) + TILE_GAP);
    }

    /**
     * The song whose card is under the point, or -1. The tray, while drawn, covers the cards.
     * Where cards overlap, the nearest to the focus wins, as it is painted last.
     */
    public static int songAt(float x, float y, Cards cards, float trayOpen) {
        if (trayShown(trayOpen) && x >= TRAY_X && x <= TRAY_X + TRAY_W
                && y >= trayTop(trayOpen) && y <= trayTop(trayOpen) + TRAY_H) {
            return -1;
        }
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < cards.size(); i++) {
            float relative = cards.relative(i), distance = Math.abs(relative);
            float grow = grow(distance, trayOpen);
            float left = cardLeft(distance, grow), centre = cardCenterY(relative, trayOpen);
            if (x >= left && x <= left + cardWidth(distance, grow)
                    && y >= centre - CARD_H / 2 && y <= centre + CARD_H / 2 && distance < bestDistance) {
                best = cards.index(i);
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The difficulty tile under the point, or -1; nothing is hit while the tray is hidden. */
    public static int difficultyAt(float x, float y, int count, float trayOpen) {
        if (!trayShown(trayOpen)) return -1;
        float top = difficultyTop(trayOpen), width = difficultyWidth(count);
        if (y < top || y > top + TILE_H) return -1;
        for (int i = 0; i < count; i++) {
            float left = difficultyLeft(count, i);
            if (x >= left && x <= left + width) return i;
        }
        return -1;
    }

    /** The renderer skips the tray below this openness. */
    private static boolean trayShown(float trayOpen) {
        return trayOpen > 0.01f;
    }

    /**
     * The cards currently on the ring: which song each shows and how many slots it sits from the
     * focus. One instance is refilled every frame.
     */
    public static final class Cards {
        /** At most 8 whole slots fit within the reach either side. */
        private final int[] index = new int[8];
        private final float[] relative = new float[8];
        private int size;

        /**
         * Fills the ring around {@code selectedIndex}, shifted by the glide {@code motion}. A list
         * shorter than the ring shows each song once, on the slots nearest the focus.
         */
        public Cards fill(int count, int selectedIndex, float motion) {
            size = 0;
            if (count <= 0) return this;
            int first = (int) Math.ceil(-REACH - motion), last = (int) Math.floor(REACH - motion);
            if (last - first + 1 > count) {
                first = Math.round(-motion - (count - 1) / 2f);
                last = first + count - 1;
            }
            for (int offset = first; offset <= last && size < index.length; offset++) {
                float at = offset + motion;
                if (Math.abs(at) > REACH) continue;
                index[size] = Math.floorMod(selectedIndex + offset, count);
                relative[size] = at;
                size++;
            }
            return this;
        }

        /** Orders the cards farthest from the focus first, so nearer cards paint over farther ones. */
        public Cards farthestFirst() {
            for (int i = 1; i < size; i++) {
                int song = index[i];
                float at = relative[i];
                int j = i - 1;
                while (j >= 0 && Math.abs(relative[j]) < Math.abs(at)) {
                    index[j + 1] = index[j];
                    relative[j + 1] = relative[j];
                    j--;
                }
                index[j + 1] = song;
                relative[j + 1] = at;
            }
            return this;
        }

        public int size() {
            return size;
        }

        /** The song shown by card {@code i}. */
        public int index(int i) {
            return index[i];
        }

        /** Slots between card {@code i} and the focus, negative above it. */
        public float relative(int i) {
            return relative[i];
        }
    }
}
