package dev.juke.server;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dev.juke.chart.SongLibrary;
import dev.juke.io.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/** The best score of every player on every chart played on this server, kept in one JSON file. */
final class GlobalLeaderboard {
    /** One player's best run on a chart; the field names are what the clients read. */
    record Entry(UUID playerId, String playerName, long points, double accuracy, int maxCombo) {}

    /** Best first: points high to low, then accuracy. */
    private static final Comparator<Entry> ORDER = Comparator.comparingLong(Entry::points).reversed()
            .thenComparing(Comparator.comparingDouble(Entry::accuracy).reversed());

    private final Path file;
    /** Entries by chart id, each list kept best first. */
    private final Map<String, List<Entry>> charts = new HashMap<>();

    GlobalLeaderboard(Path file) {
        this.file = file;
    }

    /** Reads the saved boards; a missing file is an empty board, a broken one is logged and skipped. */
    void load() {
        charts.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            Map<String, List<Entry>> saved = SongLibrary.JSON.fromJson(Files.readString(file),
                    new TypeToken<Map<String, List<Entry>>>() {}.getType());
            if (saved != null) saved.forEach((chart, entries) -> {
                List<Entry> sorted = new ArrayList<>(entries);
                sorted.sort(ORDER);
                charts.put(chart, sorted);
            });
        } catch (IOException | JsonParseException e) {
            LoggerFactory.getLogger("juke").error("Could not read the leaderboard {}", file, e);
        }
    }

    /** The chart's entries, best first. */
    List<Entry> entries(String chartId) {
        return List.copyOf(charts.getOrDefault(chartId, List.of()));
    }

    /** The sum of the player's best points over every chart. */
    long totalPoints(UUID player) {
        return charts.values().stream().flatMap(List::stream)
                .filter(entry -> entry.playerId().equals(player)).mapToLong(Entry::points).sum();
    }

    /**
     * Records the ranked players of a finished match and saves the board. A player who beat their
     * own best (or played the chart for the first time) has a personal best; the one whose score
     * became the chart's new top has the world record.
     */
    ScoreAwards record(String chartId, Collection<Participant> players) {
        List<Entry> entries = charts.computeIfAbsent(chartId, id -> new ArrayList<>());
        long previousTop = entries.isEmpty() ? Long.MIN_VALUE : entries.get(0).points();
        Set<UUID> personalBests = new HashSet<>();
        for (Participant p : players) {
            // A withdrawn player keeps a score only when the match saves scores on leave; a
            // dropped score was reset to zero.
            boolean kept = p.state == ParticipantState.WITHDRAWN && p.engine.score.points > 0;
            if (!p.counts() && !kept) continue;
            Entry run = new Entry(p.id, p.name, p.engine.score.points, p.engine.score.accuracy(),
                    p.engine.score.maxCombo);
            Entry best = entries.stream().filter(e -> e.playerId().equals(p.id)).findFirst().orElse(null);
            if (best != null && ORDER.compare(run, best) >= 0) continue;
            entries.remove(best);
            entries.add(run);
            personalBests.add(p.id);
        }
        if (personalBests.isEmpty()) return new ScoreAwards(null, Set.of());
        entries.sort(ORDER);
        Entry top = entries.get(0);
        UUID worldRecord = personalBests.contains(top.playerId()) && top.points() > previousTop
                ? top.playerId() : null;
        save();
        return new ScoreAwards(worldRecord, Set.copyOf(personalBests));
    }

    private void save() {
        try {
            AtomicFiles.writeString(file, SongLibrary.JSON.toJson(charts));
        } catch (IOException e) {
            LoggerFactory.getLogger("juke").error("Could not save the leaderboard {}", file, e);
        }
    }
}
