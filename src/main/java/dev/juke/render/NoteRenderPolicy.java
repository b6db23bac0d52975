package dev.juke.render;

import dev.juke.chart.Note;
import dev.juke.game.RhythmEngine;

/**
 * Which notes the highway draws, from their {@link RhythmEngine#state(int)}: notes still to play
 * and failed ones slide on; played ones vanish.
 */
public final class NoteRenderPolicy {
    private NoteRenderPolicy() {
    }

    /**
     * Pending notes, holds while held up to their end, and missed or broken notes are drawn; hit
     * taps and completed holds are not.
     */
    public static boolean visible(Note note, int state, int timeMs) {
        return switch (state) {
            case RhythmEngine.PENDING, RhythmEngine.MISSED, RhythmEngine.BROKEN -> true;
            case RhythmEngine.HOLDING -> timeMs < note.endMs();
            default -> false;
        };
    }

    /** A hold being held has its head pinned at the hit line while the tail runs down into it. */
    public static boolean clipsAtHitLine(Note note, int state, int timeMs) {
        return state == RhythmEngine.HOLDING;
    }

    /** A hold missed or let go early, drawn grey. */
    public static boolean failedHold(Note note, int state, int timeMs) {
        return note.durationMs() > 0 && (state == RhythmEngine.MISSED || state == RhythmEngine.BROKEN);
    }
}
