package dev.juke.game;

import dev.juke.chart.Chart;

/** When a long intro may be skipped, and where the skip lands; the same rule on client and server. */
public final class IntroSkipPolicy {
    /** An intro is long when the first note comes this late. */
    public static final int LONG_INTRO_MS = 10_000;
    /** The skip lands this long before the first note. */
    public static final int LEAD_IN_MS = 3_000;

    private IntroSkipPolicy() {}

    public static boolean available(Chart chart, int songTimeMs, boolean alreadySkipped) {
        return !alreadySkipped && chart.notes().get(0).timeMs() >= LONG_INTRO_MS
                && songTimeMs >= 0 && songTimeMs < targetMs(chart);
    }

    /** The song time a skip jumps to. */
    public static int targetMs(Chart chart) {
        return Math.max(0, chart.notes().get(0).timeMs() - LEAD_IN_MS);
    }
}
