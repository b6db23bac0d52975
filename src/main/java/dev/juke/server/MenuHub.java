package dev.juke.server;

import com.google.gson.JsonObject;

import dev.juke.importer.ImportJob;
import dev.juke.network.Messages;
import dev.juke.platform.Perms;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * The server side of the in-game main menu: it offers the menu to players and
 * handles its actions.
 *
 * <pre>
 *   main ──┬─ Play ────────► selector
 *          ├─ Duel ────────► duel selector against the chosen player
 *          ├─ Lobby ───────► create or join a lobby
 *          └─ Import songs ► import job with progress messages
 * </pre>
 *
 * A refused action keeps the menu and sends a notice with the reason.
 */
final class MenuHub {

    /** One offered menu and the ids of the players it was offered to. */
    private record Menu(String id, Set<UUID> targets) {}

    private final GameServer games;

    /** Every open menu, keyed by each of its targets' ids. Not saved. */
    private final Map<UUID, Menu> menus = new HashMap<>();

    MenuHub(GameServer games) {
        this.games = games;
    }

    /**
     * Offers one shared menu to these players.
     *
     * @throws IllegalArgumentException when there are no players, too many, or
     *         one of them is not ready for the menu.
     */
    int open(Collection<ServerPlayer> targets) {
        if (targets.isEmpty()) throw new Refusal("session.juke.refuse.noPlayers");
        if (targets.size() > games.maxPlayers()) throw new Refusal(
                "session.juke.refuse.tooManyPlayers", String.valueOf(games.maxPlayers()));
        targets.forEach(games::requireReady);

        String id = UUID.randomUUID().toString();
        Set<UUID> ids = new LinkedHashSet<>();
        targets.forEach(player -> ids.add(player.getUUID()));
        Menu menu = new Menu(id, Set.copyOf(ids));
        // Registered before any message is sent, so answers always find their menu.
        ids.forEach(playerId -> menus.put(playerId, menu));

        int songs = games.catalog().songs().size();
        for (ServerPlayer player : targets) {
            JsonObject message = Messages.message("menu_open", id);
            message.addProperty("songs", songs);
            message.addProperty("charts", games.library.songs().size());
            message.addProperty("canImport", mayImport(player));
            message.addProperty("totalPoints", games.leaderboards().totalPoints(player.getUUID()));
            GameServer.send(player, message);
        }
        return targets.size();
    }

    /**
     * Handles a menu action. An action for a menu the player no longer has, or
     * under another id, is ignored.
     */
    void handle(ServerPlayer player, String type, JsonObject message) {
        if (type.equals("menu_reopen") || type.equals("menu_request")) {
            reopen(player);
            return;
        }
        Menu menu = menus.get(player.getUUID());
        if (menu == null || !menu.id().equals(message.get("session").getAsString())) return;

        switch (type) {
            case "menu_play" -> play(player, menu, message);
            case "menu_duel" -> duel(player, menu, message.get("target").getAsString());
            case "menu_cancel" -> forget(player.getUUID());
            case "menu_lobby_create" -> lobby(player, menu, null);
            case "menu_lobby_join" -> lobby(player, menu, message.get("code").getAsString());
            case "import_request" -> startImport(player, menu, message.get("setId").getAsInt());
            default -> throw new IllegalArgumentException("Unknown menu message type: " + type);
        }
    }

    /** "Play" closes the menu for all its targets still on it and opens the selector for them. */
    private void play(ServerPlayer player, Menu menu, JsonObject message) {
        List<ServerPlayer> targets = online(menu);
        // Optional entry the selector opens on.
        String focus = message.has("focus") ? message.get("focus").getAsString() : null;
        // Forgotten first so the selector finds the players free; the menu is registered again if
        // it is refused.
        forget(menu);
        try {
            games.openSelector(targets, true, focus);
        } catch (IllegalArgumentException refused) {
            // The selector was refused, so the menu stays.
            targets.forEach(target -> menus.put(target.getUUID(), menu));
            notice(player, menu, Refusal.of(refused));
        }
    }

    /**
     * "Duel" closes the menu and opens the duel selector against the chosen
     * player. If that player is not online, the menu gets a notice instead.
     */
    private void duel(ServerPlayer player, Menu menu, String targetId) {
        ServerPlayer target;
        try {
            target = games.online(UUID.fromString(targetId));
        } catch (IllegalArgumentException malformed) {
            // A malformed id is a bad message, not a refusal, so no notice is sent.
            throw new IllegalArgumentException("Malformed duel target: " + targetId, malformed);
        }
        if (target == null) {
            notice(player, menu, new Refusal("session.juke.refuse.notOnline"));
            return;
        }
        // Only the requester leaves the menu; other targets keep it.
        menus.remove(player.getUUID());
        try {
            games.openDuelSelector(player, target, true);
        } catch (IllegalArgumentException refused) {
            menus.put(player.getUUID(), menu);
            notice(player, menu, Refusal.of(refused));
        }
    }

    /** Creates a lobby without a code, or joins the lobby with the given code. */
    private void lobby(ServerPlayer player, Menu menu, String code) {
        menus.remove(player.getUUID());
        try {
            if (code == null) games.createLobby(player);
            else games.joinLobby(player, code.trim());
        } catch (IllegalArgumentException refused) {
            menus.put(player.getUUID(), menu);
            notice(player, menu, Refusal.of(refused));
        }
    }

    /**
     * Opens a fresh menu for a player who has none and is not in a lobby.
     * When playing needs operator rights, only game masters get it.
     */
    void reopen(ServerPlayer player) {
        // At most one menu per player, and none inside a lobby.
        if (menus.containsKey(player.getUUID()) || games.inLobby(player.getUUID())) return;
        if (games.requireOpToPlay() && !mayImport(player)) return;
        try {
            open(List.of(player));
        } catch (IllegalArgumentException busy) {
            // The player is busy elsewhere; no menu then.
            LoggerFactory.getLogger("juke").debug("Menu not reopened for {}: {}",
                    player.getUUID(), busy.getMessage());
        }
    }

    /** Tells the player why a menu action was refused; the menu stays open. */
    private static void notice(ServerPlayer player, Menu menu, Refusal refusal) {
        GameServer.send(player, Messages.withReason(
                Messages.message("menu_notice", menu.id()), refusal.key, refusal.args));
    }

    /** Starts importing a set and sends its progress to the player who asked. */
    private void startImport(ServerPlayer player, Menu menu, int setId) {
        if (!mayImport(player)) throw new IllegalArgumentException("Importing needs the game master permission");
        // Ids from 1 to 100,000,000 are accepted.
        if (setId < 1 || setId > 100_000_000) throw new IllegalArgumentException("Invalid set ID: " + setId);
        UUID id = player.getUUID();

        ImportJob job = new ImportJob(games.server(), games.osuSets,
                progress -> deliver(id, menu, progress), games::reloadSongs);
        job.start(setId);
    }

    /** Sends import progress, but only while the player still has this menu and is online. */
    private void deliver(UUID playerId, Menu menu, JsonObject progress) {
        // Compares to the menu at start time; a newer or missing menu stops delivery.
        if (!menu.equals(menus.get(playerId))) return;
        ServerPlayer player = games.online(playerId);
        if (player == null) return;
        JsonObject message = Messages.message("import_progress", menu.id());
        progress.entrySet().forEach(entry -> message.add(entry.getKey(), entry.getValue()));
        if (progress.get("stage").getAsString().equals("done")) {
            // The import changed the catalog; send the new counts.
            message.addProperty("songs", games.catalog().songs().size());
            message.addProperty("charts", games.library.songs().size());
        }
        GameServer.send(player, message);
    }

    /** Drops one player's menu; progress of a running import is no longer delivered. */
    void forget(UUID playerId) {
        menus.remove(playerId);
    }

    /** Forgets every menu. */
    void clear() {
        menus.clear();
    }

    private void forget(Menu menu) {
        // The two-argument remove drops a mapping only if it still points to this menu.
        menu.targets().forEach(id -> menus.remove(id, menu));
    }

    private List<ServerPlayer> online(Menu menu) {
        // Targets who moved on to another menu are left out, as are offline players.
        return menu.targets().stream().filter(id -> menus.get(id) == menu)
                .map(games::online).filter(Objects::nonNull).toList();
    }

    private static boolean mayImport(ServerPlayer player) {
        return Perms.gamemaster(player);
    }
}
