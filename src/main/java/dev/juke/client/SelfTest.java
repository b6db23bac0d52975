/*
 * Drives the client through a scripted end-to-end run as a list of steps advanced from the client
 * tick. install() builds the list once, then registers tick(). Each tick tests the current step's
 * readiness predicate. When it holds, or the step's tick budget runs out, the step's action runs
 * and the run moves on. Static counters track the step, its ticks and the whole run's ticks, and
 * nextNote carries the hit count across the instrument steps. Any exception or assertion failure
 * ends the run as FAIL, and finish() writes the report and stops the game.
 */
package dev.juke.client;

import dev.juke.chart.Note;
import dev.juke.chart.SongLibrary;
import dev.juke.client.platform.ClientPlatform;
import dev.juke.game.Instrument;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scripted walk through the mod's real screens in a running game. Enabled with
 * {@code -Djuke.selftest}.
 *
 * <p>With {@code -Djuke.selftest.server=host:port} the run first connects to that
 * server from the title screen. It then imports an osu! song, previews it in the
 * selector, picks it in a lobby and plays it on each instrument in turn,
 * screenshotting along the way.
 *
 * <p>The outcome is logged and written to {@code juke-selftest.txt}, after which
 * the game stops.
 */
final class SelfTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("juke-selftest");
    private static final String PROPERTY = "juke.selftest";
    /** Direct-connect target; without it the run waits for a world to be entered some other way. */
    private static final String SERVER_PROPERTY = "juke.selftest.server";
    /** Limit on the length of the whole run. */
    private static final int MAX_TICKS = 12_000;
    /** The osu! beatmap set the run imports. */
    private static final int IMPORT_SET = 1_477_169;
    /** Play time per instrument, counted past the first note. */
    private static final int INSTRUMENT_MS = 2_500;

    /**
     * timeoutTicks bounds how long ready may stay false; tick() decides whether running out means
     * failure or simply running the action.
     */
    private record Step(String name, int timeoutTicks, Predicate<Minecraft> ready, Action action) {
    }

    @FunctionalInterface
    private interface Action {
        void run(Minecraft client) throws Exception;
    }

    /**
     * Steps run strictly in list order; step indexes the current one and stepTicks counts ticks
     * spent on it.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    private static int step;
    private static int stepTicks;
    private static int totalTicks;
    /**
     * Index of the next chart note to hit; shared by all instrument steps, it ends as the total of
     * notes hit.
     */
    private static int nextNote;
    private static boolean done;

    /**
     * Lines written to the report after the outcome.
     */
    private static final List<String> log = new ArrayList<>();

    private SelfTest() {
    }

    static boolean enabled() {
        // True only when the property is set to "true", ignoring case.
        return Boolean.getBoolean(PROPERTY);
    }

    static void install() {
        LOGGER.info("Juke self-test enabled");
        String server = System.getProperty(SERVER_PROPERTY);
        // Without a server the run begins at "join" and waits for a world to be entered some other
        // way.
        if (server != null) {
            // Wait for the title screen to finish loading before connecting.
            STEPS.add(new Step("title", 2_400,
                    client -> screen(client) instanceof TitleScreen && !loading(client),
                    client -> { }));
            // A short pause, then connect.
            STEPS.add(new Step("title settled", 40, client -> false, client -> connect(client, server)));
        }
        // The player must have existed for over 60 ticks so the world has settled before the
        // screenshot.
        STEPS.add(new Step("join", 2_400,
                client -> client.player != null && client.level != null && client.player.tickCount > 60,
                client -> {
                    record("backend " + (ClientPlatform.serverHasJuke() ? "remote" : "local"));
                    screenshot(client, "juke-selftest-01-world");
                }));

        // Steps whose predicate is always true run their action on their first tick.
        STEPS.add(new Step("open menu", 20, client -> true, client -> ClientConnection.openMenu()));
        STEPS.add(new Step("menu", 600, client -> screen(client) instanceof MainMenuScreen, client -> { }));
        // Settle steps are never ready; their action runs once their 15 ticks are spent, giving
        // the screen time to draw before the screenshot.
        STEPS.add(new Step("menu settled", 15, client -> false,
                client -> screenshot(client, "juke-selftest-02-menu")));

        STEPS.add(new Step("import", 20, client -> true, client -> {
            MainMenuScreen menu = (MainMenuScreen) screen(client);
            if (!menu.session.canImport)
                throw new IllegalStateException("The menu does not offer importing");
            menu.openImport();
            menu.session.requestImport(IMPORT_SET);
        }));
        // Throwing from the predicate ends the run at once instead of waiting out the 3,600-tick
        // budget.
        STEPS.add(new Step("imported", 3_600, client -> {
            var progress = ((MainMenuScreen) screen(client)).session.progress;
            if (progress != null && progress.failed())
                throw new IllegalStateException("Import failed: " + progress.reason() + " " + progress.detail());
            return progress != null && progress.done();
        }, client -> record("imported " + ((MainMenuScreen) screen(client)).session.progress.summary())));
        STEPS.add(new Step("import settled", 15, client -> false,
                client -> screenshot(client, "juke-selftest-03-import")));

        STEPS.add(new Step("play", 20, client -> true,
                client -> ((MainMenuScreen) screen(client)).session.play()));
        // Checks that the selector opened on the imported song.
        STEPS.add(new Step("selector", 600, client -> screen(client) instanceof SelectorScreen, client -> {
            SelectorSession session = ((SelectorScreen) screen(client)).session;
            record("songs " + session.selection.songs().size());
            // The selector should open on the just-imported song.
            requireImported(session.selection.difficulty().chartId(),
                    "The selector did not open on the imported song");
        }));
        // Waits until audio for the selected chart is actually playing.
        STEPS.add(new Step("preview", 600,
                client -> ((SelectorScreen) screen(client)).session.previewStarted(),
                client -> screenshot(client, "juke-selftest-04-selector")));

        // Back to the menu, then into a lobby.
        STEPS.add(new Step("back to menu", 20, client -> true, client -> JukeClient.cancelSelector()));
        STEPS.add(new Step("menu back", 600, client -> screen(client) instanceof MainMenuScreen, client -> { }));
        STEPS.add(new Step("create lobby", 20, client -> true, client ->
                ((MainMenuScreen) screen(client)).session.lobby("")));

        STEPS.add(new Step("lobby", 600, client -> screen(client) instanceof LobbyScreen, client ->
                ((LobbyScreen) screen(client)).session.setInstrument(Instrument.DRUMS)));
        // Waits until the lobby's member list shows this player on DRUMS before picking a song.
        STEPS.add(new Step("instrument", 600, client -> ((LobbyScreen) screen(client)).session.members.stream()
                .anyMatch(member -> member.id().equals(client.player.getUUID())
                        && member.instrument() == Instrument.DRUMS), client ->
                ((LobbyScreen) screen(client)).session.pickSong()));
        STEPS.add(new Step("lobby selector", 600, client -> screen(client) instanceof SelectorScreen, client -> {
            SelectorSession session = ((SelectorScreen) screen(client)).session;
            // Selects the imported song by its chart id, then confirms it for the lobby.
            int index = session.selection.catalog().indexOfChart(SongLibrary.osuChartId(IMPORT_SET, 1));
            if (index < 0) throw new IllegalStateException("The lobby selector does not list the imported song");
            session.selection.selectSong(index);
            session.confirm();
        }));
        STEPS.add(new Step("lobby song", 600,
                client -> screen(client) instanceof LobbyScreen && ((LobbyScreen) screen(client)).session.chartId != null,
                client -> requireImported(((LobbyScreen) screen(client)).session.chartId,
                        "The lobby did not take the imported song")));
        STEPS.add(new Step("lobby settled", 15, client -> false, client -> {
            screenshot(client, "juke-selftest-05-lobby");
            ((LobbyScreen) screen(client)).session.start();
        }));

        // The song has to give the player the instrument picked in the lobby.
        STEPS.add(new Step("song start", 1_800, client -> {
            RhythmScreen rhythm = JukeClient.screen();
            if (rhythm != null && rhythm.session.cancelled)
                throw new IllegalStateException("Song cancelled: " + rhythm.session.status);
            return rhythm != null && rhythm.session.starts != 0;
        }, client -> {
            ClientSession session = JukeClient.screen().session;
            Instrument instrument = session.instrumentFor(client.player.getUUID());
            if (instrument != Instrument.DRUMS)
                throw new IllegalStateException("The song gave the player " + instrument
                        + ", not the lobby's DRUMS");
            screenshot(client, "juke-selftest-06-countdown");
        }));
        // Plays each instrument in turn, hitting notes as they pass and skipping the
        // intro when offered, until the song is INSTRUMENT_MS further past its first note.
        Instrument[] order = {Instrument.DRUMS, Instrument.ELECTRIC_PIANO, Instrument.VOICE, Instrument.GUITAR};
        for (int index = 0; index < order.length; index++) {
            Instrument instrument = order[index];
            // Each instrument runs until a further 2,500 ms of song time: index 0 stops 2,500 ms
            // past the first note, index 3 at 10,000 ms. Screenshots are numbered 07 to 10.
            int shownAtMs = INSTRUMENT_MS * (index + 1);
            String shot = "juke-selftest-" + String.format("%02d", 7 + index) + "-"
                    + instrument.name().toLowerCase(Locale.ROOT);
            Instrument next = index + 1 < order.length ? order[index + 1] : null;
            STEPS.add(new Step(instrument.name().toLowerCase(Locale.ROOT), 1_200, client -> {
                // Note hitting happens inside the predicate so it runs every tick while the step
                // waits.
                ClientSession session = playNotes();
                if (session.requestIntroSkip()) record("intro skipped");
                return session.time() > session.chart.notes().get(0).timeMs() + shownAtMs;
            }, client -> {
                ClientSession session = JukeClient.screen().session;
                screenshot(client, shot);
                // The next instrument is switched to only after this one's screenshot; the last
                // instrument instead checks the score.
                if (next != null) {
                    session.performAs(next);
                } else {
                    record("time " + session.time() + " ms, notes hit " + nextNote
                            + ", points " + session.engine.score.points);
                    // Fails when notes were hit but the score shows no points.
                    if (nextNote > 0 && session.engine.score.points <= 0)
                        throw new IllegalStateException("Notes were played but scored nothing");
                }
            }));
        }

        STEPS.add(new Step("leave", 20, client -> true, client -> JukeClient.screen().session.requestLeave()));
        // Once back in the lobby, leaves it so the menu reappears.
        STEPS.add(new Step("back in lobby", 600,
                client -> JukeClient.screen() == null && screen(client) instanceof LobbyScreen,
                client -> JukeClient.leaveLobby()));
        STEPS.add(new Step("menu reopened", 600, client -> screen(client) instanceof MainMenuScreen,
                client -> client.execute(JukeClient::dismissMenu)));

        // From here the run advances once per client tick until finish() sets done.
        ClientPlatform.onClientTickEnd(SelfTest::tick);
    }

    /** Whether the loading overlay still covers the screen. */
    private static boolean loading(Minecraft client) {
        return client.gui.overlay() != null;
    }

    /** Connects to the given server, going back to a fresh title screen if it fails. */
    private static void connect(Minecraft client, String server) {
        ServerData data = new ServerData("Juke self-test", server, ServerData.Type.OTHER);
        // The fresh TitleScreen is where the game returns if the connection fails.
        ConnectScreen.startConnecting(new TitleScreen(), client,
                ServerAddress.parseString(server), data, false, null);
    }

    private static LobbySession lobby(Minecraft client) {
        return ((LobbyScreen) screen(client)).session;
    }

    private static void requireImported(String chartId, String failure) {
        // An imported chart id starts with the imported set's name.
        if (!chartId.startsWith(SongLibrary.osuSetName(IMPORT_SET)))
            throw new IllegalStateException(failure + " (" + chartId + ")");
    }

    /** Hits every note whose time has come. */
    private static ClientSession playNotes() {
        // Throws if the song screen is gone or the song was cancelled, failing the current step.
        RhythmScreen rhythm = JukeClient.screen();
        if (rhythm == null) throw new IllegalStateException("The song screen closed");
        ClientSession session = rhythm.session;
        if (session.cancelled) throw new IllegalStateException("Song cancelled: " + session.status);
        int now = session.time();
        List<Note> notes = session.chart.notes();
        // Each due note is pressed and released in the same tick, catching up on every note passed
        // since the last call.
        while (nextNote < notes.size() && notes.get(nextNote).timeMs() <= now) {
            session.input(notes.get(nextNote).lane(), true);
            session.input(notes.get(nextNote).lane(), false);
            nextNote++;
        }
        return session;
    }

    private static Object screen(Minecraft client) {
        // Returned as Object so each step casts to the screen type it expects.
        return client.gui.screen();
    }

    private static void tick(Minecraft client) {
        if (done) return;
        totalTicks++;
        Step current = STEPS.get(step);
        try {
            // 12,000 ticks is ten minutes at the game's 20 ticks per second; the check sits inside
            // the try so it fails like any step.
            if (totalTicks > MAX_TICKS)
                throw new IllegalStateException("The run took longer than " + MAX_TICKS + " ticks");
            stepTicks++;
            boolean ready = current.ready().test(client);
            // Not ready and within budget: try again next tick. A step first given up on at the
            // tick where stepTicks reaches the timeout.
            if (!ready && stepTicks < current.timeoutTicks()) return;
            // Short steps and settling steps run their action once their time is up
            // instead of failing.
            if (!ready && current.timeoutTicks() > 20 && !current.name().endsWith("settled"))
                throw new IllegalStateException("Timed out after " + stepTicks + " ticks");
            current.action().run(client);
            record("ok " + current.name() + " (" + stepTicks + " ticks)");
            step++;
            stepTicks = 0;
            // Finishing the last step passes the run.
            if (step == STEPS.size()) finish(client, "PASS");
        } catch (Exception | AssertionError ex) {
            LOGGER.error("Juke self-test failed at step '{}'", current.name(), ex);
            record("failed at " + current.name() + ": " + ex);
            screenshot(client, "juke-selftest-failure");
            finish(client, "FAIL");
        }
    }

    private static void record(String line) {
        LOGGER.info("[selftest] {}", line);
        log.add(line);
    }

    private static void screenshot(Minecraft client, String name) {
        Screenshot.grab(client.gameDirectory, name + ".png", client.gameRenderer.mainRenderTarget(),
                1, message -> { });
    }

    private static void finish(Minecraft client, String outcome) {
        // Setting done first stops later ticks from running any step.
        done = true;
        List<String> lines = new ArrayList<>();
        // The report's first line is PASS or FAIL, then the config directory, then the recorded
        // lines.
        lines.add(outcome);
        lines.add("loader config " + Platform.configDir());
        lines.addAll(log);
        try {
            Files.write(client.gameDirectory.toPath().resolve("juke-selftest.txt"), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // A report that cannot be written is only logged; the game still stops.
            LOGGER.error("Could not write the self-test outcome", ex);
        }
        LOGGER.info("Juke self-test {}", outcome);
        // Stops the game after a short pause.
        new Thread(() -> {
            try {
                Thread.sleep(3_000);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag; the stop is still scheduled.
                Thread.currentThread().interrupt();
            }
            client.execute(client::stop);
        }, "juke-selftest-exit").start();
    }
}
