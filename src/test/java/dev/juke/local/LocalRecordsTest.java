/*
 * Tests LocalRecords, which keeps each player's best score per chart in a JSON file. It checks
 * that a lower score is not recorded, that a second instance opened on the same path reads the
 * stored bests back, and that chart entries are ordered by points, highest first.
 */
package dev.juke.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.juke.game.Score;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalRecordsTest {
    @TempDir
    Path root;

    /**
     * Only points is set, since that is all the ranking here depends on.
     */
    static Score score(long points) {
        var score = new Score();
        score.points = points;
        return score;
    }

    @Test
    void keepsEachPlayersBestAndReadsItBack() throws Exception {
        UUID ann = UUID.randomUUID(), bob = UUID.randomUUID();
        var records = new LocalRecords(root.resolve("records.json"));
        assertTrue(records.record("demo", ann, "Ann", score(500), 1));
        // 400 does not beat Ann's 500 on demo, so record returns false and keeps the 500.
        assertFalse(records.record("demo", ann, "Ann", score(400), 2));
        assertTrue(records.record("demo", bob, "Bob", score(900), 3));
        assertTrue(records.record("other", ann, "Ann", score(100), 4));

        var reread = new LocalRecords(root.resolve("records.json"));
        assertEquals(List.of("Bob", "Ann"), reread.entries("demo").stream().map(LocalRecords.Entry::playerName).toList());
        // The total adds Ann's best on each chart: 500 on demo plus 100 on other is 600.
        assertEquals(600, reread.totalPoints(ann));
        assertTrue(reread.record("demo", ann, "Ann", score(1000), 5));
        // Ann's 1000 replaces her 500 and moves ahead of Bob's 900.
        assertEquals(List.of(1000L, 900L), reread.entries("demo").stream().map(LocalRecords.Entry::points).toList());
    }
}
