/*
 * Builds the prepare payload, calibrates each participant's clock with ping/pong rounds until the
 * session starts, and streams audio to active participants that lack it. loaded sends the first
 * ping; each matching pong keeps the lowest round trip, then sends another ping or marks the
 * participant ready after CLOCK_PINGS answers. transfer resumes from s.audioOffset and sends up to
 * audioChunksPerTick chunks per call.
 */
package dev.juke.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Pre-start chart/audio delivery and client clock calibration. */
final class MatchLoading {
    private static final int CLOCK_PINGS = 4;
    private static final long AUDIO_ANSWER_NANOS = 5_000_000_000L;

    private MatchLoading() {}

    /**
     * Roster rows come from targets, with instruments from the config.
     */
    static String prepare(Session session, Collection<ServerPlayer> targets) {
        JsonObject prepare = Messages.message("prepare", session.id);
        prepare.add("chart", SongLibrary.JSON.toJsonTree(session.song.chart()));
        prepare.addProperty("audioBytes", session.audio.length);
        prepare.addProperty("audioHash", session.audioHash);
        prepare.addProperty("restartLimit", session.config.restartLimit());
        JsonArray roster = new JsonArray();
        for (ServerPlayer player : targets) {
            JsonObject row = new JsonObject();
            row.addProperty("id", player.getUUID().toString());
            row.addProperty("name", player.getName().getString());
            row.addProperty("instrument", session.config.instrumentOf(player.getUUID()).name());
            roster.add(row);
        }
        prepare.add("participants", roster);
        return GameServer.payload(prepare);
    }

    static void loaded(GameServer games, Session s, Participant p, long now) {
        // Calibration starts only while no pong has been counted; a repeat before the first pong
        // resends and resets pingSent.
        if (s.starts == 0 && p.pingCount == 0) ping(games, s, p, now);
    }

    static void pong(GameServer games, Session s, Participant p, JsonObject msg, long now) {
        // A pong must echo the latest pingSent, so answers to older pings are ignored.
        if (s.starts != 0 || p.ready || msg.get("echo").getAsLong() != p.pingSent) return;
        long rtt = now - p.pingSent;
        if (rtt < p.rtt) {
            p.rtt = rtt;
            // Offset is server time at the round trip's midpoint minus the client's clock: ping at
            // 1000, pong at 1400, client 900 gives rtt 400 and offset 1000+200-900=300.
            p.clockOffset = p.pingSent + rtt / 2 - msg.get("client").getAsLong();
        }
        // Every matching pong counts, not only those that improve rtt.
        if (++p.pingCount >= CLOCK_PINGS) p.ready = true;
        else ping(games, s, p, now);
    }

    private static void ping(GameServer games, Session s, Participant p, long now) {
        p.pingSent = now;
        var player = games.online(p.id);
        if (player == null) return;
        JsonObject msg = Messages.message("ping", s.id);
        msg.addProperty("echo", now);
        GameServer.send(player, msg);
    }

    static void transfer(GameServer games, Session s) {
        byte[] audio = s.audio;
        if (s.audioOffset >= audio.length) return;
        boolean waiting = s.players.values().stream()
                .anyMatch(candidate -> candidate.state == ParticipantState.ACTIVE
                        && candidate.audio == Participant.AudioAnswer.UNKNOWN);
        // Waits up to AUDIO_ANSWER_NANOS from s.created for active participants to say whether
        // they already hold the audio.
        if (waiting && System.nanoTime() - s.created < AUDIO_ANSWER_NANOS) return;
        List<ServerPlayer> receivers = new ArrayList<>();
        for (Participant p : s.players.values()) {
            // After the wait, participants still UNKNOWN receive the audio too.
            if (p.state != ParticipantState.ACTIVE || p.audio == Participant.AudioAnswer.HAS) continue;
            var player = games.online(p.id);
            if (player != null) receivers.add(player);
        }
        // With nobody to send to, the offset jumps to the end and later calls return at once.
        if (receivers.isEmpty()) { s.audioOffset = audio.length; return; }
        // Audio is sent in chunks of 24576 bytes; the chunk index is the offset divided by that size.
        for (int n = 0; n < games.audioChunksPerTick() && s.audioOffset < audio.length; n++) {
            // The last chunk may be shorter than MAX_AUDIO_CHUNK.
            int end = Math.min(audio.length, s.audioOffset + Wire.MAX_AUDIO_CHUNK);
            var payload = new Wire.Audio(s.id, s.audioOffset / Wire.MAX_AUDIO_CHUNK,
                    Arrays.copyOfRange(audio, s.audioOffset, end));
            for (var player : receivers) Platform.send(player, payload);
            s.audioOffset = end;
        }
    }
}
