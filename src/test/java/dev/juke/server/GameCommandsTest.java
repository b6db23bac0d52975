/*
 * Runs the /juke command tree and the mod's channel messages against an in-process Minecraft
 * server that runs on its own thread. Each test starts with a temporary game folder holding one
 * demo song, and three connected players: an op with the mod, Bob with the mod but no op rights,
 * and Vanilla without the mod. Every command, message and read goes through call(), which runs it
 * on the server thread and waits for the result. Each Client records the chat keys it is sent and
 * turns the channel's text frames back into JSON messages, so tests assert on the newest message
 * of a given type.
 */
package dev.juke.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The {@code /juke} tree as the game server registers it, run on a stand-in server with a song in
 * its folder; players are stand-in connections that read the mod's channel frames back as JSON.
 */
class GameCommandsTest {
    /**
     * Prefix of the chat line a player receives when the dispatcher rejects a command, including
     * when the player may not see that branch.
     */
    private static final String UNKNOWN = "Unknown or incomplete command";

    @TempDir
    Path game;
    GameServer games;
    MinecraftServer server;
    Thread serverThread;
    Client op;
    Client bob;
    Client vanilla;

    @BeforeAll
    static void registerChannel() {
        // Registers the channel only when none exists yet, so repeated test classes in one JVM do
        // not register it twice.
        if (Platform.channel() == null) Platform.registerChannel();
    }

    @BeforeEach
    void start() throws Exception {
        System.setProperty("juke.gameDir", game.toString());
        Path songs = Files.createDirectories(game.resolve("config/juke/songs"));
        for (String file : List.of("demo.json", "demo.ogg")) Files.write(songs.resolve(file), resource("/songs/" + file));
        // Joined as Juke.initialize joins them, without its listeners on the JVM-wide event bus.
        games = new GameServer();
        // Routes every incoming channel payload to the game server.
        Platform.receive(games::receive);
        server = new MinecraftServer();
        games.registerCommands(server.getCommands().getDispatcher());
        // The server loop runs on its own thread. The test thread only hands it work through
        // call().
        serverThread = Thread.ofPlatform().start(server::runServer);
        call(() -> {
            games.attach(server);
            return null;
        });
        // Clients are built on the server thread because their constructors add players to the
        // server.
        op = call(() -> new Client("Op", true, true));
        bob = call(() -> new Client("Bob", false, true));
        vanilla = call(() -> new Client("Vanilla", false, false));
    }

    @AfterEach
    void stop() throws Exception {
        // Detaches while the server is still running, then halts it and joins its thread, so no
        // loop outlives the test.
        call(() -> {
            games.detach();
            return null;
        });
        server.halt();
        serverThread.join();
        System.clearProperty("juke.gameDir");
    }

    @Test
    void gamemasterOnlyBranchesAndTheOpToPlaySetting() throws Exception {
        for (String command : List.of("juke menu Bob", "juke help", "juke play Bob demo", "juke stop Bob",
                "juke osu install 1", "juke osu remove 1", "juke reload")) {
            // Every gamemaster branch must look unknown to Bob, who is not op.
            bob.run(command);
            assertTrue(bob.lastChat().startsWith(UNKNOWN), command);
        }
        op.run("juke help");
        assertEquals("command.juke.help", op.lastChat());

        // The setting is read when the server starts.
        Files.writeString(game.resolve("config/juke/server.json"), "{\"requireOpToPlay\":true}");
        // Attaching again makes the game server read the new server.json.
        call(() -> {
            games.attach(server);
            return null;
        });
        // With requireOpToPlay set, even the bare /juke is hidden from non-ops, while the op still
        // gets a menu.
        bob.run("juke");
        assertTrue(bob.lastChat().startsWith(UNKNOWN));
        op.run("juke");
        op.last("menu_open");
    }

    @Test
    void menuForTheCallerForChosenPlayersAndOnRequest() throws Exception {
        bob.run("juke");
        // The bare command opens a menu for the caller. It counts the one demo song, and importing
        // is off for a non-op.
        JsonObject menu = bob.last("menu_open");
        assertEquals(1, menu.get("songs").getAsInt());
        assertFalse(menu.get("canImport").getAsBoolean());

        // @a includes Vanilla, who lacks the mod, so the whole command is refused with noMod.
        op.run("juke menu @a");
        assertEquals("session.juke.refuse.noMod", op.lastChat());
        assertEquals(1, op.run("juke menu Bob"));
        assertEquals("command.juke.menu.openedFor", op.lastChat());
        // A menu opened by the op for Bob gets a new session id, different from the one Bob opened
        // himself.
        assertFalse(menu.get("session").equals(bob.last("menu_open").get("session")));

        // A menu_request sent up the channel opens a menu too, and for the op importing is
        // allowed.
        op.send(Messages.message("menu_request", ""));
        assertTrue(op.last("menu_open").get("canImport").getAsBoolean());
    }

    @Test
    void aRefusedPlayKeepsTheSharedMenuOnlyForThoseStillOnIt() throws Exception {
        // With the chart file deleted and the library reloaded, no songs remain, so playing must
        // be refused.
        Files.delete(game.resolve("config/juke/songs/demo.json"));
        op.run("juke reload");
        call(() -> {
            // Vanilla is removed so that @a covers only players with the mod and the shared menu
            // opens.
            server.removePlayer(vanilla.player);
            return null;
        });
        op.run("juke menu @a");
        String shared = bob.last("menu_open").get("session").getAsString();
        // Bob moves from the shared menu into a new lobby, which leaves only the op on that menu.
        bob.send(Messages.message("menu_lobby_create", shared));
        String code = bob.last("lobby_state").get("session").getAsString();
        op.send(Messages.message("menu_play", shared));
        assertEquals("session.juke.refuse.noSongs", op.last("menu_notice").get("reasonKey").getAsString());

        // Leaving the lobby opens Bob a fresh menu, not the shared one he left.
        bob.send(Messages.message("lobby_leave", code));
        assertFalse(shared.equals(bob.last("menu_open").get("session").getAsString()));
    }

    @Test
    void oneTargetCancellingASharedMenuLeavesItToTheOthers() throws Exception {
        call(() -> {
            server.removePlayer(vanilla.player);
            return null;
        });
        op.run("juke menu @a");
        String shared = bob.last("menu_open").get("session").getAsString();
        // The op cancels only for himself; Bob can still play from the same session and gets the
        // song selector.
        op.send(Messages.message("menu_cancel", shared));
        bob.send(Messages.message("menu_play", shared));
        bob.last("selector_open");
    }

    @Test
    void lobbyCreateJoinAndLeave() throws Exception {
        bob.run("juke lobby leave");
        assertEquals("command.juke.lobby.notIn", bob.lastChat());
        op.run("juke lobby create");
        String code = op.last("lobby_state").get("session").getAsString();

        bob.run("juke lobby join ZZZZZZ");
        assertEquals("session.juke.refuse.noLobby", bob.lastChat());
        // The lobby code is accepted in lower case.
        bob.run("juke lobby join " + code.toLowerCase());
        assertEquals(2, op.last("lobby_state").getAsJsonArray("members").size());
        assertEquals(code, bob.last("lobby_state").get("session").getAsString());

        bob.run("juke lobby leave");
        assertEquals("command.juke.lobby.left", bob.lastChat());
        // Bob receives lobby_close for the code he left, and the op's lobby state drops to one
        // member.
        assertEquals(code, bob.last("lobby_close").get("session").getAsString());
        assertEquals(1, op.last("lobby_state").getAsJsonArray("members").size());
    }

    @Test
    void duelPicksASongThenInvitesAndStartsOnAccept() throws Exception {
        bob.run("juke duel Bob");
        assertEquals("session.juke.refuse.duelSelf", bob.lastChat());
        bob.run("juke duel Op");
        // The duel first opens a selector. Its confirm names a chart id, and an unknown id is
        // refused before any invite goes out.
        JsonObject confirm = Messages.message("selector_confirm", bob.last("selector_open").get("session").getAsString());
        confirm.addProperty("chart", "nosuch");
        bob.send(confirm);
        assertEquals("session.juke.refuse.unknownSong", bob.lastChat());
        confirm.addProperty("chart", "demo");
        bob.send(confirm);
        bob.last("duel_wait");
        JsonObject invite = op.last("duel_invite");
        assertEquals("Demo Tone", invite.get("title").getAsString());

        // Accepting the invite sends both players a prepare message for the chosen chart.
        op.send(Messages.message("duel_accept", invite.get("session").getAsString()));
        assertEquals(2, op.last("prepare").getAsJsonArray("participants").size());
        assertEquals("demo", bob.last("prepare").getAsJsonObject("chart").get("id").getAsString());
    }

    @Test
    void aQueuedPreviewOfAnUnknownChartIsRefused() throws Exception {
        bob.run("juke duel Op");
        JsonObject preview = Messages.message("preview_request", bob.last("selector_open").get("session").getAsString());
        preview.addProperty("chart", "demo");
        bob.send(preview);
        // The first preview is answered at once.
        bob.last("preview_prepare");
        // Within 250 ms of the first, so this one waits for the tick.
        preview.addProperty("chart", "nosuch");
        bob.send(preview);
        assertEquals("session.juke.refuse.unknownSong", bob.lastChat());
    }

    @Test
    void playSuggestsSongsPreparesAMatchAndStopCancelsIt() throws Exception {
        assertEquals(List.of("demo"), songSuggestions());
        op.run("juke play Bob nosuch");
        assertEquals("session.juke.refuse.unknownSong", op.lastChat());
        op.run("juke play @a demo");
        assertEquals("session.juke.refuse.noMod", op.lastChat());

        // The demo chart's duration is 12000 ms. A second play for Bob while his match is being
        // prepared is refused as busy.
        assertEquals(1, op.run("juke play Bob demo"));
        assertEquals("command.juke.play.preparing", op.lastChat());
        assertEquals(12000, bob.last("prepare").getAsJsonObject("chart").get("durationMs").getAsInt());
        op.run("juke play Bob demo");
        assertEquals("session.juke.refuse.busy", op.lastChat());

        // Stop returns 1 when it cancelled a match and 0 when there was nothing to cancel.
        assertEquals(1, op.run("juke stop Bob"));
        assertEquals("session.juke.cancel.stoppedByAdmin", bob.last("cancel").get("reasonKey").getAsString());
        assertEquals(0, op.run("juke stop Bob"));
    }

    @Test
    void reloadReadsTheFolderAgainAndCountsSkippedFiles() throws Exception {
        Path songs = game.resolve("config/juke/songs");
        // A copy of the demo with its id changed to demo2, plus the bad pair from songs-bad, which
        // the reload must skip and report.
        Files.writeString(songs.resolve("demo2.json"), new String(resource("/songs/demo.json"), StandardCharsets.UTF_8)
                .replace("\"id\":\"demo\"", "\"id\":\"demo2\""));
        Files.write(songs.resolve("demo2.ogg"), resource("/songs/demo.ogg"));
        for (String file : List.of("broken.json", "broken.ogg")) Files.write(songs.resolve(file), resource("/songs-bad/" + file));

        op.run("juke reload");
        assertEquals("command.juke.reload.doneWithSkipped", op.lastChat());
        assertEquals(List.of("demo", "demo2"), songSuggestions());
    }

    @Test
    void osuInstallAndRemoveChangeTheSongList() throws Exception {
        // The mirror folder of the test data, served as the README's runs serve it.
        HttpServer mirror = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                Path.of(GameCommandsTest.class.getResource("/mirror").toURI()), SimpleFileServer.OutputLevel.NONE);
        mirror.start();
        try {
            // Installing is asynchronous. The command returns 1 and posts the downloading key at
            // once, and the result arrives later as a new chat line.
            Files.writeString(game.resolve("config/juke/importer.json"), "{\"downloadMirrors\":[\"http://127.0.0.1:"
                    + mirror.getAddress().getPort() + "/{id}.osz\"],\"metadataMirrors\":[]}");
            assertEquals(1, op.run("juke osu install 1477169"));
            assertEquals("command.juke.osu.downloading", op.lastChat());
            // Polls every 50 ms, at most 200 times, giving up after about 10 s if the chat line
            // has not changed.
            for (int i = 0; i < 200 && op.lastChat().equals("command.juke.osu.downloading"); i++) Thread.sleep(50);
            assertEquals("command.juke.osu.installed", op.lastChat());
            // The served set produces two difficulties, osu_1477169_1 and osu_1477169_2.
            assertEquals(List.of("demo", "osu_1477169_1", "osu_1477169_2"), songSuggestions());

            assertEquals(3, op.run("juke osu remove 1477169"));
            assertEquals("command.juke.osu.removed", op.lastChat());
            assertEquals(List.of("demo"), songSuggestions());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            mirror.stop(0);
        }
    }

    /** The song suggestions of {@code /juke play <players> <song>}. */
    private List<String> songSuggestions() throws Exception {
        return call(() -> {
            CommandNode<CommandSourceStack> node = server.getCommands().getDispatcher().getRoot();
            for (String name : List.of("juke", "play", "players", "song")) {
                node = node.getChildren().stream().filter(child -> child.getName().equals(name)).findFirst().orElseThrow();
            }
            return node.getCustomSuggestions().getSuggestions(null, new SuggestionsBuilder()).get().getList()
                    .stream().sorted().toList();
        });
    }

    /** Runs the task on the server thread and waits for its result. */
    private <T> T call(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = GameCommandsTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** A player with a stand-in connection; its client has the juke channel unless vanilla. */
    final class Client extends Connection {
        final ServerPlayer player;
        private final List<JsonObject> received = new ArrayList<>();
        private final List<String> chat = new ArrayList<>();
        private final Wire.Assembler frames = new Wire.Assembler();

        Client(String name, boolean op, boolean juke) {
            // Runnable::run makes the connection carry out its work inline.
            super(null, Runnable::run);
            // Advertising the channel is what makes the server treat this player as having the
            // mod.
            if (juke) setRemoteChannels(List.of(Platform.channel().getName()));
            player = new ServerPlayer(server, server.overworld(), name);
            player.connection = new ServerGamePacketListenerImpl(this);
            setPlayer(player);
            // Op rights are granted before the player joins, so the command tree the player sees
            // already includes the gamemaster branches.
            if (op) server.getPlayerList().op(name);
            server.addPlayer(player);
        }

        /** Reads text frames (message 1 of the channel) back into JSON messages; audio is skipped. */
        @Override
        public void sendPayload(Identifier channel, byte[] data) {
            FriendlyByteBuf buf = new FriendlyByteBuf(data);
            // Payloads whose leading id is not 1 are dropped here.
            if (buf.readVarInt() != 1) return;
            // accept returns null until the last frame of a split message arrives.
            String json = frames.accept(Wire.Down.decode(buf.readByteArray()));
            if (json != null) received.add(Messages.parse(json));
        }

        @Override
        public void sendSystemMessage(Component message) {
            // The translation key is recorded when there is one, so tests compare keys such as
            // command.juke.help. Otherwise the plain text is recorded, as with the dispatcher's
            // unknown-command line.
            chat.add(message.key() != null ? message.key() : message.getString());
        }

        @Override
        public void sendPlayers(List<String> names) {
        }

        @Override
        public void disconnect(Component reason) {
        }

        int run(String command) throws Exception {
            // Returns the dispatcher's result, for example 1 when a command succeeded for one
            // target and 0 when stop found nothing.
            return call(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
        }

        /** Sends the message up the channel as the client would. */
        void send(JsonObject message) throws Exception {
            // Id 0 marks an upward text message. The whole message goes as a single Wire.Up
            // payload, delivered through NetworkRegistry on the server thread.
            FriendlyByteBuf buf = new FriendlyByteBuf();
            buf.writeVarInt(0);
            buf.writeByteArray(new Wire.Up(message.toString()).encode());
            call(() -> {
                NetworkRegistry.receive(this, Platform.channel().getName(), buf.toByteArray());
                return null;
            });
        }

        String lastChat() throws Exception {
            // Returns an empty string when nothing has been said yet.
            return call(() -> chat.isEmpty() ? "" : chat.get(chat.size() - 1));
        }

        /** The latest message of that type this client received. */
        JsonObject last(String type) throws Exception {
            // reversed() makes the newest matching message the one found. An earlier message of
            // the same type can still match if the latest action sent none.
            JsonObject found = call(() -> received.reversed().stream()
                    .filter(message -> message.get("type").getAsString().equals(type)).findFirst().orElse(null));
            if (found == null) fail(player.getScoreboardName() + " received no " + type);
            return found;
        }
    }
}
