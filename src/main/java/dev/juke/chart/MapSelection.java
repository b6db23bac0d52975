package dev.juke.chart;

import java.util.List;
import java.util.Locale;

/** The selector's state: the song ring, the chosen difficulty and the search filter. */
public final class MapSelection {
    /** Picking a song, or a difficulty of the picked song. */
    public enum Phase { SONG, DIFFICULTY }

    private final SongCatalog catalog;
    private List<SongCatalog.SongChoice> songs;
    private String query = "";
    private int songIndex;
    private int difficultyIndex;
    private Phase phase = Phase.SONG;

    public MapSelection(SongCatalog catalog) {
        this.catalog = catalog;
        this.songs = catalog.songs();
    }

    /** The whole catalog, unfiltered. */
    public SongCatalog catalog() {
        return catalog;
    }

    /** The songs matching the search. */
    public List<SongCatalog.SongChoice> songs() {
        return songs;
    }

    public boolean hasSongs() {
        return !songs.isEmpty();
    }

    public int songIndex() {
        return songIndex;
    }

    public SongCatalog.SongChoice song() {
        return songs.get(songIndex);
    }

    /** Selects a song of songs(); an index out of range is ignored. */
    public void selectSong(int index) {
        if (index < 0 || index >= songs.size()) return;
        songIndex = index;
        difficultyIndex = 0;
    }

    /** Steps round the ring of songs. */
    public void moveSong(int step) {
        if (songs.isEmpty()) return;
        songIndex = Math.floorMod(songIndex + step, songs.size());
        difficultyIndex = 0;
    }

    public Phase phase() {
        return phase;
    }

    public void chooseDifficulty() {
        if (hasSongs()) phase = Phase.DIFFICULTY;
    }

    public void backToSongs() {
        phase = Phase.SONG;
    }

    public int difficultyIndex() {
        return difficultyIndex;
    }

    public SongCatalog.DifficultyChoice difficulty() {
        return song().difficulties().get(difficultyIndex);
    }

    public void selectDifficulty(int index) {
        if (hasSongs()) difficultyIndex = Math.clamp(index, 0, song().difficulties().size() - 1);
    }

    public void moveDifficulty(int step) {
        selectDifficulty(difficultyIndex + step);
    }

    /** Keeps the songs whose title or artist holds the query, ignoring case; the current song stays picked while it matches. */
    public void search(String text) {
        SongCatalog.SongChoice current = hasSongs() ? song() : null;
        query = text == null ? "" : text;
        String needle = query.toLowerCase(Locale.ROOT);
        songs = needle.isEmpty() ? catalog.songs() : catalog.songs().stream()
                .filter(song -> song.title().toLowerCase(Locale.ROOT).contains(needle)
                        || song.artist().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        int kept = current == null ? -1 : songs.indexOf(current);
        songIndex = Math.max(0, kept);
        difficultyIndex = 0;
        phase = Phase.SONG;
    }

    /** Whether a search narrows the list. */
    public boolean filtered() {
        return !query.isEmpty();
    }
}
