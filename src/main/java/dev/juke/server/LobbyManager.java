/*
 * Keeps match lobbies in two maps, code to lobby and player to lobby, which every method that adds
 * or removes a member updates together. create and join add members; handle routes a member's
 * messages to the setters or to start and leave. start passes the online roster to GameServer and
 * sets matchActive, which matchEnded clears. Each change is pushed to all online members through
 * broadcast, built from state. Join attempts with unknown codes are counted per player inside a
 * fixed time window.
 */
package dev.juke.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.game.Instrument;
import dev.juke.network.LobbyCodes;
import dev.juke.network.Messages;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Registers match lobbies by code; each player belongs to at most one lobby. */
final class LobbyManager {
    /**
     * Checked only in join; create starts a lobby with one member.
     */
    private static final int MAX_MEMBERS = 32;
    /**
     * setConfig accepts restart limits from -1 up to this value.
     */
    private static final int MAX_RESTART_LIMIT = 10;
    private static final int MAX_FAILED_JOINS = 5;
    /**
     * Sixty seconds, compared against differences of System.nanoTime.
     */
    private static final long FAILED_JOIN_WINDOW_NANOS = 60_000_000_000L;
    private final GameServer games;
    /**
     * since is the nanoTime of the first failure in the current window; count is the failures
     * since then.
     */
    private record FailedJoins(long since, int count) {}
    private final Map<String, Lobby> byCode = new HashMap<>();
    private final Map<UUID, Lobby> byPlayer = new HashMap<>();
    /**
     * Only lookups of unknown codes add to this; busy, full or already-joined refusals do not.
     */
    private final Map<UUID, FailedJoins> failedJoins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    LobbyManager(GameServer games) { this.games = games; }

    boolean inLobby(UUID id) { return byPlayer.containsKey(id); }

    String codeOf(UUID id) { Lobby lobby = byPlayer.get(id); return lobby == null ? null : lobby.code; }

    String create(ServerPlayer admin) {
        // All refusals come before any map is touched, so a refused create leaves no partial lobby
        // behind.
        games.requireReady(admin); games.requireNoDuel(admin);
        if (byPlayer.containsKey(admin.getUUID())) {
            throw new Refusal("session.juke.refuse.alreadyInLobby");
        }
        // The generator is given a test for codes already registered in byCode.
        String code = LobbyCodes.generate(random, byCode::containsKey);
        Lobby lobby = new Lobby(code, admin.getUUID());
        lobby.members.put(admin.getUUID(),
                new Lobby.Member(admin.getUUID(), admin.getName().getString(), Instrument.GUITAR));
        byCode.put(code, lobby); byPlayer.put(admin.getUUID(), lobby);
        broadcast(lobby);
        return code;
    }

    void join(ServerPlayer player, String typed) {
        UUID id = player.getUUID(); long now = System.nanoTime();
        FailedJoins failed = failedJoins.get(id);
        // Example: a first unknown code at t=0 stores (0,1); the fifth at t=30s stores (0,5); a
        // try at t=45s is refused before lookup; at t=60s the record is dropped and lookup runs
        // again.
        if (failed != null && now - failed.since() >= FAILED_JOIN_WINDOW_NANOS) {
            failedJoins.remove(id); failed = null;
        }
        // This throttle runs before the lookup, so even a valid code is refused while the limit is
        // reached.
        if (failed != null && failed.count() >= MAX_FAILED_JOINS) throw new Refusal("session.juke.refuse.tooManyJoinAttempts");
        Lobby lobby = byCode.get(LobbyCodes.normalize(typed));
        if (lobby == null) {
            // since keeps the first failure's time, so the window does not slide with later
            // failures.
            failedJoins.put(id, failed == null ? new FailedJoins(now, 1)
                    : new FailedJoins(failed.since(), failed.count() + 1));
            throw new Refusal("session.juke.refuse.noLobby");
        }
        if (lobby.matchActive) throw new Refusal("session.juke.refuse.lobbyBusy");
        games.requireReady(player); games.requireNoDuel(player);
        if (byPlayer.containsKey(id)) throw new Refusal("session.juke.refuse.alreadyInLobby");
        if (lobby.members.size() >= MAX_MEMBERS) throw new Refusal("session.juke.refuse.lobbyFull");
        // Reached only after every check passes; a successful join clears the failure count.
        failedJoins.remove(id);
        lobby.members.put(id,
                new Lobby.Member(id, player.getName().getString(), Instrument.GUITAR));
        byPlayer.put(id, lobby);
        broadcast(lobby);
    }

    void handle(ServerPlayer player, String type, JsonObject message) {
        Lobby lobby = byPlayer.get(player.getUUID());
        // Messages whose session differs from the sender's own lobby code are dropped silently;
        // unknown types throw after this check.
        if (lobby == null || !lobby.code.equals(message.get("session").getAsString())) return;
        switch (type) {
            case "lobby_pick_song" -> pickSong(player, lobby);
            case "lobby_set_instrument" -> setInstrument(player, lobby, message.get("instrument").getAsString());
            case "lobby_set_config" -> setConfig(player, lobby, message);
            case "lobby_start" -> start(player, lobby);
            // The leaver is removed from members before close runs, so close reopens menus only
            // for the others and this line reopens the leaver's.
            case "lobby_leave" -> { leave(player.getUUID(), true); games.reopenMenu(player); }
            default -> throw new IllegalArgumentException("Unknown lobby message type: " + type);
        }
    }

    private void pickSong(ServerPlayer player, Lobby lobby) {
        if (!lobby.isAdmin(player.getUUID()) || lobby.matchActive) return;
        games.openLobbySelector(lobby, player);
    }

    /**
     * Looked up by code, so a choice arriving after the lobby closed is ignored.
     */
    void songChosen(String code, String chartId) {
        Lobby lobby = byCode.get(code);
        if (lobby == null) return;
        lobby.chart = games.song(chartId).chart(); broadcast(lobby);
    }

    /**
     * Broadcasts only the lobbies whose retainChart reports true.
     */
    void retainSongs(Set<String> chartIds) {
        for (Lobby lobby : byCode.values()) if (lobby.retainChart(chartIds)) broadcast(lobby);
    }

    void reopen(String code) {
        Lobby lobby = byCode.get(code);
        if (lobby != null) broadcast(lobby);
    }

    private void setInstrument(ServerPlayer player, Lobby lobby, String instrumentName) {
        Instrument instrument;
        // valueOf needs the exact enum constant name; the failure is rethrown with the offending
        // value.
        try { instrument = Instrument.valueOf(instrumentName); }
        catch (IllegalArgumentException invalid) { throw new IllegalArgumentException("Unknown instrument: " + instrumentName, invalid); }
        Lobby.Member previous = lobby.members.get(player.getUUID());
        // Any member may change their own instrument, also during a match; an unchanged choice
        // sends no broadcast.
        if (previous == null || previous.instrument() == instrument) return;
        lobby.members.put(player.getUUID(),
                new Lobby.Member(previous.id(), previous.name(), instrument));
        broadcast(lobby);
    }

    private void setConfig(ServerPlayer player, Lobby lobby, JsonObject message) {
        if (!lobby.isAdmin(player.getUUID()) || lobby.matchActive) return;
        int restartLimit = message.get("restartLimit").getAsInt();
        // The limit is validated before any field is written, so an out-of-range value leaves the
        // whole config unchanged.
        if (restartLimit < -1 || restartLimit > MAX_RESTART_LIMIT) return;
        lobby.restartLimit = restartLimit;
        lobby.saveScoreOnLeave = message.get("saveScoreOnLeave").getAsBoolean();
        lobby.teleportFormation = message.get("teleportFormation").getAsBoolean();
        broadcast(lobby);
    }

    private void start(ServerPlayer player, Lobby lobby) {
        if (!lobby.isAdmin(player.getUUID()) || lobby.matchActive || lobby.chart == null) return;
        List<ServerPlayer> players = new ArrayList<>();
        Map<UUID, Instrument> instruments = new HashMap<>();
        // Offline members are left out of the match but stay members until matchEnded prunes them.
        for (Lobby.Member member : lobby.members.values()) {
            ServerPlayer online = games.online(member.id());
            if (online == null) continue;
            players.add(online); instruments.put(member.id(), member.instrument());
        }
        if (players.isEmpty()) return;
        MatchConfig config = new MatchConfig(lobby.code, lobby.restartLimit,
                lobby.saveScoreOnLeave, lobby.teleportFormation, lobby.admin, Map.copyOf(instruments));
        // Set before games.start and reset only when start throws IllegalArgumentException, which
        // is then rethrown.
        lobby.matchActive = true;
        try { games.start(players, lobby.chart.id(), config); }
        catch (IllegalArgumentException ex) { lobby.matchActive = false; throw ex; }
    }

    void matchEnded(String code) {
        Lobby lobby = byCode.get(code);
        if (lobby == null) return;
        lobby.matchActive = false;
        // Members offline at the end are dropped, then any byPlayer entries that still point here
        // for players no longer in members.
        lobby.members.keySet().removeIf(id -> games.online(id) == null);
        byPlayer.entrySet().removeIf(entry -> entry.getValue() == lobby && !lobby.members.containsKey(entry.getKey()));
        // Without its admin the lobby ends, as in leave.
        if (lobby.members.isEmpty() || !lobby.members.containsKey(lobby.admin)) { close(lobby, false); return; }
        broadcast(lobby);
    }

    void returnTo(ServerPlayer player, String code) {
        Lobby lobby = byCode.get(code);
        if (lobby != null && lobby.members.containsKey(player.getUUID())) {
            // Sends state only to the returning player, and only if they are still a member.
            GameServer.send(player, state(lobby, games.leaderboards()));
        }
    }

    void leave(UUID id, boolean toMenu) {
        Lobby lobby = byPlayer.remove(id);
        if (lobby == null) return;
        lobby.members.remove(id);
        // An admin leaving closes the lobby for everyone, as does the last member leaving.
        if (lobby.isAdmin(id) || lobby.members.isEmpty()) close(lobby, toMenu);
        else broadcast(lobby);
    }

    /**
     * Also clears the join-failure record, unlike a plain leave.
     */
    void forget(UUID id) { failedJoins.remove(id); leave(id, false); }

    /**
     * Drops every lobby without sending lobby_close to anyone.
     */
    void clear() { byCode.clear(); byPlayer.clear(); failedJoins.clear(); }

    private void close(Lobby lobby, boolean toMenu) {
        // Removing the code first makes later lookups by code, such as songChosen or matchEnded,
        // find nothing.
        byCode.remove(lobby.code);
        for (UUID id : Set.copyOf(lobby.members.keySet())) {
            byPlayer.remove(id); ServerPlayer player = games.online(id);
            if (player == null) continue;
            GameServer.send(player, Messages.message("lobby_close", lobby.code));
            if (toMenu) games.reopenMenu(player);
        }
    }

    private void broadcast(Lobby lobby) {
        // Serialized once and reused for every online member.
        String message = GameServer.payload(state(lobby, games.leaderboards()));
        for (UUID id : lobby.members.keySet()) {
            ServerPlayer player = games.online(id); if (player != null) GameServer.send(player, message);
        }
    }

    /**
     * Chart fields appear only once a chart is chosen; each member row carries totalPoints from
     * the leaderboard.
     */
    static JsonObject state(Lobby lobby, GlobalLeaderboard leaderboards) {
        JsonObject msg = Messages.message("lobby_state", lobby.code);
        msg.addProperty("admin", lobby.admin.toString());
        msg.addProperty("restartLimit", lobby.restartLimit);
        msg.addProperty("saveScoreOnLeave", lobby.saveScoreOnLeave);
        msg.addProperty("teleportFormation", lobby.teleportFormation);
        if (lobby.chart != null) {
            msg.addProperty("chartId", lobby.chart.id());
            msg.addProperty("chartTitle", lobby.chart.title());
            msg.addProperty("chartArtist", lobby.chart.artist());
            msg.addProperty("chartStars", lobby.chart.difficulty());
        }
        JsonArray members = new JsonArray();
        lobby.members.values().forEach(member -> {
            JsonObject row = new JsonObject();
            row.addProperty("id", member.id().toString()); row.addProperty("name", member.name());
            row.addProperty("instrument", member.instrument().name());
            row.addProperty("totalPoints", leaderboards.totalPoints(member.id()));
            members.add(row);
        });
        msg.add("members", members); return msg;
    }
}
