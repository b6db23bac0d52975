package dev.juke.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.juke.chart.Chart;
import dev.juke.chart.Note;
import dev.juke.game.RhythmEngine;

import java.util.List;

import org.junit.jupiter.api.Test;

/** What the highway draws of each note, from the states a played engine gives them. */
class NoteRenderPolicyTest {
    private static final Note TAP = new Note(1000, 0, 0), HOLD = new Note(2000, 1, 1000),
            MISSED_TAP = new Note(4000, 2, 0), BROKEN_HOLD = new Note(5000, 3, 1000), MISSED_HOLD = new Note(7000, 0, 500);

    private final Chart chart = new Chart("t", "T", "A", "", 120, 9000, 1,
            List.of(TAP, HOLD, MISSED_TAP, BROKEN_HOLD, MISSED_HOLD));
    private final RhythmEngine engine = new RhythmEngine(chart);

    /** The three answers for note {@code i} at {@code time}, as HighwayRenderer asks them. */
    private String drawn(int i, int time) {
        Note note = chart.notes().get(i);
        int state = engine.state(i);
        if (!NoteRenderPolicy.visible(note, state, time)) return "hidden";
        if (NoteRenderPolicy.failedHold(note, state, time)) return "grey";
        return NoteRenderPolicy.clipsAtHitLine(note, state, time) ? "pinned" : "sliding";
    }

    @Test
    void playedNotesVanishAndFailedOnesSlideOn() {
        assertEquals("sliding", drawn(0, 900));
        engine.input(0, true, 1000);
        engine.input(0, false, 1050);
        assertEquals("hidden", drawn(0, 1050));

        // A hold being held is pinned at the hit line, and gone once completed.
        engine.input(1, true, 2010);
        assertEquals("pinned", drawn(1, 2500));
        assertEquals("hidden", drawn(1, 3000));
        engine.advance(3000);
        engine.input(1, false, 3010);
        assertEquals("hidden", drawn(1, 3010));

        // An unplayed tap keeps sliding past the line in its own colour.
        engine.advance(4300);
        assertEquals("sliding", drawn(2, 4300));

        // A hold let go early, or never played, turns grey and slides on.
        engine.input(3, true, 5000);
        engine.input(3, false, 5300);
        assertEquals("grey", drawn(3, 5300));
        engine.advance(7300);
        assertEquals("grey", drawn(4, 7300));
    }
}
