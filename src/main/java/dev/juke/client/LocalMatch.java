/*
 * Plays one solo match on the client for LocalBackend, answering match messages addressed to its
 * session id. Each tick sends a one-row live score board at most every 100 ms until the chart's
 * duration has elapsed. It then finishes the engine and records the score in the background; once
 * that save completes, ticks send the finish board with a personal-best flag.
 */
package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.game.IntroSkipPolicy;
import dev.juke.local.LocalRecords;
import dev.juke.network.Messages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class LocalMatch {
    /**
     * 100,000,000 ns, that is 100 ms between live board messages.
     */
    private static final long BOARD_INTERVAL_NS = 100_000_000;
    private final String id;
    private final String name;
    private final UUID player;
    private final LocalRecords records;
    private final Consumer<JsonObject> emit;
    /**
     * Set once the chart has ended; from then on restart requests are ignored and tick waits on
     * it.
     */
    private CompletableFuture<Boolean> saving;
    private long lastBoard;

    LocalMatch(String id, UUID player, String name, LocalRecords records, Consumer<JsonObject> emit) {
        this.id = id; this.player = player; this.name = name; this.records = records; this.emit = emit;
    }

    boolean owns(ClientSession session) { return session != null && session.id.equals(id); }

    void handle(JsonObject message, ClientSession session) {
        // Ignores messages unless both the active session and the message's session field match
        // this match's id.
        if (!owns(session) || !message.get("session").getAsString().equals(id)) return;
        switch (message.get("type").getAsString()) {
            case "loaded" -> start("start");
            // Accepted without any reply.
            case "input", "audio_have", "error" -> {}
            case "restart" -> {
                if (saving == null) start("restart");
            }
            case "intro_skip" -> {
                if (!session.canSkipIntroRequested()) return;
                int target = IntroSkipPolicy.targetMs(session.chart);
                JsonObject response = Messages.message("intro_skip", id);
                // Backdates the start so the elapsed time reads target now; for a target of 12000
                // ms, localStart is now minus 12,000,000,000 ns.
                response.addProperty("localStart", System.nanoTime() - target * 1_000_000L);
                response.addProperty("targetMs", target);
                emit.accept(response);
            }
            case "leave" -> emit.accept(Messages.message("leave_ack", id));
            default -> throw new IllegalArgumentException("Unknown local match action: " + message.get("type"));
        }
    }

    private void start(String type) {
        // Resets the board timer for the new run.
        lastBoard = 0;
        JsonObject message = Messages.message(type, id);
        // Places the start 4,000,000,000 ns, that is 4 s, after this message is built.
        message.addProperty("localStart", System.nanoTime() + 4_000_000_000L);
        emit.accept(message);
    }

    void tick(ClientSession session) {
        // Does nothing for a foreign session, one that has finished, been cancelled, is leaving or
        // has left, or whose starts value is still zero.
        if (!owns(session) || session.finished || session.cancelled || session.leaving || session.left || session.starts == 0L) return;
        if (saving != null) {
            if (!saving.isDone()) return;
            // join cannot block because isDone was checked; a failed save makes it throw a
            // CompletionException, which LocalBackend.tick catches and passes to fail.
            boolean best = saving.join();
            JsonObject finish = board(session, "finish");
            finish.addProperty("personalBest", best);
            emit.accept(finish);
            return;
        }
        // Once the chart's duration has elapsed, the engine is finished and the score is saved on
        // the common pool, with IOException wrapped so it can leave the lambda.
        if (session.time() >= session.chart.durationMs()) {
            session.engine.finish();
            saving = CompletableFuture.supplyAsync(() -> {
                try { return records.record(session.chart.id(), player, name, session.engine.score, System.currentTimeMillis()); }
                catch (IOException ex) { throw new UncheckedIOException(ex); }
            });
        } else if (System.nanoTime() - lastBoard > BOARD_INTERVAL_NS) {
            // A board goes out only when more than 100 ms have passed since the last one.
            lastBoard = System.nanoTime();
            emit.accept(board(session, "board"));
        }
    }

    private JsonObject board(ClientSession session, String type) {
        // The row is the serialized score plus the player's name, UUID, accuracy and rank, with
        // the multiplayer flags fixed to false.
        JsonObject row = SongLibrary.JSON.toJsonTree(session.engine.score).getAsJsonObject();
        row.addProperty("name", name);
        row.addProperty("uuid", player.toString());
        row.addProperty("accuracy", session.engine.score.accuracy());
        row.addProperty("rank", session.engine.score.rank());
        row.addProperty("disconnected", false);
        row.addProperty("withdrawn", false);
        row.addProperty("worldRecord", false);
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject message = Messages.message(type, id);
        message.add("rows", rows);
        return message;
    }
}
