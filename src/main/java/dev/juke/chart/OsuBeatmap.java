/*
 * Turns the text of one .osu file into a Beatmap when it is an osu!mania 4-key difficulty.
 * parseMania4K reads the file once and sorts its lines into three buckets: "Section.Key" values,
 * raw timing-point lines and raw hit-object lines. It then checks the mode and key count, and
 * returns empty for anything else. Only after that does it require the metadata, build notes
 * through notes() and derive the tempo through bpm(). bpm() relies on notes() having already
 * rejected an empty list and sorted it by time. guessDifficulty stands apart and only reads a
 * difficulty name.
 */
package dev.juke.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Reads osu!mania 4K difficulties from .osu text. */
public final class OsuBeatmap {
    /** One difficulty, ready to become a chart. */
    public record Beatmap(String title, String artist, String version, String audioFile, int bpm, List<Note> notes) {
        /** When the last note ends. */
        public int endMs() {
            // Takes the largest end over all notes rather than the last note's end, since an
            // earlier hold can outlast later taps.
            return notes.stream().mapToInt(Note::endMs).max().orElse(0);
        }
    }

    /**
     * Serves as the required CircleSize value, the divisor that maps x to a lane, and the size of
     * the per-lane busy table.
     */
    private static final int LANES = 4;
    /** Keeps a chart JSON well under the library's 2,000,000 byte limit. */
    private static final int MAX_NOTES = 30_000;

    /** Keywords of difficulty names, easiest first; the level is the index plus one. */
    private static final String[][] LEVELS = {
        {"beginner", "easy"},
        {"normal", "basic"},
        {"hard", "advanced", "hyper"},
        {"insane", "another"},
        {"expert", "extra", "extreme", "master"},
        {"lunatic", "legend"},
        {"ultimate", "deity"},
    };

    private OsuBeatmap() {}

    /**
     * The difficulty when it is osu!mania with 4 keys, empty for other modes and key counts; a 4K
     * difficulty that cannot be played throws with the reason.
     */
    public static Optional<Beatmap> parseMania4K(String text) {
        Map<String, String> values = new HashMap<>();
        List<String> timing = new ArrayList<>(), objects = new ArrayList<>();
        String section = "";
        // The byte-order mark is removed so the first key is not polluted, and CRLF, LF and lone
        // CR all end a line.
        for (String raw : text.replace("\uFEFF", "").split("\r?\n|\r")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("//")) continue;
            // Key lines seen before any bracketed header land under the empty section, as ".Key".
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1);
            } else if (section.equals("TimingPoints")) {
                timing.add(line);
            } else if (section.equals("HitObjects")) {
                objects.add(line);
            } else if (line.indexOf(':') > 0) {
                int colon = line.indexOf(':');
                // putIfAbsent keeps the first value when a key repeats within a section.
                values.putIfAbsent(section + "." + line.substring(0, colon).strip(), line.substring(colon + 1).strip());
            }
        }
        // A missing Mode counts as "0", which rejects the file. CircleSize is compared as a
        // number, so "4" and "4.0" both pass.
        if (!values.getOrDefault("General.Mode", "0").equals("3")) return Optional.empty();
        try {
            if (Double.parseDouble(values.getOrDefault("Difficulty.CircleSize", "0")) != LANES) return Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }

        String audio = values.getOrDefault("General.AudioFilename", "");
        if (audio.isEmpty()) throw new IllegalArgumentException("No AudioFilename");
        // The plain field wins, and the Unicode one is used only when the plain one is blank.
        String title = either(values, "Metadata.Title", "Metadata.TitleUnicode");
        String artist = either(values, "Metadata.Artist", "Metadata.ArtistUnicode");
        if (title.isEmpty() || artist.isEmpty()) throw new IllegalArgumentException("No title or artist");
        String version = values.getOrDefault("Metadata.Version", "");
        List<Note> notes = notes(objects);
        return Optional.of(new Beatmap(title, artist, version, audio, bpm(timing, notes), notes));
    }

    /** A level guessed from the difficulty name: 1 for easy up to 7; 0 when no keyword matches. */
    public static int guessDifficulty(String version) {
        String name = version == null ? "" : version.toLowerCase(Locale.ROOT);
        // The hardest keyword wins, so "Easy Expert" counts as expert.
        for (int level = LEVELS.length; level >= 1; level--) {
            for (String keyword : LEVELS[level - 1]) if (name.contains(keyword)) return level;
        }
        return 0;
    }

    private static String either(Map<String, String> values, String key, String fallback) {
        String value = values.getOrDefault(key, "");
        return value.isBlank() ? values.getOrDefault(fallback, "").strip() : value;
    }

    private static List<Note> notes(List<String> objects) {
        var notes = new ArrayList<Note>();
        for (String line : objects) {
            String[] f = line.split(",");
            try {
                // Lanes come from x: floorDiv(x*4, 512). For example, x=64 gives 256/512=0, x=448
                // gives 3, and x=512 gives 4, which is clamped to 3.
                int x = (int) Double.parseDouble(f[0]);
                int time = (int) Double.parseDouble(f[2]);
                int type = Integer.parseInt(f[3]);
                int lane = Math.clamp(Math.floorDiv(x * LANES, 512), 0, LANES - 1);
                if (time < 0) throw new IllegalArgumentException("A note before the song starts: " + line);
                // Bit 128 marks a hold whose end time is the first colon-separated part of field
                // 5. Bit 1 marks a tap. Objects with neither bit are skipped without error.
                if ((type & 128) != 0) {
                    int end = (int) Double.parseDouble(f[5].split(":")[0]);
                    notes.add(new Note(time, lane, Math.max(0, end - time)));
                } else if ((type & 1) != 0) {
                    notes.add(new Note(time, lane, 0));
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                throw new IllegalArgumentException("Malformed hit object: " + line);
            }
        }
        notes.sort(Comparator.comparingInt(Note::timeMs).thenComparingInt(Note::lane));
        // A note that starts while its lane is still held cannot be played; it is dropped.
        var kept = new ArrayList<Note>();
        int[] busyUntil = new int[LANES];
        // Starting at -1 lets a note at time 0 be kept.
        Arrays.fill(busyUntil, -1);
        for (Note note : notes) {
            // The comparison is <=, so a note exactly at a hold's end is dropped too. With a hold
            // at 1000..1500 in lane 2, a tap at 1500 is dropped and a tap at 1501 is kept.
            if (note.timeMs() <= busyUntil[note.lane()]) continue;
            kept.add(note);
            busyUntil[note.lane()] = note.endMs();
        }
        // bpm() later reads notes.get(0), so the empty case must throw here first.
        if (kept.isEmpty()) throw new IllegalArgumentException("No notes");
        if (kept.size() > MAX_NOTES) throw new IllegalArgumentException("More than " + MAX_NOTES + " notes");
        return kept;
    }

    /** The BPM that lasts longest between the first and the last note. */
    private static int bpm(List<String> timing, List<Note> notes) {
        record Point(int time, double beatLength) {}
        var points = new ArrayList<Point>();
        for (String line : timing) {
            String[] f = line.split(",");
            try {
                double beatLength = Double.parseDouble(f[1]);
                // With field 6 present, only "1" marks a tempo point. Without it, a positive beat
                // length does. Inherited points carry negative lengths and are excluded either
                // way.
                boolean uninherited = f.length > 6 ? f[6].strip().equals("1") : beatLength > 0;
                if (uninherited && beatLength > 0) points.add(new Point((int) Double.parseDouble(f[0]), beatLength));
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                throw new IllegalArgumentException("Malformed timing point: " + line);
            }
        }
        if (points.isEmpty()) throw new IllegalArgumentException("No timing point");
        points.sort(Comparator.comparingInt(Point::time));
        int first = notes.get(0).timeMs();
        int last = notes.stream().mapToInt(Note::endMs).max().orElse(first);
        var spans = new HashMap<Double, Long>();
        for (int i = 0; i < points.size(); i++) {
            // The first point also covers the time before it.
            long from = i == 0 ? first : Math.max(first, points.get(i).time());
            long to = i + 1 < points.size() ? Math.min(last, points.get(i + 1).time()) : last;
            // Spans are summed per beat length, so a tempo that returns later accumulates. Points
            // lying outside the note range contribute 0.
            spans.merge(points.get(i).beatLength(), Math.max(0, to - from), Long::sum);
        }
        double beatLength = spans.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
        // The floor of 1 keeps the result valid for Chart.validate when the beat length is very
        // long.
        return Math.max(1, (int) Math.round(60_000 / beatLength));
    }
}
