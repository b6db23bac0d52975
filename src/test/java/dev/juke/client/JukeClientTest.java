/*
 * Drives the client end to end. It builds a Minecraft instance in a temporary game directory, lets
 * the mod's client setup register its handlers and key mappings, and runs the game loop on a
 * daemon thread. The tests run in a fixed order and share that one game and its files. Each starts
 * with join, which drops the previous connection and connects to a new Server. Inputs reach the
 * client through call, which runs work on the game thread, and server messages through down, which
 * encodes them as channel frames. Server records what the client sends up, and await and waitFor
 * poll until a message or state appears.
 */
package dev.juke.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.AudioCache;
import dev.juke.chart.Chart;
import dev.juke.chart.Note;
import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.client.forge.JukeForgeClient;
import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The client as the mod starts it, on a running stand-in game: keys, clicks and server messages go
 * in, and what the client sends back up the channel (or does locally) is checked.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JukeClientTest {
    private static final int ENTER = GLFW.GLFW_KEY_ENTER, ESC = GLFW.GLFW_KEY_ESCAPE, RIGHT = GLFW.GLFW_KEY_RIGHT, DOWN = GLFW.GLFW_KEY_DOWN,
            UP = GLFW.GLFW_KEY_UP, MENU = GLFW.GLFW_KEY_J, LANE1 = GLFW.GLFW_KEY_A, RESTART = GLFW.GLFW_KEY_R;

    @TempDir
    static Path game;
    static Minecraft mc;
    static Thread thread;
    static byte[] ogg;
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the game and the mod start, so the paths the tests read, such as options.txt
        // and config/juke, fall inside the temporary folder.
        System.setProperty("juke.gameDir", game.toString());
        // Guarded, so a channel already registered in this JVM is not registered a second time.
        if (Platform.channel() == null) Platform.registerChannel();
        ogg = JukeClientTest.class.getResourceAsStream("/songs/demo.ogg").readAllBytes();
        mc = new Minecraft(game.toFile(), "Ann");
        var context = new FMLJavaModLoadingContext(new EventBus());
        JukeForgeClient.initialize(context);
        // Posting the event by hand lets the mod add its key mappings to the options; resetMapping
        // then rebuilds the lookup from key to mapping so presses find them.
        context.getModEventBus().post(new RegisterKeyMappingsEvent(mc.options));
        KeyMapping.resetMapping();
        // A daemon thread cannot keep the JVM alive if the loop hangs.
        thread = Thread.ofPlatform().daemon().start(mc::run);
    }

    @AfterAll
    static void stop() throws Exception {
        // The thread is joined before the property is cleared, so the loop is fully stopped first.
        mc.stop();
        thread.join();
        System.clearProperty("juke.gameDir");
    }

    @Test
    @Order(1)
    void matchOnAJukeServer() throws Exception {
        join(true);
        // The first note sits at 10 s, leaving a long stretch of song before it.
        Chart chart = new Chart("long", "Long Intro", "Tester", "", 120, 12_000, 2,
                List.of(new Note(10_000, 0, 0), new Note(11_000, 1, 0)));
        down(prepare("m1", chart));
        // Nothing is cached yet in this folder, so the client asks for the audio.
        server.await("audio_need");
        // Chunks of at most MAX_AUDIO_CHUNK bytes, indexed from zero, with the last one shorter.
        // The loop runs while a chunk's start is below the length, so a file of exactly n chunks
        // sends n.
        for (int i = 0; i * Wire.MAX_AUDIO_CHUNK < ogg.length; i++)
            down(new Wire.Audio("m1", i, Arrays.copyOfRange(ogg, i * Wire.MAX_AUDIO_CHUNK, Math.min(ogg.length, (i + 1) * Wire.MAX_AUDIO_CHUNK))));
        server.await("loaded");
        JsonObject ping = Messages.message("ping", "m1");
        ping.addProperty("echo", 5);
        down(ping);
        // The client must answer with the same echo value it was sent.
        assertEquals(5, server.await("pong").get("echo").getAsInt());
        // A start 500 ms in the past, so song time is already 500 ms on arrival.
        down(startAt("start", "m1", 500));
        // The first lane press skips the long intro; once skipped, presses play.
        key(LANE1);
        server.await("intro_skip");
        // Song time jumps to 7 s, still before the notes at 10 s and 11 s.
        JsonObject skip = startAt("intro_skip", "m1", 7_000);
        skip.addProperty("targetMs", 7_000);
        down(skip);
        waitFor("skip", () -> session().time() >= 7_000);
        key(LANE1);
        JsonObject input = server.await("input");
        assertEquals(0, input.get("lane").getAsInt());
        // The reported time is song time at the press, so it is at least the 7000 ms skipped to.
        assertTrue(input.get("time").getAsInt() >= 7_000);
        // Holding R for a second restarts; holding Esc leaves.
        hold(RESTART);
        server.await("restart");
        down(startAt("restart", "m1", 0));
        hold(ESC);
        server.await("leave");
        down(Messages.message("leave_ack", "m1"));
        // The screen closes only after leave_ack, not on the held Esc alone.
        waitFor("left", () -> mc.gui.screen() == null);

        // The audio is cached now; the results of the next match come with a personal best.
        down(prepare("m2", chart));
        // Same hash as the audio stored during m1, so the client reports audio_have instead of
        // asking again.
        server.await("audio_have");
        JsonObject finish = Messages.message("finish", "m2");
        JsonObject row = new JsonObject();
        row.addProperty("name", "Ann");
        row.addProperty("uuid", mc.player.getUUID().toString());
        row.addProperty("points", 1234);
        row.addProperty("accuracy", 90.0);
        row.addProperty("maxCombo", 3);
        row.addProperty("rank", "A");
        row.addProperty("disconnected", false);
        JsonArray rows = new JsonArray();
        rows.add(row);
        finish.add("rows", rows);
        finish.addProperty("personalBest", true);
        down(finish);
        // 1234 points must appear with a thousands separator.
        waitFor("results", () -> texts().contains("Personal best!") && texts().contains("1,234"));
        key(ENTER);
        waitFor("results closed", () -> mc.gui.screen() == null);
    }

    @Test
    @Order(2)
    void selector() throws Exception {
        join(true);
        var first = new SongCatalog.SongChoice("Alpha", "A", List.of(new SongCatalog.DifficultyChoice("a1", 1, 120, 12_000)));
        var second = new SongCatalog.SongChoice("Beta", "B", List.of(
                new SongCatalog.DifficultyChoice("b1", 1, 100, 12_000), new SongCatalog.DifficultyChoice("b2", 3, 100, 12_000)));
        JsonObject open = Messages.message("selector_open", "s1");
        open.add("catalog", SongLibrary.JSON.toJsonTree(new SongCatalog(List.of(first, second))));
        down(open);
        // Opening the selector asks at once for a preview of the first song's first difficulty.
        assertEquals("a1", server.await("preview_request").get("chart").getAsString());
        // The preview of cached audio is acknowledged rather than sent again.
        JsonObject prepare = Messages.message("preview_prepare", "s1");
        prepare.addProperty("token", UUID.randomUUID().toString());
        prepare.addProperty("chart", "a1");
        prepare.addProperty("audioBytes", ogg.length);
        prepare.addProperty("previewMs", 3_000);
        // The hash matches the OGG cached by the first test, whose folder this test shares, so the
        // test depends on that order.
        prepare.addProperty("hash", AudioCache.hash(ogg));
        down(prepare);
        assertEquals(prepare.get("token"), server.await("preview_have").get("token"));
        key(DOWN);
        // Two requests in all, since join gave this test a new Server with an empty record.
        waitFor("preview of Beta", () -> server.count("preview_request") == 2);
        key(GLFW.GLFW_KEY_B);
        assertEquals("b1", server.await("selector_leaderboard").get("chart").getAsString());
        key(ESC);
        // Search (T) narrows the wheel; Enter opens the difficulties, Right picks the second, Enter plays it.
        key(GLFW.GLFW_KEY_T);
        type("tbeta");
        key(ENTER);
        // The cast holds while the selector stays open; selection holds the songs left after
        // filtering.
        waitFor("filtered", () -> ((SelectorScreen) mc.gui.screen()).session.selection.songs().size() == 1);
        key(ENTER);
        key(RIGHT);
        key(ENTER);
        // b2 is Beta's second difficulty, reached by Right.
        assertEquals("b2", server.await("selector_confirm").get("chart").getAsString());
    }

    @Test
    @Order(3)
    void menuConfigImportDuelAndLobby() throws Exception {
        join(true);
        call(() -> {
            // Adds Bob to the player list so the duel picker has someone to challenge.
            mc.getConnection().addPlayer(new PlayerInfo(PlayerInfo.Profile.offline("Bob")));
            return null;
        });
        key(MENU);
        // With the juke channel present, the menu key asks the server, and the menu opens only on
        // menu_open; the solo test shows the local path.
        server.await("menu_request");
        JsonObject open = Messages.message("menu_open", "menu1");
        open.addProperty("songs", 1);
        open.addProperty("charts", 1);
        open.addProperty("canImport", true);
        open.addProperty("totalPoints", 0);
        down(open);
        waitFor("menu", () -> mc.gui.screen() instanceof MainMenuScreen);

        // Settings by a click: volume up, the fourth lane bound to D; both are saved.
        click(731, 223);
        key(RIGHT);
        for (int i = 0; i < 3; i++) key(DOWN);
        for (int i = 0; i < 3; i++) key(RIGHT);
        key(ENTER);
        key(GLFW.GLFW_KEY_D);
        // Escape in a second capture cancels it instead of binding Escape.
        key(ENTER);
        key(ESC);
        key(ESC);
        assertEquals("D", call(() -> LaneKeyMappings.label(3)));
        // options.txt stores the binding under key_ plus the mapping name, and 68 is GLFW's code
        // for D.
        assertTrue(Files.readString(game.resolve("options.txt")).contains("key_key.juke.lane4:68"));
        // The client config is polled rather than read once, and the default volume is raised by
        // one step to 0.8.
        waitFor("settings saved", () -> read(game.resolve("config/juke/client.json")).contains("\"volume\":0.8"));

        // Import: the set ID, then its progress; Enter on the finished import plays it.
        click(731, 317);
        type("1477169");
        key(ENTER);
        // The typed digits arrive as an integer setId.
        assertEquals(1477169, server.await("import_request").get("setId").getAsInt());
        JsonObject done = Messages.message("import_progress", "menu1");
        done.addProperty("stage", "done");
        done.addProperty("percent", 100);
        done.addProperty("title", "Groove");
        done.addProperty("focus", "osu_1477169_1");
        // A finished import carries a focus chart ID, which Enter sends back in menu_play.
        down(done);
        waitFor("import done", () -> texts().contains("Imported!"));
        key(ENTER);
        assertEquals("osu_1477169_1", server.await("menu_play").get("focus").getAsString());

        // Play, then Duel: the Enter that opens the player list challenges no one; the next one does.
        key(ESC);
        key(UP);
        key(UP);
        key(ENTER);
        key(RIGHT);
        key(RIGHT);
        key(ENTER);
        key(ENTER);
        JsonObject duel = server.await("menu_duel");
        // A count of one shows that the Enter opening the player list sent no challenge.
        assertEquals(1, server.count("menu_duel"));
        // An offline profile for the same name gives the same UUID, so a second offline("Bob") can
        // serve as the expected value.
        assertEquals(PlayerInfo.Profile.offline("Bob").id().toString(), duel.get("target").getAsString());
        // Lobby: join by code.
        key(ESC);
        key(RIGHT);
        key(ENTER);
        type("ab12cd");
        key(ENTER);
        // The code was typed in lower case and is sent upper-cased.
        assertEquals("AB12CD", server.await("menu_lobby_join").get("code").getAsString());

        // The invite toast is drawn over the HUD; accepting it (what a click on it does) answers.
        JsonObject invite = Messages.message("duel_invite", "inv1");
        invite.addProperty("challenger", "Bob");
        invite.addProperty("title", "Alpha");
        invite.addProperty("artist", "A");
        invite.addProperty("stars", 2);
        down(invite);
        waitFor("toast", () -> texts().contains("Bob challenged you!") && texts().contains("Accept"));
        call(() -> {
            JukeClient.acceptDuelInvite();
            return null;
        });
        assertEquals("inv1", server.await("duel_accept").get("session").getAsString());
        waitFor("toast gone", () -> !texts().contains("Accept"));
        for (int i = 0; i < 3; i++) key(ESC);
        // Backing out of the menu screens makes the client report menu_cancel.
        server.await("menu_cancel");
    }

    @Test
    @Order(4)
    void lobbyScreen() throws Exception {
        join(true);
        // Messages.message puts the lobby code in the session field.
        JsonObject state = Messages.message("lobby_state", "AB12CD");
        String me = call(() -> mc.player.getUUID().toString());
        // The player's own UUID as admin, with a single member, matches the layout the click below
        // relies on.
        state.addProperty("admin", me);
        state.addProperty("restartLimit", -1);
        state.addProperty("saveScoreOnLeave", true);
        state.addProperty("teleportFormation", false);
        JsonObject member = new JsonObject();
        member.addProperty("id", me);
        member.addProperty("name", "Ann");
        member.addProperty("instrument", "GUITAR");
        member.addProperty("totalPoints", 0);
        JsonArray members = new JsonArray();
        members.add(member);
        state.add("members", members);
        down(state);
        waitFor("lobby", () -> mc.gui.screen() instanceof LobbyScreen);
        // One member as admin: the panel is 232 high, so the own row sits at y 228..250.
        click(515, 239);
        // Clicking one's own row asks the server for another instrument; from GUITAR that is
        // ELECTRIC_PIANO.
        assertEquals("ELECTRIC_PIANO", server.await("lobby_set_instrument").get("instrument").getAsString());
        // A state for another lobby replaces the one on screen.
        state.addProperty("session", "ZZ99XX");
        down(state);
        waitFor("other lobby", () -> ((LobbyScreen) mc.gui.screen()).session.code.equals("ZZ99XX"));
        click(630, 185);
        server.await("lobby_pick_song");
        hold(ESC);
        // Holding Esc on the lobby screen sends lobby_leave.
        server.await("lobby_leave");
    }

    @Test
    @Order(5)
    void soloPlayOnAServerWithoutJuke() throws Exception {
        // The folder the client reads songs from when it plays without a juke server.
        Path songs = Files.createDirectories(game.resolve("config/juke/local/songs"));
        Files.write(songs.resolve("short.ogg"), ogg);
        Files.writeString(songs.resolve("short.json"), SongLibrary.JSON.toJson(new Chart("short", "Short", "Tester", "", 120,
                1_500, 1, List.of(new Note(600, 0, 0)))));
        // No juke channel, so the client must play locally.
        join(false);
        key(MENU);
        waitFor("menu", () -> mc.gui.screen() instanceof MainMenuScreen);
        key(ENTER);
        waitFor("selector", () -> mc.gui.screen() instanceof SelectorScreen);
        key(ENTER);
        key(ENTER);
        // A nonzero starts means the song is running. The note at 600 ms is close, so the press
        // lands near it.
        waitFor("note due", () -> session() != null && session().starts != 0 && session().time() >= 590);
        key(LANE1);
        waitFor("finish", () -> session().finished);
        // Read through call so the engine state is seen on the game thread.
        assertTrue(call(() -> session().engine.score.points > 0 && session().personalBest));
        key(ENTER);
        key(MENU);
        waitFor("menu again", () -> mc.gui.screen() instanceof MainMenuScreen menu && menu.session.totalPoints > 0);
        // Without the channel listed as remote, the client must send nothing up at all.
        assertTrue(server.received.isEmpty(), "nothing goes up to a server without Juke");
    }

    /** A fresh connection to a server with the juke channel or without it. */
    private static void join(boolean juke) throws Exception {
        call(() -> {
            // Drops the old connection so each test starts with a new Server and an empty record.
            if (mc.getConnection() != null) mc.disconnect("next test");
            server = new Server(juke);
            mc.joinWorld(server);
            return null;
        });
    }

    private static JsonObject prepare(String id, Chart chart) {
        JsonObject prepare = Messages.message("prepare", id);
        prepare.add("chart", SongLibrary.JSON.toJsonTree(chart));
        prepare.addProperty("audioBytes", ogg.length);
        prepare.addProperty("audioHash", AudioCache.hash(ogg));
        return prepare;
    }

    /** A start-like message putting song time at {@code songMs} now. */
    private static JsonObject startAt(String type, String id, int songMs) {
        JsonObject message = Messages.message(type, id);
        // localStart is a System.nanoTime stamp moved songMs back. The long factor keeps the math
        // out of int range, since 7000 × 1,000,000 is 7×10⁹, past Integer.MAX_VALUE.
        message.addProperty("localStart", System.nanoTime() - songMs * 1_000_000L);
        return message;
    }

    private static ClientSession session() {
        RhythmScreen screen = JukeClient.screen();
        // Null when no rhythm screen is open, which callers such as the solo test's first wait
        // check for.
        return screen == null ? null : screen.session;
    }

    private static List<String> texts() {
        return mc.gameRenderer.lastTexts();
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // failing.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException ex) {
            return "";
        }
    }

    /** Sends a text message or an audio chunk down the channel as the server would. */
    private static void down(Object payload) throws Exception {
        if (payload instanceof JsonObject json) {
            // Wire.split may cut a long message into several frames; text frames go on index 1 and
            // audio chunks on index 2.
            for (Wire.Down frame : Wire.split(json.toString())) deliver(1, frame.encode());
        } else deliver(2, ((Wire.Audio) payload).encode());
    }

    private static void deliver(int index, byte[] data) throws Exception {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeVarInt(index);
        buf.writeByteArray(data);
        // Hands the packet to the client's channel handling as if it came from this connection.
        NetworkRegistry.receive(server, Platform.channel().getName(), buf.toByteArray());
    }

    private static void key(int code) throws Exception {
        call(() -> {
            long window = mc.getWindow().handle();
            // Press and release run in one game-thread task, so the screen sees a full tap.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, new KeyEvent(code, 0));
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, new KeyEvent(code, 0));
            return null;
        });
    }

    private static void type(String text) throws Exception {
        call(() -> {
            text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(c, 0)));
            return null;
        });
    }

    /** Holds the key a little over a second. */
    private static void hold(int code) throws Exception {
        // The window handle is fetched once on the game thread and reused for press and release.
        long window = call(() -> mc.getWindow().handle());
        call(() -> {
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_PRESS, new KeyEvent(code, 0));
            return null;
        });
        // Sleeping off the game thread lets ticks pass with the key down; 1200 ms covers a
        // one-second hold with margin.
        Thread.sleep(1_200);
        call(() -> {
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_RELEASE, new KeyEvent(code, 0));
            return null;
        });
    }

    /** A left click at GUI coordinates. */
    private static void click(double x, double y) throws Exception {
        call(() -> {
            long window = mc.getWindow().handle();
            int scale = mc.getWindow().getGuiScale();
            // Mouse events take window pixels; at GUI scale 2, x 731 becomes 1462.
            mc.mouseHandler.onMove(window, x * scale, y * scale);
            mc.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            mc.mouseHandler.onButton(window, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            return null;
        });
    }

    /** Runs on the game thread at its next tick and waits for the result. */
    private static <T> T call(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Fails after 10 s; an exception thrown by the action comes back wrapped in
        // ExecutionException.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The 15 s deadline is in nanoseconds.
        long end = System.nanoTime() + 15_000_000_000L;
        // Each check runs on the game thread, and the test polls every 20 ms.
        while (!call(condition::getAsBoolean)) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The server end of the client's connection: it records what comes up the juke channel. */
    static final class Server extends Connection {
        /**
         * Safe for the game thread to add while the test thread reads.
         */
        final List<JsonObject> received = new CopyOnWriteArrayList<>();

        Server(boolean juke) {
            super(null, mc);
            // Listing the channel as remote gives the client a server with juke; without it, the
            // solo test expects nothing sent.
            if (juke) setRemoteChannels(List.of(Platform.channel().getName()));
        }

        @Override
        public void sendPayload(Identifier channel, byte[] data) {
            FriendlyByteBuf buf = new FriendlyByteBuf(data);
            // Only index 0 frames, the client's messages, are recorded, each decoded as one whole
            // message.
            if (buf.readVarInt() == 0) received.add(Messages.parse(Wire.Up.decode(buf.readByteArray()).json()));
        }

        @Override
        public void disconnect(Component reason) {
        }

        long count(String type) {
            return received.stream().filter(m -> m.get("type").getAsString().equals(type)).count();
        }

        /** The latest message of that type, waiting for one to come up. */
        JsonObject await(String type) throws Exception {
            waitFor(type, () -> count(type) > 0);
            // reversed puts the newest first, so a type sent more than once yields its latest.
            return received.reversed().stream().filter(m -> m.get("type").getAsString().equals(type)).findFirst().orElseThrow();
        }
    }
}
