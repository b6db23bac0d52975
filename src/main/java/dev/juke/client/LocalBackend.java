/*
 * Runs the menu, song selector and solo match flow on the client itself. Messages given to send
 * are copied into a queue, and tick drains that queue on the client thread once the on-disk
 * library has loaded. Each screen gets a fresh random session id, and a queued message is routed
 * by comparing its session field with the current menu, selector or match id. Slow work such as
 * loading audio runs in the background, and its result is applied back on the client thread only
 * if the request is still current. Replies go out through emit, and any failure is routed through
 * fail.
 */
package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.AudioCache;
import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.importer.ImportJob;
import dev.juke.local.LocalLibrary;
import dev.juke.network.Messages;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

final class LocalBackend implements ClientBackend {
    private static final String NOTICE_DETAIL = "gui.juke.notice.detail";
    /**
     * Static, so every backend instance shares one library load; it is reused unless it completed
     * exceptionally, in which case the next load attempt starts a new one.
     */
    private static CompletableFuture<LocalLibrary> storage;
    /**
     * Filled by send and drained by tick; holds deep copies, so a caller changing its message
     * after sending does not change what is handled.
     */
    private final Queue<JsonObject> actions = new ArrayDeque<>();
    private final Minecraft client = Minecraft.getInstance();
    private LocalLibrary library;
    private String menuId;
    private String selectorId;
    private String matchId;
    private LocalMatch match;
    private boolean loading, closed, importing;
    private JsonObject importProgress;
    /**
     * Raised by every preview and prepare call, so a background load can tell whether a newer
     * request has replaced it.
     */
    private long previewRevision;

    @Override public boolean local() {
        return true;
    }

    @Override public void send(JsonObject message) {
        if (!closed) actions.add(message.deepCopy());
    }

    @Override public void tick(ClientSession session) {
        if (closed) return;
        if (library == null) {
            // Loading starts only once something is queued, and the loading flag keeps later ticks
            // from starting a second load while the first is pending.
            if (!loading && !actions.isEmpty()) {
                loading = true;
                if (storage == null || storage.isCompletedExceptionally()) storage = CompletableFuture.supplyAsync(() -> {
                    try {
                        return new LocalLibrary(Platform.configDir().resolve("juke/local"));
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                });
                // The result is applied on the client thread through client.execute; on error,
                // fail clears the queue and resets loading, so a later send and tick try again.
                storage.whenComplete((loaded, error) -> client.execute(() -> {
                    if (closed) return;
                    if (error != null) fail(error);
                    else {
                        library = loaded;
                        loading = false;
                    }
                }));
            }
            return;
        }
        try {
            // The count is fixed before the loop, so only messages queued when it starts are
            // handled this tick; any added meanwhile wait for the next one.
            for (int left = actions.size(); left > 0; left--) handle(actions.remove(), session);
            if (match != null) match.tick(session);
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    private void handle(JsonObject message, ClientSession session) {
        String type = message.get("type").getAsString();
        String id = message.get("session").getAsString();
        // Menu requests are accepted whatever their session id; everything else must match the
        // current menu, selector or match id, and a message matching none of them is dropped.
        if (type.equals("menu_request") || type.equals("menu_reopen")) openMenu();
        else if (id.equals(menuId)) switch (type) {
            case "menu_play" -> openSelector(message);
            case "menu_cancel" -> menuId = null;
            case "import_request" -> importSet(message.get("setId").getAsInt());
            default -> throw new IllegalArgumentException("Unavailable local action: " + type);
        }
        else if (id.equals(selectorId)) switch (type) {
            case "selector_cancel" -> {
                emit(Messages.message("selector_close", selectorId));
                selectorId = null;
                openMenu();
            }
            case "selector_confirm" -> prepare(message.get("chart").getAsString());
            case "preview_request" -> preview(message.get("chart").getAsString());
            // Accepted and ignored, so it does not fall through to the unknown-action error.
            case "preview_have" -> {
            }
            case "selector_leaderboard" -> leaderboard(message.get("chart").getAsString());
            default -> throw new IllegalArgumentException("Unknown local selector action: " + type);
        }
        else if (id.equals(matchId) && match != null) match.handle(message, session);
    }

    private void openMenu() {
        menuId = UUID.randomUUID().toString();
        JsonObject message = Messages.message("menu_open", menuId);
        counts(message);
        message.addProperty("canImport", true);
        message.addProperty("totalPoints", library.records.totalPoints(client.player.getUUID()));
        emit(message);
        // Replays the latest import progress, so a menu reopened during or after an import shows
        // its state.
        if (importProgress != null) progress(importProgress);
    }

    private void counts(JsonObject message) {
        message.addProperty("songs", library.catalog().songs().size());
        message.addProperty("charts", library.songs.songs().size());
    }

    private void openSelector(JsonObject request) {
        // Thrown as a runtime exception, so tick's catch hands this localized text to fail.
        if (library.songs.songs().isEmpty()) throw new IllegalStateException(I18n.get("gui.juke.menu.playEmpty"));
        selectorId = UUID.randomUUID().toString();
        menuId = null;
        JsonObject message = Messages.message("selector_open", selectorId);
        message.add("catalog", SongLibrary.JSON.toJsonTree(library.catalog()));
        if (request.has("focus")) message.add("focus", request.get("focus"));
        emit(message);
    }

    private void preview(String chart) {
        // Captured so the result is dropped if the selector was closed or replaced while the audio
        // loaded.
        String requestedSelector = selectorId;
        SongLibrary.Song song = library.songs.get(chart);
        // Two quick requests get revisions 1 and 2; when the first load finishes previewRevision
        // is already 2, so only the second emits.
        long revision = ++previewRevision;
        work(() -> load(song), () -> requestedSelector.equals(selectorId) && revision == previewRevision, ready -> {
            // The audio is cached under its hash before the message naming that hash is sent.
            AudioCache.client().put(ready.hash(), ready.audio());
            JsonObject message = Messages.message("preview_prepare", selectorId);
            message.addProperty("token", UUID.randomUUID().toString());
            message.addProperty("chart", chart);
            message.addProperty("audioBytes", ready.audio().length);
            message.addProperty("hash", ready.hash());
            message.addProperty("previewMs", SongCatalog.previewStartMs(ready.song().chart().durationMs()));
            emit(message);
        });
    }

    private void prepare(String chart) {
        String requestedSelector = selectorId;
        SongLibrary.Song song = library.songs.get(chart);
        // Invalidates any preview still loading, so it cannot emit while or after the match is set
        // up.
        previewRevision++;
        // Only the selector is checked here, not the revision, so a preview requested after
        // confirming does not cancel the match load.
        work(() -> load(song), () -> requestedSelector.equals(selectorId), ready -> {
            AudioCache.client().put(ready.hash(), ready.audio());
            emit(Messages.message("selector_close", selectorId));
            selectorId = null;
            matchId = UUID.randomUUID().toString();
            // Replaces any earlier match; it replies through emit, so nothing it sends gets out
            // after close.
            match = new LocalMatch(matchId, client.player.getUUID(), client.player.getName().getString(), library.records, this::emit);
            JsonObject message = Messages.message("prepare", matchId);
            message.add("chart", SongLibrary.JSON.toJsonTree(ready.song().chart()));
            message.addProperty("audioBytes", ready.audio().length);
            message.addProperty("audioHash", ready.hash());
            // The solo match always has exactly one participant, the local player, on GUITAR.
            JsonArray participants = new JsonArray();
            JsonObject player = new JsonObject();
            player.addProperty("id", client.player.getUUID().toString());
            player.addProperty("name", client.player.getName().getString());
            player.addProperty("instrument", "GUITAR");
            participants.add(player);
            message.add("participants", participants);
            emit(message);
        });
    }

    /**
     * Runs inside work's background task, so the song.audio() and song.audioHash() calls stay off
     * the client thread.
     */
    private static LoadedSong load(SongLibrary.Song song) {
        return new LoadedSong(song, song.audio(), song.audioHash());
    }

    private void leaderboard(String chart) {
        SongCatalog catalog = library.catalog();
        SongCatalog.SongChoice song = catalog.songs().get(catalog.indexOfChart(chart));
        JsonArray difficulties = new JsonArray();
        // One entry per difficulty of the song holding this chart, each with its star count and
        // the stored record rows for that chart id.
        for (SongCatalog.DifficultyChoice difficulty : song.difficulties()) {
            JsonObject item = new JsonObject();
            item.addProperty("stars", difficulty.stars());
            item.add("rows", SongLibrary.JSON.toJsonTree(library.records.entries(difficulty.chartId())));
            difficulties.add(item);
        }
        JsonObject message = Messages.message("selector_leaderboard", selectorId);
        message.add("difficulties", difficulties);
        emit(message);
    }

    private void importSet(int setId) {
        // Only one import may run at a time; the flag is cleared by the progress callback when the
        // stage reaches done or failed.
        if (importing) throw new IllegalStateException(I18n.get("gui.juke.local.importBusy"));
        if (setId < 1 || setId > 100_000_000) throw new IllegalArgumentException("Invalid set ID: " + setId);
        importing = true;
        // The callback keeps the latest fields for openMenu to replay, and forwards them only
        // while a menu is open.
        new ImportJob(client, library.importer, fields -> {
            String stage = fields.get("stage").getAsString();
            if (stage.equals("done") || stage.equals("failed")) importing = false;
            importProgress = fields;
            if (!closed && menuId != null) progress(fields);
        }, library::reload).start(setId);
    }

    private void progress(JsonObject fields) {
        JsonObject message = Messages.message("import_progress", menuId);
        // The copied fields go first and the counts last, so the message also carries the
        // library's current song and chart totals.
        fields.entrySet().forEach(field -> message.add(field.getKey(), field.getValue()));
        counts(message);
        emit(message);
    }

    /**
     * Runs operation on the common fork-join pool, then on the client thread drops the result if
     * the backend closed or current now returns false; errors from either the operation or done go
     * to fail.
     */
    private <T> void work(Supplier<T> operation, BooleanSupplier current, Consumer<T> done) {
        CompletableFuture.supplyAsync(operation).whenComplete((result, error) -> client.execute(() -> {
            if (closed || !current.getAsBoolean()) return;
            if (error != null) fail(error);
            else try {
                done.accept(result);
            } catch (RuntimeException failure) {
                fail(failure);
            }
        }));
    }

    private void emit(JsonObject message) {
        if (!closed) JukeClient.receive(message);
    }

    /**
     * Logs the failure, empties the queue and resets loading. An active, uncancelled local rhythm
     * screen receives the detail; otherwise, once the library has loaded, any selector is closed
     * and the detail shows as a menu notice; before that, it is posted to chat if a player exists.
     */
    private void fail(Throwable failure) {
        LoggerFactory.getLogger("juke").error("Local Juke session failed", failure);
        actions.clear();
        loading = false;
        String detail = ClientMessages.detail(failure);
        RhythmScreen screen = JukeClient.screen();
        if (screen != null && screen.session.local() && !screen.session.cancelled) screen.session.fail(detail);
        else if (library != null) {
            if (selectorId != null) {
                emit(Messages.message("selector_close", selectorId));
                selectorId = null;
            }
            // Reopening the menu here is possible because this branch only runs once the library
            // has loaded.
            if (menuId == null) openMenu();
            emit(Messages.withReason(Messages.message("menu_notice", menuId), NOTICE_DETAIL, List.of(detail)));
        } else if (client.player != null) {
            client.gui.chatListener()
                    .handleSystemMessage(Component.translatable("gui.juke.local.error", detail), false);
        }
    }

    @Override public void close() {
        // The closed flag also stops send, tick, emit and every pending background callback from
        // acting.
        closed = true;
        actions.clear();
        match = null;
    }

    private record LoadedSong(SongLibrary.Song song, byte[] audio, String hash) {
    }
}
