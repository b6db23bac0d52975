package dev.juke.render;

/** The highway frame's glow, flaring on every beat. */
public final class BeatPulse {
    private BeatPulse() {
    }

    /**
     * 1 on a beat, easing to 0 by the next. Negative times (the countdown) keep the beat; a bpm
     * of 0 or less gives 0. For example, at 120 bpm a quarter of the way to the next beat (125 ms)
     * gives 0.5625.
     */
    public static float intensity(int timeMs, int bpm) {
        if (bpm <= 0) return 0;
        // timeMs * bpm / 60000 counts beats, so its remainder is the way through this beat.
        float phase = Math.floorMod((long) timeMs * bpm, 60_000L) / 60_000f;
        float rest = 1 - phase;
        return rest * rest;
    }
}
