package dev.juke.server;

import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.game.IntroSkipPolicy;
import dev.juke.network.Messages;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every match this server runs, from the formation and the loading phase
 * through the countdown and play to the final results.
 *
 * <p>The phases of a match:
 * <ol>
 *   <li>Formation: the players are optionally teleported around an anchor
 *       player, and their positions are saved.</li>
 *   <li>Loading: every client reports back; the match waits until all
 *       active players are ready or the load timeout runs out.</li>
 *   <li>Countdown: the joint start is set four seconds ahead.</li>
 *   <li>Play: inputs are judged by each player's rhythm engine, and the live
 *       leaderboard is broadcast at most twice per second.</li>
 *   <li>End: the results are recorded and sent, and the saved positions are
 *       restored.</li>
 * </ol>
 */
final class Matches {

    private static final Logger LOG = LoggerFactory.getLogger("juke");
    /**
     * The countdown before a joint start or a restarted run: 4 s, so song time starts at -4000 ms.
     */
    private static final long COUNTDOWN_NANOS = 4_000_000_000L;
    /** How far behind the player's clock an input may be claimed. */
    private static final int INPUT_MAX_LAG_MS = 300;
    /** How far ahead of the player's clock an input may be claimed. */
    private static final int INPUT_MAX_LEAD_MS = 100;
    /**
     * At most two live leaderboards per second reach the players.
     */
    private static final long BOARD_INTERVAL_NANOS = 500_000_000L;
    /**
     * Extra time a match may run past twice its track length plus the
     * countdown before it is closed with the scores as they stand.
     */
    private static final long DEADLINE_MARGIN_NANOS = 60_000_000_000L;

    /** Translation keys for a denied restart. */
    private static final String RESTART_UNAVAILABLE = "session.juke.restartUnavailable";
    private static final String NO_RESTARTS_LEFT = "session.juke.noRestartsLeft";

    private final GameServer games;
    private final LobbyManager lobbies;
    /** Keyed by {@link Session#id} in start order. */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    Matches(GameServer games, LobbyManager lobbies) {
        this.games = games;
        this.lobbies = lobbies;
    }

    boolean playing(UUID id) {
        return sessions.values().stream()
                .map(session -> session.players.get(id))
                .anyMatch(participant -> participant != null
                        && participant.state == ParticipantState.ACTIVE);
    }

    int start(Collection<ServerPlayer> targets, String songId, MatchConfig config,
              Runnable beforeStart) {
        if (targets.isEmpty()) throw new Refusal("session.juke.refuse.noPlayers");
        if (targets.size() > games.maxPlayers()) throw new Refusal(
                "session.juke.refuse.tooManyPlayers", String.valueOf(games.maxPlayers()));
        targets.forEach(games::requireMod);
        SongLibrary.Song song = games.song(songId);
        Session session;
        try {
            session = new Session(song, config);
        } catch (UncheckedIOException ex) {
            LOG.error("Could not read the audio of {}", songId, ex);
            throw new Refusal("session.juke.refuse.audioUnreadable", song.chart().title());
        }
        beforeStart.run();

        if (config.teleportFormation()) {
            ServerPlayer admin = games.online(config.formationAnchor());
            // Without the anchor online the players stay where they are.
            if (admin != null) {
                session.savedPositions.putAll(TeleportFormation.apply(admin, targets, config));
            }
        }

        String message = MatchLoading.prepare(session, targets);
        for (ServerPlayer player : targets) {
            Participant participant = new Participant(
                    player.getUUID(), player.getName().getString(), song.chart());
            participant.index = session.players.size();
            session.players.put(participant.id, participant);
            GameServer.send(player, message);
        }
        sessions.put(session.id, session);
        return targets.size();
    }

    int stop(Set<UUID> ids) {
        List<Session> stopped = sessions.values().stream()
                .filter(s -> s.players.values().stream()
                        .anyMatch(p -> ids.contains(p.id) && p.state == ParticipantState.ACTIVE)).toList();
        stopped.forEach(s -> cancel(s, "session.juke.cancel.stoppedByAdmin"));
        return stopped.size();
    }

    /** Takes the player out of every match: their position is restored and an unfinished run stops. */
    void disconnect(ServerPlayer player) {
        UUID id = player.getUUID();
        for (Session session : sessions.values()) {
            Participant p = session.players.get(id);
            if (p == null) continue;
            // The position comes back even when the run had already ended.
            SavedPose pose = session.savedPositions.remove(id);
            if (pose != null) TeleportFormation.restore(games.server(), player, pose);
            if (p.state != ParticipantState.ACTIVE) continue;
            // A player whose run already ended keeps a ranked score.
            if (p.done) {
                p.state = ParticipantState.FINISHED;
                continue;
            }
            p.state = ParticipantState.DISCONNECTED;
            // Until the joint start is set no song time exists, so held lanes are released at 0;
            // during the countdown elapsed is negative and is raised to 0.
            p.engine.releaseAll(session.starts == 0 ? 0 : Math.max(0, p.elapsed(System.nanoTime())));
        }
    }

    void clear() {
        for (Session session : sessions.values()) {
            try {
                endFormation(session);
            } catch (RuntimeException ex) {
                LOG.error("Could not return the players of match {}", session.id, ex);
            }
        }
        sessions.clear();
    }

    void handle(ServerPlayer player, String type, JsonObject msg) {
        Session s = sessions.get(msg.get("session").getAsString());
        if (s == null) return; // A late reply for a finished or foreign match.
        Participant p = s.players.get(player.getUUID());
        if (p == null) return;

        if (type.equals("leave")) {
            withdraw(s, p, player, true);
            return;
        }
        if (p.state != ParticipantState.ACTIVE) return;

        long now = System.nanoTime();
        switch (type) {
            case "loaded" -> MatchLoading.loaded(games, s, p, now);
            case "audio_have" -> p.audio = Participant.AudioAnswer.HAS;
            case "audio_need" -> p.audio = Participant.AudioAnswer.NEEDS;
            case "pong" -> MatchLoading.pong(games, s, p, msg, now);
            case "input" -> input(s, p, msg, now);
            case "intro_skip" -> skipIntro(s, p, now);
            case "restart" -> restart(s, p, now);
            case "error" -> {
                // A client that failed leaves the match; the reason is logged.
                String detail = msg.has("message") && msg.get("message").isJsonPrimitive()
                        ? msg.get("message").getAsString() : "";
                LOG.warn("{} left match {} after a client error: {}",
                        p.name, s.id, GameServer.loggable(detail));
                withdraw(s, p, player, false);
            }
            default -> throw new IllegalArgumentException("Unknown message type: " + type);
        }
    }

    private void input(Session s, Participant p, JsonObject msg, long now) {
        if (s.starts == 0) return; // No input before the joint start is set.
        int time = msg.get("time").getAsInt();
        int seq = msg.get("seq").getAsInt();
        int lane = msg.get("lane").getAsInt();
        boolean down = msg.get("down").getAsBoolean();
        int elapsed = p.elapsed(now);
        // Only new, in-order inputs on a valid lane, within the chart and close
        // to the player's own clock are accepted.
        if (seq <= p.sequence || lane < 0 || lane >= 4
                || time < 0 || time > s.song.chart().durationMs() || time < p.lastInput
                || time < elapsed - INPUT_MAX_LAG_MS
                || time > elapsed + INPUT_MAX_LEAD_MS) {
            return;
        }
        p.sequence = seq;
        p.lastInput = time;
        // Read before the input, so only a change from released to pressed counts as a new press.
        boolean wasDown = p.engine.down(lane);
        p.engine.input(lane, down, time);
        // A newly pressed lane is relayed to the others; the per-tick cap
        // bounds how many performs one player can add.
        if (!wasDown && p.engine.down(lane) && p.performsThisTick++ < 16)
            s.performs.add(p.index, lane, time + s.shiftMs(p));
    }

    private void skipIntro(Session session, Participant participant, long now) {
        // Moves only this player's start so that their song time jumps to the skip target.
        if (session.starts == 0 || participant.done) return;
        if (!IntroSkipPolicy.available(session.song.chart(), participant.elapsed(now), participant.introSkipped)) return;
        int targetMs = IntroSkipPolicy.targetMs(session.song.chart());
        participant.introSkipped = true;
        // Song time becomes the target now: with a target of 12000 ms, starts moves 12,000,000,000
        // ns before now.
        participant.starts = now - targetMs * 1_000_000L;
        JsonObject msg = clockMessage("intro_skip", session, participant);
        msg.addProperty("targetMs", targetMs);
        send(participant, msg);
    }

    private void restart(Session session, Participant requester, long now) {
        int limit = session.config.restartLimit();
        // now < starts means the player's own countdown, including a countdown after a previous
        // restart, is still running.
        if (session.starts == 0 || now < requester.starts || requester.done) {
            // No restart before the match starts, during the countdown or after the run ended.
            denyRestart(session, requester, RESTART_UNAVAILABLE);
            return;
        }
        // A negative limit means restarts are unlimited.
        if (limit >= 0 && requester.restartsUsed >= limit) {
            denyRestart(session, requester, NO_RESTARTS_LEFT);
            return;
        }
        requester.restartsUsed++;
        // A restart gets a full countdown and may skip the intro again.
        requester.introSkipped = false;
        requester.starts = now + COUNTDOWN_NANOS;
        requester.engine.reset();
        // Input sequencing starts over with the new run.
        requester.sequence = -1;
        requester.lastInput = Participant.NO_INPUT;

        JsonObject msg = clockMessage("restart", session, requester);
        // -1 tells the client the count is unlimited.
        msg.addProperty("restartsLeft", limit < 0 ? -1 : Math.max(0, limit - requester.restartsUsed));
        send(requester, msg);
        // The others see the reset score right away.
        broadcast(session, Results.live(session));
        // The board just sent resets the half-second interval.
        session.lastBoard = now;
    }

    private void denyRestart(Session session, Participant requester, String reasonKey) {
        send(requester, Messages.withReason(Messages.message("restart_denied", session.id),
                reasonKey, List.of()));
    }

    private static JsonObject clockMessage(String type, Session session, Participant participant) {
        JsonObject msg = Messages.message(type, session.id);
        // Both starts are shifted by the clock offset measured for this player, so the client
        // receives them in its own clock.
        msg.addProperty("localStart", participant.starts - participant.clockOffset);
        msg.addProperty("referenceStart", session.starts - participant.clockOffset);
        return msg;
    }

    private void flushPerforms(Session session) {
        // The per-player press cap is reset every tick, whether or not presses are pending.
        session.players.values().forEach(p -> p.performsThisTick = 0);
        if (session.performs.isEmpty()) return;
        JsonObject msg = Messages.message("perform", session.id);
        msg.add("e", session.performs.toJson());
        session.performs.clear();
        broadcast(session, GameServer.payload(msg));
    }

    /**
     * A withdrawal, by a leave message or after a client error: an unfinished
     * run ends here, and its score is kept only if the match config saves
     * scores on leave.
     */
    private void withdraw(Session session, Participant p, ServerPlayer player,
                          boolean acknowledge) {
        if (p.state != ParticipantState.ACTIVE) return;
        if (p.done) {
            p.state = ParticipantState.FINISHED;
        } else {
            p.engine.releaseAll(session.starts == 0
                    ? 0 : Math.max(0, p.elapsed(System.nanoTime())));
            // The run's score is dropped unless the config keeps scores on leave.
            if (!session.config.saveScoreOnLeave()) p.engine.score.reset();
            p.state = ParticipantState.WITHDRAWN;
        }
        if (acknowledge) GameServer.send(player, Messages.message("leave_ack", session.id));
        if (session.config.lobbyCode() != null) lobbies.returnTo(player, session.config.lobbyCode());
        // The last active player leaving closes the match; otherwise the others see the changed
        // ranking.
        if (session.players.values().stream().noneMatch(participant -> participant.state == ParticipantState.ACTIVE)) {
            abandon(session);
        } else {
            broadcast(session, Results.live(session));
        }
    }

    /** Closes a match that has no active participant left. */
    private void abandon(Session session) {
        sessions.remove(session.id);
        endFormation(session);
        // Results are recorded only if the match started and someone finished; otherwise a lobby
        // is just told the match ended.
        if (session.starts != 0 && session.players.values().stream()
                .anyMatch(p -> p.state == ParticipantState.FINISHED)) finish(session);
        else if (session.config.lobbyCode() != null) lobbies.matchEnded(session.config.lobbyCode());
    }

    void tick() {
        long now = System.nanoTime();
        // A copy, because ticking a match can remove it from the map.
        for (Session s : List.copyOf(sessions.values())) {
            try {
                tick(s, now);
            } catch (RuntimeException ex) {
                LOG.error("Match {} ({}) failed and is cancelled", s.id, s.song.chart().id(), ex);
                try {
                    cancel(s, "session.juke.cancel.serverError");
                } catch (RuntimeException again) {
                    // At least drop the match so it is not ticked again.
                    sessions.remove(s.id);
                    LOG.error("Match {} could not be cancelled cleanly", s.id, again);
                }
            }
        }
    }

    private void tick(Session s, long now) {
        // A match whose players all left or disconnected is closed before anything else.
        if (s.players.values().stream().noneMatch(p -> p.state == ParticipantState.ACTIVE)) {
            abandon(s);
            return;
        }
        if (s.starts == 0) { // Preparing the players.
            MatchLoading.transfer(games, s);
            // Withdrawn or disconnected players do not hold up the start.
            if (s.players.values().stream().allMatch(p ->
                    p.ready || p.state != ParticipantState.ACTIVE)) {
                s.starts = now + COUNTDOWN_NANOS;
                for (Participant p : s.players.values()) {
                    p.starts = s.starts;
                    send(p, clockMessage("start", s, p));
                }
            } else if (now - s.created > games.loadTimeoutNanos()) {
                cancel(s, "session.juke.cancel.loadTimeout");
            }
            return;
        }

        flushPerforms(s);
        int durationMs = s.song.chart().durationMs();
        // The deadline is twice the track plus countdown plus 60 s: a 180000 ms track closes after
        // 360 + 4 + 60 = 424 s.
        boolean overdue = now - s.starts
                > 2L * durationMs * 1_000_000L + COUNTDOWN_NANOS + DEADLINE_MARGIN_NANOS;
        if (overdue) LOG.info("Match {} ran past its deadline and closes with the scores as they stand", s.id);
        for (Participant p : s.players.values()) {
            if (p.state == ParticipantState.ACTIVE && !p.done) {
                int elapsed = p.elapsed(now);
                // The engine trails the clock by the accepted input lag, so
                // late inputs still reach it.
                p.engine.advance(elapsed - INPUT_MAX_LAG_MS);
                if (overdue || elapsed >= durationMs + INPUT_MAX_LAG_MS) {
                    p.engine.finish();
                    p.done = true;
                }
            }
        }
        if (s.players.values().stream()
                .noneMatch(p -> p.state == ParticipantState.ACTIVE && !p.done)) {
            // Removed before finish so a failure inside finish does not leave the match ticking.
            sessions.remove(s.id);
            finish(s);
        } else if (now - s.lastBoard >= BOARD_INTERVAL_NANOS) {
            broadcast(s, Results.live(s));
            s.lastBoard = now;
        }
    }

    private void finish(Session session) {
        endFormation(session);
        ScoreAwards awards = games.recordResults(session.song.chart().id(), session.players.values());
        String shared = GameServer.payload(Results.ended(session, awards, null));
        for (Participant player : session.players.values()) {
            send(player, awards.showsPersonalBest(player.id)
                    ? GameServer.payload(Results.ended(session, awards, player.id)) : shared);
        }
        if (session.config.lobbyCode() != null) lobbies.matchEnded(session.config.lobbyCode());
    }

    private void endFormation(Session session) {
        if (session.savedPositions.isEmpty()) return;
        TeleportFormation.restore(games.server(), session.savedPositions);
        session.savedPositions.clear();
    }

    private void cancel(Session s, String reasonKey, String... reasonArgs) {
        // Removed first, so the match is never ticked again even if later steps fail.
        sessions.remove(s.id);
        endFormation(s);
        broadcast(s, GameServer.payload(Messages.withReason(Messages.message("cancel", s.id), reasonKey, List.of(reasonArgs))));
        if (s.config.lobbyCode() != null) lobbies.matchEnded(s.config.lobbyCode());
    }

    private void broadcast(Session s, JsonObject msg) {
        broadcast(s, GameServer.payload(msg));
    }

    private void broadcast(Session s, String message) {
        s.players.values().forEach(p -> send(p, message));
    }

    private void send(Participant p, JsonObject msg) {
        send(p, GameServer.payload(msg));
    }

    private void send(Participant p, String message) {
        // Only active participants receive messages; those who left or disconnected get nothing
        // more.
        if (p.state != ParticipantState.ACTIVE) return;
        ServerPlayer player = games.online(p.id);
        if (player != null) GameServer.send(player, message);
    }
}
