/*
 * Checks judging and scoring in the rhythm engine, with each chart 60 s long. The first test walks
 * through one note of each outcome: a near-exact tap, a late tap, a note left to pass, a completed
 * hold and a hold released early. It then totals the points. The second test lands 25 of 26 taps
 * to check how combo sets the multiplier. It then calls finish twice to check that the last note
 * is missed only once.
 */
package dev.juke.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.juke.chart.Chart;
import dev.juke.chart.Note;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RhythmEngineTest {
    private static Chart chart(List<Note> notes) {
        return new Chart("test", "Test", "Tester", "", 120, 60_000, 1, notes);
    }

    @Test
    void judgesPressesMissesAndHolds() {
        var engine = new RhythmEngine(chart(List.of(new Note(1000, 0, 0), new Note(2000, 1, 0), new Note(3000, 2, 0),
                new Note(4000, 3, 1000), new Note(6000, 0, 1000))));

        // 10 ms off the note gives PERFECT.
        engine.input(0, true, 1010);
        assertEquals(RhythmEngine.HIT, engine.state(0));
        assertEquals(Judgement.PERFECT, engine.lastJudgement);
        engine.input(0, false, 1050);

        engine.input(1, true, 2120); // 120 ms late
        assertEquals(Judgement.GOOD, engine.lastJudgement);
        assertEquals(2, engine.score.combo);

        // With no press, advancing past the note's window marks it missed and resets combo.
        engine.advance(3200); // past the window of the note at 3000
        assertEquals(RhythmEngine.MISSED, engine.state(2));
        assertEquals(Judgement.MISS, engine.lastJudgement);
        assertEquals(0, engine.score.combo);

        engine.input(3, true, 4000);
        assertEquals(RhythmEngine.HOLDING, engine.state(3));
        engine.input(3, false, 4950); // within the release grace of the end at 5000
        assertEquals(RhythmEngine.HELD, engine.state(3));
        // Combo went from 0 to 2, so a completed hold adds one for its head and one for its end.
        assertEquals(2, engine.score.combo);

        engine.input(0, true, 6000);
        engine.input(0, false, 6300); // let go 700 ms early
        assertEquals(RhythmEngine.BROKEN, engine.state(4));
        assertEquals(Judgement.MISS, engine.lastJudgement);
        assertEquals(0, engine.score.combo);
        // 300 for the first tap, 100 for the late one, 300 each for the head and end of the full
        // hold, and 300 for the head of the broken hold; misses add nothing.
        assertEquals(300 + 100 + 300 + 300 + 300, engine.score.points);
    }

    @Test
    void comboRaisesTheMultiplierAndFinishJudgesOnce() {
        List<Note> notes = new ArrayList<>();
        for (int i = 0; i < 26; i++) notes.add(new Note(1000 + 200 * i, 0, 0));
        var engine = new RhythmEngine(chart(notes));
        for (int i = 0; i < 25; i++) {
            engine.input(0, true, 1000 + 200 * i);
            engine.input(0, false, 1050 + 200 * i);
            // After the 10th hit in a row, the multiplier is 2.
            if (i == 9) assertEquals(2, engine.score.multiplier());
        }
        assertEquals(25, engine.score.combo);
        assertEquals(3, engine.score.multiplier());
        // The multiplier steps up every 10 combo: hits 1 to 10 score 300, 11 to 20 score 600, and
        // 21 to 25 score 900.
        assertEquals(10 * 300 + 10 * 600 + 5 * 900, engine.score.points);

        engine.finish();
        // The second finish changes nothing: still one miss.
        engine.finish();
        assertEquals(RhythmEngine.MISSED, engine.state(25));
        assertEquals(1, engine.score.miss);
        assertEquals(1, engine.score.multiplier());
        assertEquals(25, engine.score.maxCombo);
        // 25 perfects and one miss out of 26 notes give 2500/26 ≈ 96.15, so a perfect counts 100
        // and a miss 0.
        assertEquals(2500.0 / 26, engine.score.accuracy(), 1e-9);
    }
}
