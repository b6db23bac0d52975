/*
 * Tests loading songs from a game directory and grouping charts into a catalog. The first test
 * points the juke.gameDir property at a temporary folder and writes one chart with matching OGG
 * audio and one without. It then reloads and checks the listed song, its audio hash and the error
 * text. The property is cleared after each test. The second test builds a catalog from Song
 * records and checks the order of songs and of each song's difficulties.
 */
package dev.juke.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        // Chart JSON as text, with one tap and one 500 ms hold; only ID, title and difficulty
        // vary.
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
        // Audio is paired with a chart by file base name, so lonely.json looks for lonely.ogg or
        // lonely.mp3. The miss becomes an error string, and the chart is left out of songs.
        assertEquals(List.of("lonely.json: Missing audio: expected lonely.ogg or lonely.mp3"), library.errors());
    }

    @Test
    void catalogGroupsSongsEasiestFirst() {
        var catalog = SongCatalog.of(List.of(song("osu_7_10", "Zed", 3), song("osu_7_2", "Zed", 3),
                song("osu_7_1", "Zed", 1), song("alpha", "alpha", 2)));

        // The three Zed charts share a title and form one entry. Alpha still comes first, so case
        // does not decide the order, since plain String order puts "Z" before "a".
        assertEquals(List.of("alpha", "Zed"), catalog.songs().stream().map(SongCatalog.SongChoice::title).toList());
        // Difficulties go easiest first, then by ID with numbers compared as numbers: osu_7_2
        // precedes osu_7_10, which plain text order would reverse.
        assertEquals(List.of("osu_7_1", "osu_7_2", "osu_7_10"),
                catalog.songs().get(1).difficulties().stream().map(SongCatalog.DifficultyChoice::chartId).toList());
        // The result is the song's place in the list, 1 for Zed, not the chart's place among its
        // difficulties, which is 2.
        assertEquals(1, catalog.indexOfChart("osu_7_10"));
        assertEquals(-1, catalog.indexOfChart(null));
    }
}
