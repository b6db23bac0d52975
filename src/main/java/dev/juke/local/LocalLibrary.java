package dev.juke.local;

import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.importer.OsuSetManager;

import java.io.IOException;
import java.nio.file.Path;

/** Solo play's songs, records and importer, kept under one folder (config/juke/local). */
public final class LocalLibrary {
    public final SongLibrary songs = new SongLibrary();
    public final LocalRecords records;
    /** Installs into the same songs folder the library reads. */
    public final OsuSetManager importer;
    private final Path songsDirectory;
    private volatile SongCatalog catalog;

    /** Reads the records and scans the songs. */
    public LocalLibrary(Path root) throws IOException {
        songsDirectory = root.resolve("songs");
        records = new LocalRecords(root.resolve("records.json"));
        importer = new OsuSetManager(songsDirectory);
        reload();
    }

    /** The songs as of the last reload. */
    public SongCatalog catalog() {
        return catalog;
    }

    /** Rescans the songs folder and rebuilds the catalog. */
    public void reload() throws IOException {
        songs.reload(songsDirectory);
        catalog = SongCatalog.of(songs.songs());
    }
}
