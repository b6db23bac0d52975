package dev.juke.chart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A playable chart as stored in the song folder's JSON (the field names are the component names).
 * {@code difficulty} is the star count 1..5. The notes are kept sorted by time, then lane.
 */
public record Chart(String id, String title, String artist, String credit, int bpm, int durationMs, int difficulty,
                    List<Note> notes) {
    public static final int MAX_ID_LENGTH = 200;
    public static final int MAX_DURATION_MS = 901_000;
    private static final Pattern ID = Pattern.compile("[0-9A-Za-z_.+-]+");

    public Chart {
        // A missing or broken note list is left for validate() to report.
        if (notes != null && notes.stream().noneMatch(Objects::isNull)) {
            var sorted = new ArrayList<>(notes);
            sorted.sort(Comparator.comparingInt(Note::timeMs).thenComparingInt(Note::lane));
            notes = List.copyOf(sorted);
        }
    }

    /** Checks what the game relies on; a chart read from a file must pass this before it is listed. */
    public Chart validate() {
        if (id == null || id.isBlank() || id.length() > MAX_ID_LENGTH || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("The chart id must be one word of at most " + MAX_ID_LENGTH
                    + " characters from [0-9A-Za-z_.+-]");
        }
        if (title == null || title.isBlank()) throw new IllegalArgumentException("The chart has no title");
        if (artist == null || artist.isBlank()) throw new IllegalArgumentException("The chart has no artist");
        if (bpm <= 0) throw new IllegalArgumentException("The chart's bpm must be above 0");
        if (durationMs < 1 || durationMs > MAX_DURATION_MS) {
            throw new IllegalArgumentException("The chart's durationMs must be 1.." + MAX_DURATION_MS);
        }
        if (difficulty < 1 || difficulty > 5) throw new IllegalArgumentException("The chart's difficulty must be 1..5");
        if (notes == null || notes.isEmpty()) throw new IllegalArgumentException("The chart has no notes");
        for (var note : notes) {
            Objects.requireNonNull(note, "The chart holds an empty note");
            if (note.lane() < 0 || note.lane() > 3 || note.timeMs() < 0 || note.durationMs() < 0
                    || note.endMs() > durationMs) {
                throw new IllegalArgumentException("Bad note " + note + ": lane 0..3, times from 0 to durationMs");
            }
        }
        return this;
    }
}
