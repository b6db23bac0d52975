package dev.juke.render;

/**
 * Where the main menu's four buttons and its logo sit on the 960x540 artboard, shared by the
 * renderer and the hit tests. Items in order: play, config, import, exit.
 */
public final class MenuLayout {
    private static final int ITEMS = 4;
    /** Buttons keep the 459x119 proportions of their texture. */
    private static final float WIDTH = 330, HEIGHT = WIDTH * 119 / 459f;
    /** Right of the logo, which ends at x 514. */
    private static final float LEFT = 566;
    private static final float GAP = 8;
    /**
     * The column is centred on the artboard's middle line (270). For example, item 0 starts at
     * about 86.9 and item 3 ends at about 453.1, above the notice bar at 456.
     */
    private static final float FIRST_TOP = 270 - (ITEMS * HEIGHT + (ITEMS - 1) * GAP) / 2;
    /** The logo's square at rest: 268 px at (246, 136). The hover growth is not part of the hit area. */
    private static final float LOGO_X = 246, LOGO_Y = 136, LOGO_SIZE = 268;

    private MenuLayout() {
    }

    /** Left edge of every button. */
    public static float left() {
        return LEFT;
    }

    /** Top edge of button {@code item}. */
    public static float top(int item) {
        return FIRST_TOP + item * (HEIGHT + GAP);
    }

    public static float width() {
        return WIDTH;
    }

    public static float height() {
        return HEIGHT;
    }

    /** The button under an artboard point, edges included, or -1 between and beside them. */
    public static int at(float artX, float artY) {
        if (artX < LEFT || artX > LEFT + WIDTH) return -1;
        for (int item = 0; item < ITEMS; item++) {
            float top = top(item);
            if (artY >= top && artY <= top + HEIGHT) return item;
        }
        return -1;
    }

    /** Whether an artboard point is on the logo. */
    public static boolean onLogo(float artX, float artY) {
        return artX >= LOGO_X && artX <= LOGO_X + LOGO_SIZE && artY >= LOGO_Y && artY <= LOGO_Y + LOGO_SIZE;
    }
}
