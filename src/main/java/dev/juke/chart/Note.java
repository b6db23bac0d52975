package dev.juke.chart;

/** One note of a chart: a tap when {@code durationMs} is 0, a hold otherwise. Lanes are 0..3. */
public record Note(int timeMs, int lane, int durationMs) {
    /** The time the note ends; for a tap, its own time. */
    public int endMs() {
        return timeMs + durationMs;
    }
}
