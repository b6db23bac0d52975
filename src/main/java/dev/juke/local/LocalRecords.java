package dev.juke.local;

import com.google.gson.reflect.TypeToken;

import dev.juke.chart.SongLibrary;
import dev.juke.game.Score;
import dev.juke.io.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Solo play's leaderboards: each player's best result per chart, saved as JSON. */
public final class LocalRecords {
    /** One player's best run on a chart; the field names are the leaderboard row keys. */
    public record Entry(UUID playerId, String playerName, long points, double accuracy, int maxCombo, String rank, long at) {}

    private static final Comparator<Entry> BEST_FIRST = Comparator.comparingLong(Entry::points).reversed()
            .thenComparing(Comparator.comparingDouble(Entry::accuracy).reversed());

    private final Path file;
    /** Chart id to the best entry of every player who finished it. */
    private final Map<String, List<Entry>> charts;

    /** Loads the records file when it exists. */
    public LocalRecords(Path file) throws IOException {
        this.file = file;
        Map<String, List<Entry>> stored = Files.exists(file)
                ? SongLibrary.JSON.fromJson(Files.readString(file), new TypeToken<TreeMap<String, List<Entry>>>() {}.getType())
                : null;
        charts = stored != null ? stored : new TreeMap<>();
    }

    /** The chart's leaderboard, best first. */
    public synchronized List<Entry> entries(String chartId) {
        return charts.getOrDefault(chartId, List.of()).stream().sorted(BEST_FIRST).toList();
    }

    /** The sum of the player's best points over every chart. */
    public synchronized long totalPoints(UUID player) {
        return charts.values().stream().flatMap(List::stream)
                .filter(entry -> entry.playerId().equals(player)).mapToLong(Entry::points).sum();
    }

    /** Keeps a finished run when it beats the player's best on the chart; returns whether it did. */
    public synchronized boolean record(String chartId, UUID player, String name, Score score, long epochMillis)
            throws IOException {
        var entries = charts.computeIfAbsent(chartId, chart -> new ArrayList<>());
        var previous = entries.stream().filter(entry -> entry.playerId().equals(player)).findFirst();
        if (previous.isPresent() && score.points <= previous.get().points()) return false;
        previous.ifPresent(entries::remove);
        entries.add(new Entry(player, name, score.points, score.accuracy(), score.maxCombo, score.rank(), epochMillis));
        AtomicFiles.writeString(file, SongLibrary.JSON.toJson(charts) + "\n");
        return true;
    }
}
