package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.chart.SongLibrary;
import dev.juke.network.Messages;

import java.util.UUID;

/**
 * A menu session as the client sees it: the counters of {@code menu_opened} and the live import
 * state.
 */
public final class MenuSession {
    /**
     * The backend is captured once when the session is made and used for every send.
     */
    private final ClientBackend backend = ClientConnection.backend();

    public boolean local() {
        return backend.local();
    }

    /** How long a notice stays visible. */
    private static final long NOTICE_MS = 7_000;

    public final String id;
    public final boolean canImport;
    public int songs;
    public int charts;
    public long totalPoints;

    /** The live import job, if any. */
    public Progress progress;
    /** chartId sent along when playing, if set. */
    public String focusChart;
    private String notice;
    private long noticeAt;

    public record Progress(String stage, int percent, long received, long total, String artist,
                           String title, int difficulties, String summary, String reason, String detail) {
        public boolean has(String value) { return value != null && !value.isBlank(); }

        /** An unnamed update keeps the artist, title and difficulty count already known. */
        Progress after(Progress older) {
            // A titled update is taken as is; an untitled one keeps the earlier name and the
            // larger difficulty count, so later stage messages do not blank the display.
            return older == null || named() ? this : new Progress(stage, percent, received, total,
                older.artist, older.title, Math.max(difficulties, older.difficulties), summary, reason, detail);
        }

        public boolean named() { return has(title); }

        public boolean done() { return "done".equals(stage); }

        public boolean failed() { return "failed".equals(stage); }
    }

    public MenuSession(JsonObject message) {
        id = message.get("session").getAsString();
        songs = message.get("songs").getAsInt();
        charts = message.get("charts").getAsInt();
        canImport = message.get("canImport").getAsBoolean();
        totalPoints = message.get("totalPoints").getAsLong();
    }

    /** Handles a menu message from the server: a notice, or an import progress update. */
    public void message(JsonObject message) {
        String type = message.get("type").getAsString();
        if (type.equals("menu_notice")) {
            // A localized reason key wins over the raw message text when both are present.
            showNotice(message.has("reasonKey") ? ClientMessages.reason(message) : message.get("message").getAsString());
            return;
        }
        // Any message that is not a notice is read as a progress update and merged with the
        // previous one.
        progress = SongLibrary.JSON.fromJson(message, Progress.class).after(progress);
        if (message.has("focus")) focusChart = message.get("focus").getAsString();
        if (message.has("songs")) songs = message.get("songs").getAsInt();
        if (message.has("charts")) charts = message.get("charts").getAsInt();
    }

    void showNotice(String text) {
        notice = text;
        noticeAt = System.currentTimeMillis();
    }

    /** The transient bar's text, or null once it has lingered long enough. */
    public String notice() {
        if (notice == null) return null;
        // Expiry is checked lazily on read: the notice clears itself the first time it is asked
        // for after 7 seconds.
        if (System.currentTimeMillis() - noticeAt > NOTICE_MS) notice = null;
        return notice;
    }

    /** Whether an import is still running. */
    public boolean importing() {
        // No progress at all also counts as not importing.
        return progress != null && !progress.done() && !progress.failed();
    }

    public void play() {
        JsonObject message = Messages.message("menu_play", id);
        if (focusChart != null) message.addProperty("focus", focusChart);
        send(message);
    }

    /** Back out without playing. */
    public void cancel() {
        send(Messages.message("menu_cancel", id));
    }

    public void requestImport(int setId) {
        // A new import drops the previous focus.
        focusChart = null;
        // Show progress right away, before the server's first stage message arrives.
        progress = new Progress("looking", 0, 0, 0, "", "", 0, "", "", "");
        JsonObject message = Messages.message("import_request", id);
        message.addProperty("setId", setId);
        send(message);
    }

    public void duel(UUID target) {
        JsonObject message = Messages.message("menu_duel", id);
        message.addProperty("target", target.toString());
        send(message);
    }

    public void lobby(String code) {
        // An empty code creates a lobby; any other code joins that lobby and is sent along.
        JsonObject message = Messages.message(code.isEmpty() ? "menu_lobby_create" : "menu_lobby_join", id);
        if (!code.isEmpty()) message.addProperty("code", code);
        send(message);
    }

    public static void requestReopen() {
        // Sent with an empty session id, since it is static and may run with no session open.
        ClientConnection.backend().send(Messages.message("menu_reopen", ""));
    }

    /** Drops the import state and the focused chart. */
    public void forgetImport() {
        progress = null;
        focusChart = null;
    }

    private void send(JsonObject message) {
        backend.send(message);
    }

}
