/*
 * Keeps an in-memory index, keyed by chart id, of the chart .json files in one directory, each
 * paired with an audio file beside it. reload lists the directory and matches each chart to its
 * audio. When a chart's and its audio's sizes and modification times are unchanged, it reuses the
 * previous scan's Song and AudioFile, so only new or changed charts are parsed and validated.
 * Disk-backed songs hold no audio bytes; their AudioFile reads them on demand through a shared
 * AudioCache and memoizes its format check and hash. The new index, reuse records and error list
 * replace the old ones only once the scan loop has finished.
 */
package dev.juke.chart;

import com.google.gson.Gson;

import dev.juke.platform.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/** On disk song collection, read through NIO. */
public final class SongLibrary {
    /**
     * Shared Gson instance that read uses to parse chart files into Chart.
     */
    public static final Gson JSON = new Gson();

    /** Directory of the charts, relative to the config directory. */
    public static final String SONGS_DIR = "juke/songs";

    /**
     * Byte budget given to the AudioCache that holds audio read from disk.
     */
    private static final long AUDIO_CACHE_BYTES = 48L * 1024 * 1024;
    /**
     * reload rejects chart files larger than this before parsing them.
     */
    private static final long MAX_CHART_BYTES = 2_000_000L;
    /**
     * Audio shorter than this skips the format probe and counts as unrecognized.
     */
    private static final long MIN_AUDIO_BYTES = 4L;
    private static final String OSU_PREFIX = "osu_";
    /**
     * Matches a whole osu chart base name and captures its set name: "osu_12_3" yields "osu_12".
     */
    private static final Pattern OSU_CHART = Pattern.compile("(osu_\\d+)_\\d+");
    /**
     * Absolute and normalized, so chart paths listed from it stay equal between scans as keys of
     * the known map.
     */
    public static Path defaultDirectory() {
        return Platform.configDir().resolve(SONGS_DIR).toAbsolutePath().normalize();
    }

    /** Base name shared by every chart of an osu set. */
    public static String osuSetName(int setId) {
        return OSU_PREFIX + setId;
    }

    /** Chart id for beatmap #ordinal of an osu set. */
    public static String osuChartId(int setId, int ordinal) {
        // Set 12, ordinal 3 gives "osu_12_3", which OSU_CHART maps back to "osu_12" when looking
        // for shared audio.
        return osuSetName(setId) + "_" + ordinal;
    }

    /** Audio file discovered beside a chart; its bytes are read on demand through the cache. */
    private static final class AudioFile {
        final Path path;
        final long size;
        /**
         * Built by key(); it names this file in the AudioCache and in the reachable and audioFiles
         * maps.
         */
        final String key;
        final AudioCache cache;
        /**
         * Lazily computed and volatile, so a value written on one thread is seen on others;
         * concurrent callers may compute it more than once.
         */
        private volatile String hash;
        /**
         * Cached validation result: null before the first check, empty once the format was
         * recognized, otherwise the message to throw.
         */
        private volatile String problem;

        AudioFile(Path path, long size, String key, AudioCache cache) {
            this.path = path;
            this.size = size;
            this.key = key;
            this.cache = cache;
        }

        /**
         * Changes whenever the path, size or modification time changes, e.g.
         * "/songs/a.ogg|5000|1234", so an edited file gets a fresh AudioFile and cache entry.
         */
        static String key(Path path, long size, FileTime modified) {
            return path.toAbsolutePath() + "|" + size + "|" + modified.toMillis();
        }

        void validate() throws IOException {
            if (problem == null) {
                var format = size < MIN_AUDIO_BYTES ? null : AudioProbe.formatOfFile(path);
                problem = format != null ? "" : "Unrecognized audio (Ogg Vorbis or MP3 are supported): "
                        + path.getFileName();
            }
            // Thrown again on every call, so an audio file that failed once fails each chart using
            // it until its key changes.
            if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
        }

        byte[] read() throws IOException {
            // On a miss the whole file is read and stored under the path, size and time key, not
            // under the hash.
            var audio = cache.get(key);
            if (audio != null) return audio;
            audio = Files.readAllBytes(path);
            cache.put(key, audio);
            return audio;
        }

        String hash() throws IOException {
            var known = hash;
            if (known == null) hash = known = AudioCache.hash(read());
            return known;
        }
    }

    /** A chart with its audio, held in memory or read from disk on demand. */
    public static final class Song {
        private final Chart chart;
        /**
         * Exactly one of bytes and file is set: bytes for songs built in memory, file for songs
         * loaded from disk.
         */
        private final byte[] bytes;
        private final AudioFile file;
        private volatile String memoryHash;

        public Song(Chart chart, byte[] audio) {
            this.chart = chart;
            this.bytes = audio;
            this.file = null;
        }

        private Song(Chart chart, AudioFile file) {
            this.chart = chart;
            this.bytes = null;
            this.file = file;
        }

        public Chart chart() { return chart; }

        public byte[] audio() {
            if (bytes != null) return bytes;
            try {
                return file.read();
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the audio of " + chart.id(), e);
            }
        }

        public int audioLength() {
            // The cast keeps every byte, because reload refuses audio above 16,000,000 bytes
            // before building disk-backed songs.
            return bytes != null ? bytes.length : (int) file.size;
        }

        public String audioHash() {
            // Disk-backed songs delegate to their AudioFile, so charts sharing one audio file
            // share one hash; in-memory songs memoize their own.
            if (file != null) {
                try {
                    return file.hash();
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read the audio of " + chart.id(), e);
                }
            }

            var known = memoryHash;
            if (known == null) memoryHash = known = AudioCache.hash(bytes);
            return known;
        }
    }

    /** Last accepted state of a chart file and its audio, so unchanged songs are reused. */
    private record Known(long jsonSize, FileTime jsonModified, Path audio, long audioSize, FileTime audioModified,
                         Song song) {
        /**
         * Every part must match; a changed audio path, size or time forces a fresh parse even when
         * the chart file is untouched.
         */
        boolean sameAs(long size, FileTime modified, Path audioPath, long audioBytes, FileTime audioTime) {
            return jsonSize == size && jsonModified.equals(modified) && audio.equals(audioPath)
                    && audioSize == audioBytes && audioModified.equals(audioTime);
        }

    }

    /**
     * Current index in scan order, keyed by chart id.
     */
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final AudioCache audioCache = new AudioCache(AUDIO_CACHE_BYTES);
    /**
     * Reuse records from the previous scan, keyed by chart path.
     */
    private Map<Path, Known> known = Map.of();
    /**
     * AudioFile objects from the previous scan by key, so memoized checks and hashes survive a
     * reload.
     */
    private Map<String, AudioFile> audioFiles = Map.of();
    private List<String> errors = List.of();

    public Collection<Song> songs() {
        return Collections.unmodifiableCollection(songs.values());
    }

    /** Files that failed during the last scan. */
    public List<String> errors() {
        return errors;
    }

    public Song get(String id) {
        var song = songs.get(id);
        if (song == null) throw new IllegalArgumentException("Unknown song: " + id);
        return song;
    }

    /** Scans the default directory. */
    public void reload() throws IOException {
        reload(defaultDirectory());
    }

    /** Scans a directory, reusing songs and audio records whose files are unchanged. */
    public void reload(Path directory) throws IOException {
        // Results go into fresh maps, so a failing listing or directory creation leaves the
        // previous index untouched.
        var loaded = new LinkedHashMap<String, Song>();
        var seen = new HashMap<Path, Known>();
        var reachable = new HashMap<String, AudioFile>();
        var failures = new ArrayList<String>();
        Files.createDirectories(directory);

        List<Path> jsons;
        try (var files = Files.list(directory)) {
            // Sorting fixes the scan order, and so which file wins when two charts share an id.
            jsons = files.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }

        for (var json : jsons) {
            try {
                var audio = audioBeside(json);
                long jsonSize = Files.size(json), audioSize = Files.size(audio);
                // Audio above 16,000,000 bytes is refused, the same ceiling the client enforces on
                // transfers.
                if (jsonSize > MAX_CHART_BYTES || audioSize > 16_000_000L) throw new IOException("Song is too large");
                var jsonTime = Files.getLastModifiedTime(json);
                var audioTime = Files.getLastModifiedTime(audio);
                var audioKey = AudioFile.key(audio, audioSize, audioTime);
                // Charts sharing an audio file in this scan share one AudioFile; otherwise the
                // previous scan's object is reused while its key still matches.
                var audioFile = reachable.computeIfAbsent(audioKey,
                        k -> audioFiles.getOrDefault(k, new AudioFile(audio, audioSize, k, audioCache)));
                var before = known.get(json);
                // A reused song skips parsing and both validations.
                var song = before != null && before.sameAs(jsonSize, jsonTime, audio, audioSize, audioTime)
                        ? before.song() : read(json, audioFile);
                // A duplicate id throws here, so the later file in sorted order is skipped and
                // reported.
                register(loaded, song);
                seen.put(json, new Known(jsonSize, jsonTime, audio, audioSize, audioTime, song));
            } catch (IOException | RuntimeException e) {
                // A message-less exception falls back to its class name, e.g. "a.json:
                // NullPointerException".
                var detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                var failure = json.getFileName() + ": " + detail;
                failures.add(failure);
                LoggerFactory.getLogger("juke").warn("Song skipped: {}", failure);
            }
        }

        songs.clear();
        songs.putAll(loaded);
        known = seen;
        // Only audio reached in this scan is kept, so AudioFiles of removed charts drop out.
        audioFiles = reachable;
        errors = List.copyOf(failures);
    }

    private static Path audioBeside(Path chart) throws IOException {
        // "osu_12_3.json" gives the base "osu_12_3".
        var base = chart.getFileName().toString().replaceFirst("\\.json$", "");
        var candidates = new ArrayList<Path>();
        // Candidates are tried in Format declaration order; the first regular file wins.
        for (var format : AudioProbe.Format.values()) {
            var audio = chart.resolveSibling(base + "." + format.extension);
            if (Files.isRegularFile(audio)) return audio;
            candidates.add(audio.getFileName());
        }

        // An osu set's differing beatmaps share one audio file named after the set id.
        var set = OSU_CHART.matcher(base);
        if (set.matches()) {
            for (var format : AudioProbe.Format.values()) {
                // For "osu_12_3" this tries "osu_12" with each format extension, after no
                // per-chart audio was found.
                var audio = chart.resolveSibling(set.group(1) + "." + format.extension);
                if (Files.isRegularFile(audio)) return audio;
            }
        }

        // Names only the first and last per-chart candidates, not the set-level names.
        throw new IOException("Missing audio: expected " + candidates.get(0) + " or " + candidates.get(candidates.size() - 1));
    }

    private static Song read(Path json, AudioFile file) throws IOException {
        var chart = JSON.fromJson(Files.readString(json), Chart.class);
        // Gson yields null for empty input, which is reported here.
        if (chart == null) throw new IllegalArgumentException("The chart file is empty");
        chart.validate();
        // The chart is checked first, so a chart with both problems reports the chart's.
        file.validate();
        return new Song(chart, file);
    }

    private static void register(Map<String, Song> songs, Song song) {
        if (songs.putIfAbsent(song.chart().id(), song) != null) {
            throw new IllegalArgumentException("Duplicate ID: " + song.chart().id());
        }

    }
}
