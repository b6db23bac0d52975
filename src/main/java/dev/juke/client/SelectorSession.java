/*
 * Runs one song-selector session on the client, keeping the selection model and an audio preview
 * of the highlighted song in step with the server. Each tick checks the selection and waits out a
 * short debounce. It then either decodes cached audio or asks the server for a preview. The
 * server's reply either points at audio already cached or opens a transfer that audio() fills.
 * Decoding runs on a background future that later ticks collect, crossfading the new preview over
 * the old one. Every path is bounded by close(), after which audio is released and ticks, replies
 * and confirm/cancel do nothing.
 */
package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.AudioCache;
import dev.juke.chart.MapSelection;
import dev.juke.chart.SongCatalog;
import dev.juke.chart.SongLibrary;
import dev.juke.network.Messages;
import dev.juke.network.Wire;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SelectorSession implements AutoCloseable {
    private final ClientBackend backend = ClientConnection.backend();
    /**
     * A selection must stay unchanged this long (180 ms) before a preview is requested, so
     * scrolling quickly past songs sends no requests.
     */
    private static final long DEBOUNCE_NS = 180_000_000L;
    /**
     * Length of the crossfade between the old and new preview, 300 ms.
     */
    private static final long FADE_NS = 300_000_000L;
    /**
     * A preview hash must be exactly this many characters or the reply is rejected.
     */
    private static final int HASH_CHARS = 64;

    public final String id;
    public final MapSelection selection;

    public boolean local() {
        return backend.local();
    }

    public JsonArray leaderboard = new JsonArray();
    public boolean leaderboardLoading;

    private final ClientSettings settings;
    private final AudioCache audioCache = AudioCache.client();
    /**
     * Chart id to audio hash, learned from server replies, so a chart chosen again can be decoded
     * from the cache without a new request.
     */
    private final Map<String, String> hashes = new HashMap<>();
    private AudioTransfer transfer;
    private int transferPreviewMs;
    /**
     * desiredChart is what the selection wants heard, waitingChart has been requested or is
     * decoding, and currentChart is playing.
     */
    private String desiredChart;
    private String waitingChart;
    private String transferToken;
    private String transferChart;
    private String currentChart;
    private long changedAt;
    private long fadeStarted;
    private boolean closed;
    private boolean previewDisabled;
    private SongAudio currentAudio;
    private SongAudio previousAudio;
    private CompletableFuture<Decoded> decoding;

    private record Decoded(String chart, SongAudio audio) {
    }

    /**
     * Opens on the focused chart from the message, else on the last played chart, else on whatever
     * MapSelection selects by default.
     */
    public SelectorSession(JsonObject message, ClientSettings settings) {
        this.id = message.get("session").getAsString();
        this.settings = settings;
        SongCatalog catalog = SongLibrary.JSON.fromJson(message.get("catalog"), SongCatalog.class);
        selection = new MapSelection(catalog);
        String focus = message.has("focus") ? message.get("focus").getAsString() : null;
        int startIndex = catalog.indexOfChart(focus);
        if (startIndex < 0) startIndex = catalog.indexOfChart(settings.lastPlayedChartId);
        if (startIndex >= 0) selection.selectSong(startIndex);
        desiredChart = selectedPreviewChart();
        // Setting changedAt here makes the first preview wait out the debounce too.
        changedAt = System.nanoTime();
    }

    public void tick() {
        if (closed || previewDisabled) return;
        long now = System.nanoTime();
        // With no songs the desired chart is kept, so nothing below sees a change.
        String selected = selection.hasSongs() ? selectedPreviewChart() : desiredChart;
        // A new selection restarts the debounce and drops any half-received transfer, whose audio
        // would belong to the old chart.
        if (!selected.equals(desiredChart)) {
            desiredChart = selected;
            changedAt = now;
            waitingChart = null;
            clearTransfer();
        }
        finishDecode(now);
        if (currentAudio != null) currentAudio.check();
        if (previousAudio != null) previousAudio.check();
        updateFade(now);
        // No request while debouncing, already playing, already waiting, or while another decode
        // is running.
        if (now - changedAt < DEBOUNCE_NS || desiredChart.equals(currentChart)
                || desiredChart.equals(waitingChart) || decoding != null) return;
        waitingChart = desiredChart;
        // A hash learned earlier lets cached bytes start decoding with no server round trip.
        byte[] cached = audioCache.get(hashes.get(desiredChart));
        if (cached != null) {
            beginDecode(desiredChart, previewMs(desiredChart), cached);
            return;
        }
        JsonObject request = Messages.message("preview_request", id);
        request.addProperty("chart", desiredChart);
        send(request);
    }

    /**
     * Handles the leaderboard reply and the server's answer to preview_request, which either
     * starts decoding cached bytes or opens a transfer.
     */
    public void message(JsonObject message) {
        if (message.get("type").getAsString().equals("selector_leaderboard")) {
            leaderboard = message.getAsJsonArray("difficulties");
            leaderboardLoading = false;
            return;
        }
        // A reply for a chart the user has already moved off is dropped.
        if (closed || previewDisabled || !message.get("chart").getAsString().equals(desiredChart)) return;
        String token = message.get("token").getAsString();
        // Only called to throw IllegalArgumentException when the token is not UUID-shaped.
        UUID.fromString(token);
        int size = message.get("audioBytes").getAsInt();
        int start = message.get("previewMs").getAsInt();
        String hash = message.get("hash").getAsString();
        // Preview start must lie between 0 and 900,000 ms (15 minutes).
        if (!AudioTransfer.validSize(size) || start < 0 || start > 900_000 || hash.length() != HASH_CHARS)
            throw new IllegalArgumentException("Invalid preview");
        hashes.put(desiredChart, hash);
        byte[] held = audioCache.get(hash);
        // Already cached: preview_have tells the server not to send the bytes, and decoding starts
        // at once.
        if (held != null) {
            JsonObject have = Messages.message("preview_have", id);
            have.addProperty("token", token);
            send(have);
            beginDecode(desiredChart, start, held);
            return;
        }
        // The token links later audio payloads to this transfer; chart and start are kept for when
        // the last payload arrives.
        transferToken = token;
        transferChart = desiredChart;
        transferPreviewMs = start;
        transfer = new AudioTransfer(size, hash);
    }

    public void requestLeaderboard() {
        if (!selection.hasSongs()) return;
        leaderboard = new JsonArray();
        leaderboardLoading = true;
        JsonObject request = Messages.message("selector_leaderboard", id);
        request.addProperty("chart", selection.song().difficulties().get(0).chartId());
        send(request);
    }

    /**
     * False when no transfer is open, since transferToken is then null.
     */
    public boolean acceptsAudio(String token) {
        return token.equals(transferToken);
    }

    public void audio(Wire.Audio payload) {
        if (!acceptsAudio(payload.session())) return;
        if (!transfer.accept(payload)) return;
        // Copied to locals because clearTransfer() nulls the fields before the decode lambda runs.
        String chart = transferChart;
        int start = transferPreviewMs;
        decoding = transfer.finish(audio -> new Decoded(chart, SongAudio.decodePreview(audio, start)));
        clearTransfer();
    }

    /**
     * Decodes on the common pool so the tick thread is not blocked; finishDecode picks the result
     * up.
     */
    private void beginDecode(String chart, int start, byte[] audio) {
        decoding = CompletableFuture.supplyAsync(() -> new Decoded(chart, SongAudio.decodePreview(audio, start)));
    }

    private void finishDecode(long now) {
        if (decoding == null || !decoding.isDone()) return;
        CompletableFuture<Decoded> finished = decoding;
        decoding = null;
        // Rethrows here, on the tick thread, if decoding failed.
        Decoded decoded = finished.join();
        // A decode for a chart no longer wanted, or one finishing after close, is released.
        if (!decoded.chart.equals(desiredChart) || closed) {
            decoded.audio.close();
            return;
        }
        // Rotates players: the old previous one is closed and the playing one becomes the fade-out
        // source.
        if (previousAudio != null) previousAudio.close();
        previousAudio = currentAudio;
        currentAudio = decoded.audio;
        currentChart = decoded.chart;
        waitingChart = null;
        // The first preview has nothing to fade from, so it starts at full volume.
        if (previousAudio == null) {
            currentAudio.startPreview(0, settings.volume);
            return;
        }
        currentAudio.startPreview(0, 0f);
        previousAudio.setVolume(settings.volume);
        fadeStarted = now;
    }

    private void updateFade(long now) {
        if (previousAudio == null || fadeStarted == 0) return;
        // Equal-power crossfade: at t = 0.5 both players sit at volume × 0.707; at t = 1 the old
        // one is silent and closed. A fadeStarted of 0 means no fade is running.
        float t = Math.min(1f, (now - fadeStarted) / (float) FADE_NS);
        currentAudio.setVolume(settings.volume * (float) Math.sin(t * Math.PI / 2));
        previousAudio.setVolume(settings.volume * (float) Math.cos(t * Math.PI / 2));
        if (t >= 1f) {
            previousAudio.close();
            previousAudio = null;
            fadeStarted = 0;
        }
    }

    /**
     * Finds the chart among every song's difficulties; 0 when no difficulty has that id.
     */
    private int previewMs(String chart) {
        return selection.catalog().songs().stream().flatMap(song -> song.difficulties().stream())
                .filter(difficulty -> difficulty.chartId().equals(chart)).findFirst()
                .map(difficulty -> SongCatalog.previewStartMs(difficulty.durationMs())).orElse(0);
    }

    /**
     * Previews always use the first difficulty of the selected song, whichever difficulty is
     * highlighted.
     */
    private String selectedPreviewChart() {
        return selection.song().difficulties().get(0).chartId();
    }

    private void clearTransfer() {
        transferChart = transferToken = null;
        transfer = null;
    }

    /**
     * True only once the audio that is playing belongs to the chart now selected.
     */
    public boolean previewStarted() {
        return currentAudio != null && currentAudio.started() && desiredChart.equals(currentChart);
    }

    /**
     * Turns previews off for the rest of the session; tick and preview replies return early from
     * now on.
     */
    public void failPreview() {
        previewDisabled = true;
        closeAudio();
    }

    public void confirm() {
        if (closed) return;
        JsonObject message = Messages.message("selector_confirm", id);
        // Sends the highlighted difficulty, not the preview chart.
        message.addProperty("chart", selection.difficulty().chartId());
        send(message);
        close();
    }

    public void cancel() {
        if (closed) return;
        send(Messages.message("selector_cancel", id));
        close();
    }

    public void closeFromServer() {
        close();
    }

    private void closeAudio() {
        if (currentAudio != null) {
            currentAudio.close();
            currentAudio = null;
        }
        if (previousAudio != null) {
            previousAudio.close();
            previousAudio = null;
        }
        if (decoding != null) {
            // A decode still running is released once it completes, since its result would never
            // be collected.
            decoding.thenAccept(decoded -> decoded.audio.close());
            decoding = null;
        }
        clearTransfer();
    }

    private void send(JsonObject message) {
        backend.send(message);
    }

    @Override
    public void close() {
        // Idempotent, so confirm, cancel and a server close can overlap.
        if (closed) return;
        closed = true;
        closeAudio();
        hashes.clear();
    }
}
