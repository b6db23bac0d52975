/*
 * Builds .osz archives in memory from an osu! chart template and a bundled tone, serves them from
 * a local HTTP file server, and points the importer at it by setting juke.gameDir to a temporary
 * folder and writing importer.json there. OsuSetManager then installs and removes sets under
 * config/juke/songs. ImportJob is driven with an inline executor, so its progress messages are
 * already queued when start returns. Set 1 is a mania chart and set 2 a standard-mode one, which
 * exercises the refusal path.
 */
package dev.juke.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import dev.juke.chart.Chart;
import dev.juke.chart.SongLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OsuSetManagerTest {
    @TempDir
    Path game;
    HttpServer mirror;

    /**
     * Fills in the Mode header and turns line endings into CRLF. The timing point's 500 ms beat
     * length gives 60000 / 500 = 120 BPM, which is the figure install reports. The third hit
     * object has type 128, a mania hold ending at 1000 ms.
     */
    static String osu(int mode) {
        return """
                osu file format v14

                [General]
                AudioFilename: audio.mp3
                Mode: %d

                [Metadata]
                Title:Demo Tone
                Artist:Juke Test
                Version:Easy

                [Difficulty]
                CircleSize:4

                [TimingPoints]
                0,500,4,1,0,100,1,0

                [HitObjects]
                64,192,200,1,0,0:0:0:0:
                192,192,400,1,0,0:0:0:0:
                320,192,600,128,0,1000:0:0:0:0:
                448,192,1200,1,0,0:0:0:0:
                """.formatted(mode).replace("\n", "\r\n");
    }

    /**
     * The try-with-resources block closes the ZipOutputStream before toByteArray, so the archive
     * is complete. Without the close, the zip's central directory would be missing and the archive
     * could not be read.
     */
    byte[] osz(int mode) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Juke Test - Demo Tone (tester) [Easy].osu"));
            zip.write(osu(mode).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("audio.mp3"));
            zip.write(getClass().getResourceAsStream("/dev/juke/chart/tone.mp3").readAllBytes());
        }
        return bytes.toByteArray();
    }

    @BeforeEach
    void serve() throws IOException {
        // Set 1 uses mode 3, mania with CircleSize 4 keys. Set 2 uses mode 0, standard, and
        // install must refuse it.
        Path sets = Files.createDirectories(game.resolve("mirror"));
        Files.write(sets.resolve("1.osz"), osz(3));
        Files.write(sets.resolve("2.osz"), osz(0));
        // Port 0 lets the OS pick a free port. The config below reads that port back from
        // getAddress.
        mirror = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0), sets, SimpleFileServer.OutputLevel.NONE);
        mirror.start();
        // Points the game directory at the temporary folder, so config and installed songs are
        // written there.
        System.setProperty("juke.gameDir", game.toString());
        Path config = game.resolve("config/juke/importer.json");
        Files.createDirectories(config.getParent());
        // The {id} placeholder in the mirror template becomes the set number, so set 1 is fetched
        // as /1.osz. The empty metadataMirrors list means no metadata lookup is configured.
        Files.writeString(config, "{\"downloadMirrors\":[\"http://127.0.0.1:" + mirror.getAddress().getPort()
                + "/{id}.osz\"],\"metadataMirrors\":[]}");
    }

    @AfterEach
    void stop() {
        mirror.stop(0);
        // Cleared so the property does not carry over to other tests in the same JVM.
        System.clearProperty("juke.gameDir");
    }

    @Test
    void installsFromALocalMirrorAndRemovesToTheTrash() throws Exception {
        var manager = new OsuSetManager();
        Path songs = game.resolve("config/juke/songs");

        var result = manager.install(1);
        assertEquals("Juke Test — Demo Tone · 1 difficulty · 120 BPM", result.output());
        // Installed charts are named osu_<set>_<difficulty index>, and the audio is named
        // osu_<set> with its own extension.
        var chart = SongLibrary.JSON.fromJson(Files.readString(songs.resolve("osu_1_1.json")), Chart.class);
        assertEquals(4, chart.notes().size());
        assertEquals(1, chart.difficulty());
        assertEquals(2200, chart.durationMs());
        assertTrue(Files.isRegularFile(songs.resolve("osu_1.mp3")));
        // Installing a set whose files already exist fails instead of overwriting them.
        assertThrows(FileAlreadyExistsException.class, () -> manager.install(1));

        var notManiaFourKeys = assertThrows(ImportFailure.class, () -> manager.install(2));
        assertEquals(ImportFailure.Reason.NOT_4K, notManiaFourKeys.reason());

        // Removal moves the chart JSON and the mp3 into a fresh folder under songs/_trash, which
        // is why it counts 2 files.
        var removed = manager.remove(1);
        assertEquals(2, removed.files());
        assertFalse(Files.exists(songs.resolve("osu_1_1.json")));
        assertTrue(Files.isRegularFile(removed.trash().resolve("osu_1.mp3")));
        assertEquals(songs.resolve("_trash"), removed.trash().getParent());
    }

    @Test
    void importJobEndsInDoneWithFocusOrInFailedWithReason() throws Exception {
        var manager = new OsuSetManager();
        var library = new SongLibrary();
        var messages = new LinkedBlockingQueue<JsonObject>();
        // Runnable::run makes the job run on this thread. messages::add collects every progress
        // message, and library::reload lets the library pick up the new chart.
        new ImportJob(Runnable::run, manager, messages::add, library::reload).start(1);
        JsonObject last = finalMessage(messages);
        assertEquals("done", last.get("stage").getAsString(), last.toString());
        assertEquals("osu_1_1", last.get("focus").getAsString());
        assertEquals("osu_1_1", library.get("osu_1_1").chart().id());

        new ImportJob(Runnable::run, manager, messages::add, library::reload).start(2);
        last = finalMessage(messages);
        assertEquals("failed", last.get("stage").getAsString());
        // The failure reason goes out as the lower-case form of ImportFailure.Reason.NOT_4K.
        assertEquals("not_4k", last.get("reason").getAsString());
    }

    /**
     * Skips intermediate stages and returns the first message whose stage is done or failed. Each
     * poll waits up to 20 s, and an empty poll fails the test instead of blocking.
     */
    static JsonObject finalMessage(LinkedBlockingQueue<JsonObject> messages) throws InterruptedException {
        while (true) {
            JsonObject message = messages.poll(20, TimeUnit.SECONDS);
            if (message == null) throw new AssertionError("The import job did not finish");
            String stage = message.get("stage").getAsString();
            if (stage.equals("done") || stage.equals("failed")) return message;
        }
    }
}
