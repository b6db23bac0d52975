/*
 * Checks that GlobalLeaderboard keeps one best score per player and chart, and reports a world
 * record and personal bests for each recorded round. Three rounds of "song" run in order on one
 * board, so each round's awards depend on the bests stored before it. A second board then loads
 * the same file, and its ranking and point total are checked.
 */
package dev.juke.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.juke.chart.Chart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalLeaderboardTest {
    private static final Chart SONG = new Chart("song", "Title", "Artist", "", 120, 1000, 1, List.of());

    @TempDir
    Path dir;

    /**
     * Sets points and state directly on a participant whose UUID comes from the name's bytes, so
     * id(name) gives the same UUID the board stores.
     */
    private static Participant run(String name, long points, ParticipantState state) {
        Participant p = new Participant(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, SONG);
        p.engine.score.points = points;
        p.state = state;
        return p;
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void keepsEachPlayersBestAndAwardsRecordsAtTheEnd() {
        Path file = dir.resolve("juke/leaderboard.json");
        GlobalLeaderboard board = new GlobalLeaderboard(file);
        // Disconnected players and withdrawn ones whose score was dropped are not ranked.
        ScoreAwards first = board.record("song", List.of(run("Ann", 500, ParticipantState.FINISHED),
                run("Bo", 300, ParticipantState.ACTIVE), run("Gone", 900, ParticipantState.DISCONNECTED),
                run("Quit", 0, ParticipantState.WITHDRAWN)));
        // Gone's 900 would beat Ann's 500 but is disconnected, so Ann takes the record.
        assertEquals(id("Ann"), first.worldRecordPlayer());
        assertEquals(Set.of(id("Ann"), id("Bo")), first.personalBestPlayers());

        ScoreAwards second = board.record("song", List.of(run("Ann", 400, ParticipantState.FINISHED),
                run("Bo", 600, ParticipantState.FINISHED), run("Cy", 200, ParticipantState.WITHDRAWN)));
        // Bo's 600 beats the stored 500; Ann's 400 is below her 500, so she gets no personal best.
        assertEquals(id("Bo"), second.worldRecordPlayer());
        // Cy withdrew but kept 200, which still counts as a first personal best.
        assertEquals(Set.of(id("Bo"), id("Cy")), second.personalBestPlayers());

        ScoreAwards third = board.record("song", List.of(run("Ann", 550, ParticipantState.FINISHED)));
        // 550 is below Bo's 600, so there is no record, but it beats Ann's 500.
        assertNull(third.worldRecordPlayer());
        assertEquals(Set.of(id("Ann")), third.personalBestPlayers());
        board.record("other", List.of(run("Ann", 50, ParticipantState.FINISHED)));

        // The juke folder did not exist in the empty temp directory, so loading here shows that
        // recording created it and wrote the file.
        GlobalLeaderboard saved = new GlobalLeaderboard(file);
        saved.load();
        // One best per player, highest first: Bo 600, Ann 550, Cy 200.
        assertEquals(List.of("Bo", "Ann", "Cy"),
                saved.entries("song").stream().map(GlobalLeaderboard.Entry::playerName).toList());
        // Ann's best on song (550) plus her best on other (50).
        assertEquals(600, saved.totalPoints(id("Ann")));
    }
}
