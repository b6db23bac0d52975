package dev.juke.render;

import dev.juke.game.Judgement;

/**
 * The sparks thrown up from the key row on each hit. Every spark's path is fixed by its lane and
 * number, so the burst is the same each frame it is drawn.
 */
public final class HitSparks {
    /** How long a burst lasts. */
    private static final int BURST_MS = 420;

    private HitSparks() {
    }

    /** 0 at the hit, rising to 1 as the burst ends; -1 before and after. */
    public static float progress(int eventTimeMs, int timeMs) {
        return RenderMath.progress(eventTimeMs, timeMs, BURST_MS);
    }

    /** Better hits throw more sparks; a miss throws none. */
    public static int count(Judgement judgement) {
        return switch (judgement) {
            case PERFECT -> 12;
            case GREAT -> 9;
            case GOOD -> 6;
            case MISS -> 0;
        };
    }

    /** How white-hot spark {@code p} burns, 0..1. */
    public static float heat(int lane, int p) {
        return Sparks.unit(lane, p, 1);
    }

    /** Spark size in px, 2..4.5. */
    public static float size(int lane, int p) {
        return 2 + 2.5f * Sparks.unit(lane, p, 2);
    }

    /** How much of a spark is left at {@code life}: full at the hit, out at the end. */
    public static float fade(float life) {
        return Sparks.fade(life);
    }

    /** Sparks fan upward, up to 75 degrees either side, slowing as they go. */
    public static float dx(int lane, int p, float life) {
        return (float) Math.sin(angle(lane, p)) * reach(lane, p, life);
    }

    /** As {@link #dx}, upward (negative) at first, then falling back. */
    public static float dy(int lane, int p, float life) {
        float k = RenderMath.clamp01(life);
        return -(float) Math.cos(angle(lane, p)) * reach(lane, p, life) + 60 * k * k;
    }

    private static double angle(int lane, int p) {
        return Math.toRadians(75 * (2 * Sparks.unit(lane, p, 3) - 1));
    }

    /** Distance out at {@code life}, 45..100 px at the end. */
    private static float reach(int lane, int p, float life) {
        return (45 + 55 * Sparks.unit(lane, p, 4)) * (1 - Sparks.fade(life));
    }
}
