package dev.juke.render;

/** The lane-coloured rings that pulse in from the screen edges on each key press. */
public final class EdgePulse {
    /** Length of one pulse. */
    private static final int PULSE_MS = 320;
    /** Alpha of the outermost ring at the press; the four lanes' rings stack, so this stays low. */
    private static final int PEAK = 72;

    private EdgePulse() {
    }

    /**
     * Alpha of the ring {@code inward} of the way in (0 at the edge, 1 innermost) for a press at
     * {@code pressedAtMs}. It fades with age and inward; 0 before the press and after the pulse,
     * so a lane never pressed (-10000) stays dark.
     */
    public static int alpha(int pressedAtMs, int timeMs, float inward) {
        float t = RenderMath.progress(pressedAtMs, timeMs, PULSE_MS);
        if (t < 0) return 0;
        float life = 1 - t;
        float depth = 1 - RenderMath.clamp01(inward);
        return Math.round(PEAK * life * life * depth * depth);
    }
}
