package dev.juke.server;

import dev.juke.chart.Chart;
import dev.juke.game.RhythmEngine;

import java.util.UUID;

/**
 * One player inside a match: their clock data, their rhythm engine and their
 * progress through the run.
 */
final class Participant {

    /**
     * The {@link #lastInput} a fresh participant starts with: far enough in the
     * past that the ordering check cannot reject the first valid input.
     */
    static final int NO_INPUT = -10_000;

    final UUID id;
    final String name;
    final RhythmEngine engine;
    boolean ready;

    enum AudioAnswer {
        UNKNOWN,
        NEEDS,
        HAS
    }

    /** Whether the client reported having the song's audio ({@code audio_have}) or needing it ({@code audio_need}). */
    AudioAnswer audio = AudioAnswer.UNKNOWN;
    int index;
    ParticipantState state = ParticipantState.ACTIVE;
    long pingSent;
    long clockOffset;
    long rtt = Long.MAX_VALUE;
    int pingCount;
    /** The highest input sequence number accepted; older or repeated ones are ignored. */
    int sequence = -1;
    /**
     * The time of the last accepted input; no input may be claimed before it,
     * so accepted inputs stay in order.
     */
    int lastInput = NO_INPUT;
    int restartsUsed;
    int performsThisTick;
    /**
     * This player's own start in {@link System#nanoTime()} terms; it may move
     * away from {@link Session#starts} by an intro skip or a restart.
     */
    long starts;
    /** Whether the intro was skipped in the current run. */
    boolean introSkipped;
    /** The run is over; no further input is accepted. */
    boolean done;

    Participant(UUID id, String name, Chart chart) {
        this.id = id;
        this.name = name;
        engine = new RhythmEngine(chart);
    }

    /** The player's song time in milliseconds; negative during the countdown. */
    int elapsed(long now) {
        // Nanoseconds to milliseconds, truncated toward zero; the int cast limits this to about 24
        // days.
        return (int) ((now - starts) / 1_000_000L);
    }

    /** Whether this player's score is part of the match ranking. */
    boolean counts() {
        // Withdrawn and disconnected players drop out of the ranking; a withdrawal keeps a score
        // only through the leave config.
        return state == ParticipantState.ACTIVE || state == ParticipantState.FINISHED;
    }
}
