package dev.juke.server;

import dev.juke.chart.SongLibrary;
import dev.juke.network.PerformEvents;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One song in progress. */
final class Session {
    final String id = UUID.randomUUID().toString();
    final SongLibrary.Song song;
    // The song's audio bytes.
    final byte[] audio;
    // Hash of the audio bytes.
    final String audioHash;
    final MatchConfig config;
    /**
     * Insertion ordered, so players in equal positions keep a fixed order until sorting.
     */
    final Map<UUID, Participant> players = new LinkedHashMap<>();
    final Map<UUID, SavedPose> savedPositions = new HashMap<>();
    /** The live actions of every player. */
    final PerformEvents.Batch performs = new PerformEvents.Batch();

    /**
     * Nanosecond clock value, only meaningful as a difference against other System.nanoTime
     * readings.
     */
    final long created = System.nanoTime();
    long starts=0;
    long lastBoard=0;
    int audioOffset=0;

    Session(SongLibrary.Song song, MatchConfig config) {
        this.song = song;
        this.config = config;
        this.audio = song.audio();
        this.audioHash = song.audioHash();
    }

    /** How much later the participant started than the session, in milliseconds. */
    int shiftMs(Participant participant) {
        // Nanoseconds down to milliseconds, truncated toward zero; a player who started 2,500,000
        // ns after the session gives 2. Negative when the player started first.
        return (int) ((participant.starts - starts) / 1_000_000L);
    }
}
