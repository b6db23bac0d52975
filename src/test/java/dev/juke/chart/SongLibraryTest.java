package dev.juke.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongLibraryTest {
    @TempDir
    Path game;

    @AfterEach
    void clear() {
        System.clearProperty("juke.gameDir");
    }

    static String chart(String id, String title, int difficulty) {
        return """
                {"id":"%s","title":"%s","artist":"Juke Test","credit":"sox","bpm":120,"durationMs":1500,"difficulty":%d,
                 "notes":[{"timeMs":200,"lane":0,"durationMs":0},{"timeMs":400,"lane":2,"durationMs":500}]}
                """.formatted(id, title, difficulty);
    }

    static SongLibrary.Song song(String id, String title, int difficulty) {
        return new SongLibrary.Song(SongLibrary.JSON.fromJson(chart(id, title, difficulty), Chart.class), new byte[4]);
    }

    @Test
    void handPlacedSongIsListedAndAChartWithoutAudioIsSkipped() throws Exception {
        System.setProperty("juke.gameDir", game.toString());
        Path songs = game.resolve("config/juke/songs");
        Files.createDirectories(songs);
        byte[] ogg = getClass().getResourceAsStream("tone.ogg").readAllBytes();
        Files.write(songs.resolve("demo.ogg"), ogg);
        Files.writeString(songs.resolve("demo.json"), chart("demo", "Demo Tone", 1));
        Files.writeString(songs.resolve("lonely.json"), chart("lonely", "Lonely", 1));

        var library = new SongLibrary();
        library.reload();

        var song = library.get("demo");
        assertEquals(1, library.songs().size());
        assertEquals(AudioCache.hash(ogg), song.audioHash());
        assertEquals(64, song.audioHash().length());
        assertEquals(List.of("lonely.json: Missing audio: expected lonely.ogg or lonely.mp3"), library.errors());
    }

    @Test
    void catalogGroupsSongsEasiestFirstAndSelectionFilters() {
        var catalog = SongCatalog.of(List.of(song("osu_7_10", "Zed", 3), song("osu_7_2", "Zed", 3),
                song("osu_7_1", "Zed", 1), song("alpha", "alpha", 2)));

        assertEquals(List.of("alpha", "Zed"), catalog.songs().stream().map(SongCatalog.SongChoice::title).toList());
        assertEquals(List.of("osu_7_1", "osu_7_2", "osu_7_10"),
                catalog.songs().get(1).difficulties().stream().map(SongCatalog.DifficultyChoice::chartId).toList());
        assertEquals(1, catalog.indexOfChart("osu_7_10"));
        assertEquals(-1, catalog.indexOfChart(null));
        assertEquals(0, SongCatalog.previewStartMs(12_000));
        assertEquals(72_000, SongCatalog.previewStartMs(180_000));

        var selection = new MapSelection(catalog);
        selection.selectSong(1);
        selection.moveDifficulty(5);
        assertEquals("osu_7_10", selection.difficulty().chartId());
        selection.moveSong(1);
        assertEquals("alpha", selection.song().title());
        selection.search("ZE");
        assertEquals(1, selection.songs().size());
        assertEquals("Zed", selection.song().title());
        selection.search("");
        assertEquals(false, selection.filtered());
        assertEquals(1, selection.songIndex());
    }

    @Test
    void audioCacheKeepsALargeEntryAndEvictsTheOldest() {
        var client = AudioCache.client();
        byte[] song = new byte[16_000_000];
        client.put("big", song);
        assertEquals(song, client.get("big"));
        assertNull(client.get(null));

        var cache = new AudioCache(10);
        cache.put("a", new byte[6]);
        cache.put("b", new byte[6]);
        assertNull(cache.get("a"));
        assertEquals(6, cache.get("b").length);
    }
}
