/*
 * Tracks open song pickers and streams preview audio to the players using them, then sends a
 * confirmed pick on to a duel, a lobby or a match start. open registers one shared Request under
 * every target's UUID, so any member can confirm or cancel it for all. handle acts only on
 * messages whose session id matches that shared request. A preview asked for within 250 ms of the
 * last one is queued, and the latest request replaces any earlier one. tick starts queued previews
 * once they are due and sends up to four chunks of each active transfer. drop and close remove a
 * request's members from the maps, and tick detects stale entries by comparing the request's
 * identity and picker id.
 */
package dev.juke.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.network.Messages;
import dev.juke.network.Wire;
import dev.juke.platform.Platform;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Server-side state of open song pickers and their audio previews. */
final class SongPicker {
    /** Preview chunks sent to each player per tick. */
    private static final int CHUNKS_PER_TICK = 4;
    /** Minimum time between previews for one player; the latest queued request wins. */
    private static final long PREVIEW_INTERVAL_NANOS = 250_000_000L;

    /** One open picker and every member who can still confirm it. */
    private record Request(
            String id,
            Set<UUID> targets,
            boolean fromMenu,
            DuelTarget duelTarget,
            String lobbyCode) {}

    /** The player to challenge to a duel once a song is chosen. */
    record DuelTarget(UUID id, String name, boolean fromMenu) {}

    /** An audio preview being streamed to one player. */
    private static final class Transfer {
        final String pickerId;
        final String token;
        final SongLibrary.Song song;
        /**
         * The byte count announced to the client in preview_prepare; load drops the transfer if
         * the bytes read later differ from it.
         */
        final int length;
        /**
         * Null until tick first reaches this transfer and loads the song's audio.
         */
        byte[] audio;
        /**
         * Next byte to send; offset / MAX_AUDIO_CHUNK gives the chunk index, which works because
         * every chunk except the last is full size.
         */
        int offset;

        Transfer(String pickerId, SongLibrary.Song song) {
            this.pickerId = pickerId;
            this.song = song;
            this.length = song.audioLength();
            // A fresh token per transfer, so a preview_have sent for an older preview cannot
            // cancel a newer one.
            token = UUID.randomUUID().toString();
        }
    }

    /** The most recent preview request waiting for the rate limit. */
    private record QueuedPreview(Request request, String chartId) {}

    private final GameServer games;
    /**
     * Several players map to the same Request instance; tick compares entries by identity to spot
     * a picker that was replaced.
     */
    private final Map<UUID, Request> pickers = new HashMap<>();
    /**
     * At most one transfer per player; starting a new preview replaces the old one and loses its
     * progress.
     */
    private final Map<UUID, Transfer> previews = new HashMap<>();
    /**
     * nanoTime at which each player's last preview started; drop leaves it in place, so the rate
     * limit carries over between pickers until forget or clear.
     */
    private final Map<UUID, Long> lastPreview = new HashMap<>();
    private final Map<UUID, QueuedPreview> queuedPreviews = new HashMap<>();

    SongPicker(GameServer games) {
        this.games = games;
    }

    /**
     * A plain picker with no duel or lobby follow-up.
     */
    int open(Collection<ServerPlayer> targets, boolean fromMenu, String focus) {
        return open(targets, fromMenu, focus, null, null);
    }

    int open(
            Collection<ServerPlayer> targets,
            boolean fromMenu,
            String focus,
            DuelTarget duelTarget) {
        return open(targets, fromMenu, focus, duelTarget, null);
    }

    /** Lobby picker: cancelling returns to the lobby, and the pick installs in-place. */
    int open(Collection<ServerPlayer> targets, String focus, String lobbyCode) {
        return open(targets, false, focus, null, lobbyCode);
    }

    /**
     * Every refusal and the readiness checks run before any state is written, so if one throws, no
     * picker is left registered.
     */
    private int open(
            Collection<ServerPlayer> targets,
            boolean fromMenu,
            String focus,
            DuelTarget duelTarget,
            String lobbyCode) {
        if (targets.isEmpty()) {
            throw new Refusal("session.juke.refuse.noPlayers");
        }
        if (games.library.songs().isEmpty()) {
            throw new Refusal("session.juke.refuse.noSongs");
        }
        if (targets.size() > games.maxPlayers()) {
            throw new Refusal(
                    "session.juke.refuse.tooManyPlayers", String.valueOf(games.maxPlayers()));
        }
        targets.forEach(games::requireReady);

        String id = UUID.randomUUID().toString();
        // The LinkedHashSet removes a player listed twice while keeping the order, so the first
        // target stays first for a duel challenge.
        Set<UUID> ids = new LinkedHashSet<>();
        targets.forEach(player -> ids.add(player.getUUID()));
        var request =
                new Request(id, Set.copyOf(ids), fromMenu, duelTarget, lobbyCode);
        // A player already in another picker is overwritten here and now belongs only to this one.
        ids.forEach(playerId -> pickers.put(playerId, request));
        var message = Messages.message("selector_open", id);
        message.add("catalog", SongLibrary.JSON.toJsonTree(games.catalog()));
        // A focus that names no known chart is left out without an error.
        if (focus != null
                && games.library.songs().stream().anyMatch(s -> s.chart().id().equals(focus))) {
            message.addProperty("focus", focus);
        }
        String payload = message.toString();
        targets.forEach(player -> GameServer.send(player, payload));
        // Counts the given collection, not the distinct ids.
        return targets.size();
    }

    boolean picking(UUID playerId) {
        return pickers.containsKey(playerId);
    }

    void handle(ServerPlayer player, String type, JsonObject message) {
        Request request = pickers.get(player.getUUID());
        // Messages from players with no picker, or for a picker that has since been replaced, are
        // ignored.
        if (request == null || !request.id().equals(message.get("session").getAsString())) {
            return;
        }
        switch (type) {
            case "selector_confirm" -> confirm(request, message.get("chart").getAsString());
            case "selector_cancel" -> closeAndReturn(request, "Selection cancelled");
            case "preview_request" -> requestPreview(player, request, message.get("chart").getAsString());
            case "preview_have" -> previewAlreadyHeld(player, message.get("token").getAsString());
            case "selector_leaderboard" ->
                    leaderboard(player, request, message.get("chart").getAsString());
            default -> throw new IllegalArgumentException("Unknown picker message type: " + type);
        }
    }

    /**
     * Because the request is shared, one disconnect closes the picker for every member, and no
     * menu or lobby is reopened.
     */
    void forget(UUID playerId) {
        previews.remove(playerId);
        lastPreview.remove(playerId);
        queuedPreviews.remove(playerId);
        Request request = pickers.get(playerId);
        if (request != null) {
            close(request, "A player disconnected");
        }
    }

    void closeAll(String reason) {
        // Copied first because closing removes entries from pickers; the set also reduces a shared
        // request to one entry, so each picker closes once.
        Set.copyOf(pickers.values()).forEach(request -> closeAndReturn(request, reason));
    }

    /**
     * Discards all state without sending close messages to anyone.
     */
    void clear() {
        pickers.clear();
        previews.clear();
        lastPreview.clear();
        queuedPreviews.clear();
    }

    private void confirm(Request request, String chartId) {
        // The lookup's result is unused; it runs before drop, so if it throws, the picker stays
        // open.
        games.song(chartId);
        List<ServerPlayer> targets = online(request);
        drop(request);
        var close = Messages.message("selector_close", request.id());
        String payload = close.toString();
        targets.forEach(target -> GameServer.send(target, payload));
        if (request.duelTarget() != null) {
            if (!targets.isEmpty()) {
                // The first online target issues the challenge; nothing happens if no member is
                // online.
                games.challengeDuel(targets.get(0), request.duelTarget(), chartId);
            }
        } else if (request.lobbyCode() != null) {
            if (!targets.isEmpty()) {
                games.lobbySongChosen(request.lobbyCode(), chartId);
            }
        } else {
            // Called even if no member is still online.
            games.start(targets, chartId);
        }
    }

    private void requestPreview(ServerPlayer player, Request request, String chartId) {
        Long last = lastPreview.get(player.getUUID());
        // Example: a preview started at t and a request at t+100 ms gets queued; the first tick at
        // or after t+250 ms starts it.
        if (last == null || System.nanoTime() - last >= PREVIEW_INTERVAL_NANOS) {
            preview(player, request, chartId);
            return;
        }
        // Looked up first, as preview does, so an unknown chart is refused here rather than in tick.
        games.song(chartId);
        queuedPreviews.put(player.getUUID(), new QueuedPreview(request, chartId));
    }

    private void preview(ServerPlayer player, Request request, String chartId) {
        queuedPreviews.remove(player.getUUID());
        // The timer starts here, before the lookup, so a request that fails still counts toward
        // the rate limit.
        lastPreview.put(player.getUUID(), System.nanoTime());
        SongLibrary.Song song = games.song(chartId);
        var transfer = new Transfer(request.id(), song);
        previews.put(player.getUUID(), transfer);
        var prepare = Messages.message("preview_prepare", request.id());
        prepare.addProperty("token", transfer.token);
        prepare.addProperty("chart", chartId);
        prepare.addProperty("audioBytes", transfer.length);
        prepare.addProperty("hash", song.audioHash());
        prepare.addProperty("previewMs", SongCatalog.previewStartMs(song.chart().durationMs()));
        // Only metadata is sent here; the bytes follow in chunks from tick.
        GameServer.send(player, prepare);
    }

    private void previewAlreadyHeld(ServerPlayer player, String token) {
        var transfer = previews.get(player.getUUID());
        if (transfer != null && transfer.token.equals(token)) {
            // The client already has this audio; stop streaming it.
            previews.remove(player.getUUID());
        }
    }

    private void leaderboard(ServerPlayer player, Request request, String chartId) {
        var song =
                games.catalog().songs().stream()
                        .filter(candidate -> candidate.difficulties().stream()
                                .anyMatch(difficulty -> difficulty.chartId().equals(chartId)))
                        .findFirst()
                        .orElseThrow();
        var response = Messages.message("selector_leaderboard", request.id());
        var difficulties = new JsonArray();
        song.difficulties().forEach(difficulty -> {
            var item = new JsonObject();
            item.addProperty("stars", difficulty.stars());
            var rows = new JsonArray();
            games.leaderboards().entries(difficulty.chartId()).stream()
                    .limit(5)
                    .forEach(entry -> rows.add(SongLibrary.JSON.toJsonTree(entry)));
            item.add("rows", rows);
            difficulties.add(item);
        });
        response.add("difficulties", difficulties);
        GameServer.send(player, response);
    }

    private void closeAndReturn(Request request, String reason) {
        List<ServerPlayer> targets = online(request);
        close(request, reason);
        // Returning to the menu comes before returning to the lobby; nothing reopens if no member
        // is online.
        if (request.fromMenu() && !targets.isEmpty()) {
            games.openMenu(targets);
        } else if (request.lobbyCode() != null && !targets.isEmpty()) {
            games.reopenLobby(request.lobbyCode());
        }
    }

    private void close(Request request, String reason) {
        List<ServerPlayer> targets = online(request);
        drop(request);
        var close = Messages.message("selector_close", request.id());
        close.addProperty("reason", reason);
        String payload = close.toString();
        targets.forEach(player -> GameServer.send(player, payload));
    }

    /**
     * Clears a request's members from the picker, preview and queue maps.
     */
    private void drop(Request request) {
        request.targets().forEach(pickers::remove);
        request.targets().forEach(previews::remove);
        request.targets().forEach(queuedPreviews::remove);
    }

    void tick() {
        long now = System.nanoTime();
        // Iterates a copy because preview removes the entry being handled from queuedPreviews.
        for (var entry : List.copyOf(queuedPreviews.entrySet())) {
            ServerPlayer player = games.online(entry.getKey());
            var queued = entry.getValue();
            // A queued request is stale if the player went offline or their picker entry is no
            // longer the same Request instance.
            if (player == null || pickers.get(entry.getKey()) != queued.request()) {
                queuedPreviews.remove(entry.getKey());
                continue;
            }
            if (now - lastPreview.getOrDefault(entry.getKey(), 0L) >= PREVIEW_INTERVAL_NANOS) {
                preview(player, queued.request(), queued.chartId());
            }
        }
        // Transfers are removed through the iterator to avoid a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Transfer>> iterator = previews.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var transfer = entry.getValue();
            Request request = pickers.get(entry.getKey());
            ServerPlayer player = games.online(entry.getKey());
            if (player == null || request == null || !request.id().equals(transfer.pickerId)) {
                iterator.remove();
                continue;
            }
            // Audio is loaded once, on the first tick that reaches this transfer; a failed load
            // ends the transfer.
            if (transfer.audio == null && !load(transfer)) {
                iterator.remove();
                continue;
            }
            // Example: audio 2.5 chunks long is sent as chunks 0, 1 and 2 in one tick, the last
            // one half size.
            for (int chunk = 0; chunk < CHUNKS_PER_TICK && transfer.offset < transfer.length; chunk++) {
                int end = Math.min(transfer.length, transfer.offset + Wire.MAX_AUDIO_CHUNK);
                Platform.send(player, new Wire.Audio(
                        transfer.token,
                        transfer.offset / Wire.MAX_AUDIO_CHUNK,
                        Arrays.copyOfRange(transfer.audio, transfer.offset, end)));
                transfer.offset = end;
            }
            if (transfer.offset >= transfer.length) {
                iterator.remove();
            }
        }
    }

    private static boolean load(Transfer transfer) {
        try {
            transfer.audio = transfer.song.audio();
        } catch (UncheckedIOException e) {
            LoggerFactory.getLogger("juke")
                    .warn("Preview of {} dropped", transfer.song.chart().id(), e);
            return false;
        }
        // A length change means the bytes no longer match what preview_prepare announced.
        if (transfer.audio.length == transfer.length) {
            return true;
        }
        LoggerFactory.getLogger("juke")
                .warn("Audio of {} changed on disk; preview dropped", transfer.song.chart().id());
        return false;
    }

    /**
     * Members who are offline are left out.
     */
    private List<ServerPlayer> online(Request request) {
        return request.targets().stream()
                .map(games::online)
                .filter(Objects::nonNull)
                .toList();
    }
}
