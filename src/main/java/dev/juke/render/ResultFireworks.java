package dev.juke.render;

/**
 * The fireworks over the results board: a fixed show of shells, one every 0.55 s, each a flash
 * and 26 sparks. The same schedule times the blast sounds, one per new shell.
 */
public final class ResultFireworks {
    private static final int SHELLS = 12;
    /** The first shell goes up this long after the finish, the rest this far apart. */
    private static final float FIRST = 0.35f, INTERVAL = 0.55f;
    /** How long one shell burns. */
    private static final float LIFE = 1.6f;
    private static final int SPARKS = 26;

    private ResultFireworks() {
    }

    /** The newest shell started {@code ageSeconds} after the finish, -1 before the first. */
    public static int shellAt(float ageSeconds) {
        if (ageSeconds < FIRST) return -1;
        return Math.min(SHELLS - 1, (int) ((ageSeconds - FIRST) / INTERVAL));
    }

    /** 0..1 through the shell's life; -1 before it starts and once it has burnt out. */
    public static float progress(int shell, float age) {
        if (shell < 0 || shell >= SHELLS) return -1;
        float t = (age - FIRST - shell * INTERVAL) / LIFE;
        return t < 0 || t >= 1 ? -1 : t;
    }

    /** Shells alternate sides, left then right, above the board's rows. */
    public static float originX(int shell) {
        float side = shell % 2 == 0 ? 120 : 560;
        return side + 280 * Sparks.unit(shell, 0, 11);
    }

    public static float originY(int shell) {
        return 70 + 120 * Sparks.unit(shell, 0, 12);
    }

    /** The burst's flash: full at the start, gone after the first eighth. */
    public static float flash(float t) {
        return t < 0 || t >= 0.125f ? 0 : 1 - t / 0.125f;
    }

    /** How white-hot spark {@code n} burns, 0..1. */
    public static float heat(int shell, int n) {
        return Sparks.unit(shell, n, 13);
    }

    /** Spark size in px, 2.5..5. */
    public static float size(int shell, int n) {
        return 2.5f + 2.5f * Sparks.unit(shell, n, 14);
    }

    /** How much of a spark is left at {@code t}: full at the burst, out at the end. */
    public static float fade(float t) {
        return Sparks.fade(t);
    }

    /** Sparks fly out evenly round the circle, slowing as they go. */
    public static float dx(int shell, int n, float t) {
        return (float) Math.cos(angle(shell, n)) * reach(shell, n, t);
    }

    /** As {@link #dx}, with a little fall. */
    public static float dy(int shell, int n, float t) {
        float k = RenderMath.clamp01(t);
        return (float) Math.sin(angle(shell, n)) * reach(shell, n, t) + 38 * k * k;
    }

    private static double angle(int shell, int n) {
        return 2 * Math.PI * (n + 0.6f * Sparks.unit(shell, n, 15)) / SPARKS;
    }

    /** Distance out at {@code t}, 70..120 px at the end. */
    private static float reach(int shell, int n, float t) {
        float rest = 1 - RenderMath.clamp01(t);
        return (70 + 50 * Sparks.unit(shell, n, 16)) * (1 - rest * rest * rest);
    }
}
