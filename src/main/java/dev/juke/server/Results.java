package dev.juke.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.network.Messages;

import java.util.Comparator;
import java.util.UUID;

/** The scoreboard messages, live during the song and definitive at its end. */
final class Results {

    // Rows shown on the live board.
    private static final int LIVE_ROWS = 5;
    /**
     * Replaces the letter grade of a withdrawn player in both the live and the final board.
     */
    private static final String DID_NOT_FINISH = "DNF";

    /**
     * Sort order for both boards: competitors before non-competitors, then points high to low,
     * then accuracy high to low, then name.
     */
    private static final Comparator<Participant> ORDER = Comparator
            // Competitors first, everyone else after them.
            .<Participant>comparingInt(player -> player.counts() ? 0 : 1)
            // Points are the score; accuracy breaks ties.
            .thenComparing(
                    Comparator.<Participant>comparingLong(player -> player.engine.score.points).reversed())
            .thenComparing(
                    Comparator.<Participant>comparingDouble(player -> player.engine.score.accuracy())
                            .reversed())
            // A name keeps equal players in a stable order between ticks.
            .thenComparing(player -> player.name);

    private Results() {}

    /** The periodic live board. */
    static JsonObject live(Session session) {
        return table(session, false, ScoreAwards.NONE, null);
    }

    /** The final update once the song has ended, including player-specific prize badges. */
    static JsonObject ended(Session session, ScoreAwards awards, UUID viewer) {
        return table(session, true, awards, viewer);
    }

    /**
     * The live board passes NONE and a null viewer, so it never marks a personal best or a world
     * record.
     */
    private static JsonObject table(Session s, boolean ended, ScoreAwards awards, UUID viewer) {
        var msg = Messages.message(ended ? "finish" : "board", s.id);
        if (ended) {
            msg.addProperty("personalBest", awards.showsPersonalBest(viewer));
        }
        var rows = new JsonArray();
        // Players are sorted anew on every call, so the top five can change from tick to tick.
        s.players.values().stream()
                .sorted(ORDER)
                // The live board is small; the final board names everyone who played.
                .limit(ended ? Long.MAX_VALUE : LIVE_ROWS)
                .forEach(
                        p -> {
                            // The score serializes itself; identity and status are added.
                            var row = SongLibrary.JSON.toJsonTree(p.engine.score).getAsJsonObject();
                            boolean withdrawn = p.state == ParticipantState.WITHDRAWN;
                            row.addProperty("name", p.name);
                            row.addProperty("uuid", p.id.toString());
                            row.addProperty("accuracy", p.engine.score.accuracy());
                            // Withdrawn players do not receive a letter grade.
                            row.addProperty("rank", withdrawn ? DID_NOT_FINISH : p.engine.score.rank());
                            row.addProperty(
                                    "disconnected", p.state == ParticipantState.DISCONNECTED);
                            row.addProperty("withdrawn", withdrawn);
                            row.addProperty(
                                    "worldRecord",
                                    ended && p.id.equals(awards.worldRecordPlayer()));
                            rows.add(row);
                        });
        msg.add("rows", rows);
        return msg;
    }
}
