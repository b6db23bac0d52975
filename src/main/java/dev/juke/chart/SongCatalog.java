package dev.juke.chart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The charts grouped into songs, as the selector shows them; sent to the client as JSON. */
public record SongCatalog(List<SongChoice> songs) {
    /** A song with its difficulties, easiest first. */
    public record SongChoice(String title, String artist, List<DifficultyChoice> difficulties) {}

    /** One chart of a song. */
    public record DifficultyChoice(String chartId, int stars, int bpm, int durationMs) {}

    /** The charts of one osu set, "osu_12_3" for set 12, share a song. */
    private static final Pattern OSU_CHART = Pattern.compile("(osu_\\d+)_(\\d+)");
    private static final int PREVIEW_MS = 60_000;
    private static final int MAX_PREVIEW_START_MS = 900_000;

    /** Groups the songs: an osu set is one song, other charts group by artist and title. */
    public static SongCatalog of(Collection<SongLibrary.Song> library) {
        var groups = new LinkedHashMap<String, List<Chart>>();
        for (var song : library) {
            Chart chart = song.chart();
            Matcher osu = OSU_CHART.matcher(chart.id());
            String key = osu.matches() ? osu.group(1)
                    : "\n" + chart.artist().toLowerCase(Locale.ROOT) + "\n" + chart.title().toLowerCase(Locale.ROOT);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(chart);
        }
        var songs = new ArrayList<SongChoice>();
        for (var charts : groups.values()) {
            charts.sort(Comparator.comparingInt(Chart::difficulty)
                    .thenComparingInt(c -> ordinal(c.id()))
                    .thenComparing(Chart::id));
            var difficulties = charts.stream()
                    .map(c -> new DifficultyChoice(c.id(), c.difficulty(), c.bpm(), c.durationMs()))
                    .toList();
            songs.add(new SongChoice(charts.get(0).title(), charts.get(0).artist(), difficulties));
        }
        songs.sort(Comparator.comparing(SongChoice::title, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(SongChoice::artist, String.CASE_INSENSITIVE_ORDER));
        return new SongCatalog(List.copyOf(songs));
    }

    /** Index of the song holding the chart, or -1 when unknown or null. */
    public int indexOfChart(String chartId) {
        if (chartId == null) return -1;
        for (int i = 0; i < songs.size(); i++) {
            for (var difficulty : songs.get(i).difficulties()) {
                if (chartId.equals(difficulty.chartId())) return i;
            }
        }
        return -1;
    }

    /** Where the 60 s preview starts: two fifths in, but early enough to play a full minute when the song allows. */
    public static int previewStartMs(int durationMs) {
        return Math.clamp(Math.min(durationMs * 2L / 5, durationMs - (long) PREVIEW_MS), 0, MAX_PREVIEW_START_MS);
    }

    /** The beatmap number of an osu chart, so "osu_7_2" sorts before "osu_7_10"; 0 for other charts. */
    private static int ordinal(String id) {
        Matcher osu = OSU_CHART.matcher(id);
        if (!osu.matches()) return 0;
        try {
            return Integer.parseInt(osu.group(2));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
