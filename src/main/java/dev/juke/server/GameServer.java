package dev.juke.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.CommandDispatcher;

import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.importer.OsuSetManager;
import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of Juke!: it owns the songs, the leaderboard and every part that serves the
 * players (menus, pickers, lobbies, duels, matches), joins them, and routes each client message
 * to the part that handles it. One instance lives as long as the mod; it is attached to each
 * server while that runs.
 */
public final class GameServer {
    private static final Logger LOG = LoggerFactory.getLogger("juke");
    /** Client text longer than this is cut in logs. */
    private static final int LOGGED_CHARS = 300;

    /** Server options, read from {@code config/juke/server.json} when it exists. */
    private static final class Settings {
        boolean requireOpToPlay = false;
        int maxPlayers = 32;
        int loadTimeoutSeconds = 60;
        int audioChunksPerTick = 4;
    }

    final OsuSetManager osuSets = new OsuSetManager();
    final SongLibrary library = new SongLibrary();
    private final GlobalLeaderboard leaderboard =
            new GlobalLeaderboard(Platform.configDir().resolve("juke/leaderboard.json"));
    private final LobbyManager lobbies = new LobbyManager(this);
    private final Matches matches = new Matches(this, lobbies);
    private final DuelManager duels = new DuelManager(this);
    private final MenuHub menus = new MenuHub(this);
    private final SongPicker pickers = new SongPicker(this);
    private SongCatalog catalog = SongCatalog.of(List.of());
    private Settings settings = new Settings();
    private MinecraftServer server;

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        GameCommands.register(this, dispatcher);
    }

    /** The server has started: options, leaderboard and songs are read. */
    public void attach(MinecraftServer server) {
        this.server = server;
        settings = readSettings(Platform.configDir().resolve("juke/server.json"));
        leaderboard.load();
        try {
            reloadSongs();
        } catch (RuntimeException e) {
            LOG.error("Could not load the songs", e);
        }
    }

    /** The server is stopping while its players are still online, so formations are undone. */
    public void detach() {
        safely("matches", matches::clear);
        lobbies.clear();
        duels.clear();
        pickers.clear();
        menus.clear();
        server = null;
    }

    public void tick() {
        safely("matches", matches::tick);
        safely("duels", duels::tick);
        safely("pickers", pickers::tick);
    }

    /** A player left the server: every part forgets them. */
    public void disconnect(ServerPlayer player) {
        UUID id = player.getUUID();
        safely("matches", () -> matches.disconnect(player));
        safely("pickers", () -> pickers.forget(id));
        safely("duels", () -> duels.forget(id));
        safely("lobbies", () -> lobbies.forget(id));
        menus.forget(id);
    }

    /**
     * A message from a player's client, handled by the part its type belongs to. A refusal is told
     * to the player; any other failure is a bad message and only logged.
     */
    public void receive(ServerPlayer player, Wire.Up up) {
        try {
            JsonObject message = Messages.parse(up.json());
            String type = message.get("type").getAsString();
            message.get("session").getAsString();
            if (type.startsWith("menu_") || type.equals("import_request")) menus.handle(player, type, message);
            else if (type.startsWith("selector_") || type.startsWith("preview_")) pickers.handle(player, type, message);
            else if (type.startsWith("lobby_")) lobbies.handle(player, type, message);
            else if (type.startsWith("duel_")) duels.handle(player, type, message);
            else matches.handle(player, type, message);
        } catch (Refusal refusal) {
            player.sendSystemMessage(refusal.component());
        } catch (RuntimeException e) {
            LOG.warn("Message from {} dropped: {}", player.getName().getString(), loggable(String.valueOf(e)));
        }
    }

    boolean requireOpToPlay() {
        return settings.requireOpToPlay;
    }

    int maxPlayers() {
        return settings.maxPlayers;
    }

    long loadTimeoutNanos() {
        return settings.loadTimeoutSeconds * 1_000_000_000L;
    }

    int audioChunksPerTick() {
        return settings.audioChunksPerTick;
    }

    MinecraftServer server() {
        return server;
    }

    /** The online player with this id, or null. */
    ServerPlayer online(UUID id) {
        return id == null || server == null ? null : server.getPlayerList().getPlayer(id);
    }

    SongLibrary.Song song(String chartId) {
        try {
            return library.get(chartId);
        } catch (IllegalArgumentException unknown) {
            throw new Refusal("session.juke.refuse.unknownSong", chartId);
        }
    }

    SongCatalog catalog() {
        return catalog;
    }

    GlobalLeaderboard leaderboards() {
        return leaderboard;
    }

    ScoreAwards recordResults(String chartId, Collection<Participant> players) {
        return leaderboard.record(chartId, players);
    }

    void requireMod(ServerPlayer player) {
        if (!Platform.hasJuke(player)) throw new Refusal("session.juke.refuse.noMod", player.getName().getString());
    }

    /** Refuses a player without the mod, in a match or choosing a song. */
    void requireReady(ServerPlayer player) {
        requireMod(player);
        if (matches.playing(player.getUUID()) || pickers.picking(player.getUUID())) {
            throw new Refusal("session.juke.refuse.busy", player.getName().getString());
        }
    }

    void requireNoDuel(ServerPlayer player) {
        if (duels.pending(player.getUUID())) throw new Refusal("session.juke.refuse.inDuel", player.getName().getString());
    }

    void requireOutsideLobby(ServerPlayer player) {
        if (lobbies.inLobby(player.getUUID())) throw new Refusal("session.juke.refuse.inLobby", player.getName().getString());
    }

    boolean inLobby(UUID id) {
        return lobbies.inLobby(id);
    }

    int openMenu(Collection<ServerPlayer> targets) {
        return menus.open(targets);
    }

    void reopenMenu(ServerPlayer player) {
        menus.reopen(player);
    }

    int openSelector(Collection<ServerPlayer> targets, boolean fromMenu, String focus) {
        return pickers.open(targets, fromMenu, focus);
    }

    int openDuelSelector(ServerPlayer challenger, ServerPlayer target) {
        return openDuelSelector(challenger, target, false);
    }

    int openDuelSelector(ServerPlayer challenger, ServerPlayer target, boolean fromMenu) {
        // A duel against oneself would seat one player twice.
        if (challenger.getUUID().equals(target.getUUID())) throw new Refusal("session.juke.refuse.duelSelf");
        int opened = pickers.open(List.of(challenger), fromMenu, null,
                new SongPicker.DuelTarget(target.getUUID(), target.getName().getString(), fromMenu));
        // The client's menu gives way to the picker, so the server forgets it too.
        menus.forget(challenger.getUUID());
        return opened;
    }

    void openLobbySelector(Lobby lobby, ServerPlayer player) {
        pickers.open(List.of(player), lobby.chart == null ? null : lobby.chart.id(), lobby.code);
    }

    void challengeDuel(ServerPlayer challenger, SongPicker.DuelTarget target, String chartId) {
        duels.challenge(challenger, target.id(), target.name(), chartId, target.fromMenu());
    }

    void lobbySongChosen(String code, String chartId) {
        lobbies.songChosen(code, chartId);
    }

    void reopenLobby(String code) {
        lobbies.reopen(code);
    }

    String createLobby(ServerPlayer player) {
        String code = lobbies.create(player);
        menus.forget(player.getUUID());
        return code;
    }

    void joinLobby(ServerPlayer player, String code) {
        lobbies.join(player, code);
        menus.forget(player.getUUID());
    }

    /** Leaves the player's lobby; the leaver's lobby screen is closed as well. */
    void leaveLobby(ServerPlayer player) {
        String code = lobbies.codeOf(player.getUUID());
        lobbies.leave(player.getUUID(), true);
        if (code != null) send(player, Messages.message("lobby_close", code));
    }

    int start(Collection<ServerPlayer> players, String chartId) {
        return start(players, chartId, MatchConfig.DEFAULT);
    }

    /** Starts a match; a player already playing one is refused. */
    int start(Collection<ServerPlayer> players, String chartId, MatchConfig config) {
        for (ServerPlayer player : players) {
            if (matches.playing(player.getUUID())) throw new Refusal("session.juke.refuse.busy", player.getName().getString());
        }
        // The clients leave their menu or picker for the match, and so does the server.
        return matches.start(players, chartId, config, () -> players.forEach(player -> {
            menus.forget(player.getUUID());
            if (pickers.picking(player.getUUID())) pickers.forget(player.getUUID());
        }));
    }

    int stop(Collection<ServerPlayer> players) {
        return matches.stop(players.stream().map(ServerPlayer::getUUID).collect(Collectors.toSet()));
    }

    /**
     * Reads the song folder again. Lobbies drop a song that is gone, and open duel invitations and
     * pickers close, since they offered the old list. Running matches keep their song.
     */
    void reloadSongs() {
        try {
            library.reload();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catalog = SongCatalog.of(library.songs());
        Set<String> ids = library.songs().stream().map(song -> song.chart().id()).collect(Collectors.toSet());
        lobbies.retainSongs(ids);
        duels.closeAll();
        pickers.closeAll("The song list changed");
    }

    /** Sends a message to a player's client, split into as many frames as it needs. */
    static void send(ServerPlayer player, String payload) {
        for (Wire.Down frame : Wire.split(payload)) Platform.send(player, frame);
    }

    static void send(ServerPlayer player, JsonObject message) {
        send(player, payload(message));
    }

    static String payload(JsonObject message) {
        return message.toString();
    }

    /** Client text made safe for a log line: control characters replaced, length capped. */
    static String loggable(String clientText) {
        String capped = clientText.length() > LOGGED_CHARS ? clientText.substring(0, LOGGED_CHARS) + "..." : clientText;
        return capped.replaceAll("\\p{Cntrl}", "?");
    }

    private static Settings readSettings(Path file) {
        if (!Files.isRegularFile(file)) return new Settings();
        try {
            Settings read = SongLibrary.JSON.fromJson(Files.readString(file), Settings.class);
            return read == null ? new Settings() : read;
        } catch (IOException | JsonParseException e) {
            LOG.error("Could not read {}; the defaults apply", file, e);
            return new Settings();
        }
    }

    private static void safely(String part, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            LOG.error("Juke! {} failed", part, e);
        }
    }
}
