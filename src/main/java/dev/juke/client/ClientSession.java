/*
 * Tracks one rhythm-game match on the client, from the prepare message through audio loading,
 * play, restarts and the end of the match. The constructor parses the chart and the roster, then
 * either decodes cached audio or opens a transfer that audio() fills. tick() picks up the decoded
 * audio and reports it loaded. message() applies server messages that set the local start, the
 * shared reference start, the board and the end state. input() judges lane presses on the local
 * clock and forwards them with a sequence number. The finished, cancelled, leaving and restarting
 * flags combine in active() to gate input, gestures and engine advancement.
 */
package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.juke.chart.AudioCache;
import dev.juke.chart.Chart;
import dev.juke.chart.Note;
import dev.juke.chart.SongLibrary;
import dev.juke.game.HoldGesture;
import dev.juke.game.Instrument;
import dev.juke.game.IntroSkipPolicy;
import dev.juke.game.RhythmEngine;
import dev.juke.network.Messages;
import dev.juke.network.PerformEvents;
import dev.juke.network.Wire;
import dev.juke.render.BandAnimation;
import dev.juke.render.PerformerAnimation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.slf4j.LoggerFactory;

public final class ClientSession implements AutoCloseable {
    /**
     * Time for lanes with no recorded press and for lastInput before the first input of a run.
     */
    static final int NEVER_MS = -10000;
    /// Clock reading while the session has not started yet.
    private static final int UNSTARTED_MS = -4000;
    /**
     * Both hold gestures are built with this one-second duration.
     */
    private static final long HOLD_NANOS = 1_000_000_000L;
    /**
     * If neither a restart nor a denial arrives within three seconds of the request, tick() stops
     * waiting and play goes on.
     */
    private static final long RESTART_ACK_TIMEOUT_NANOS = 3_000_000_000L;

    public final String id;
    public final Chart chart;
    public final RhythmEngine engine;
    public final ClientSettings settings;

    public boolean local() {
        return backend.local();
    }
    public final Map<UUID, RemotePerformer> band = new HashMap<>();
    public JsonArray board = new JsonArray();
    public String status = I18n.get("session.juke.loadingSong");
    public boolean finished;
    public boolean cancelled;
    public boolean leaving;
    public boolean left;
    public boolean personalBest;
    public boolean restarting;
    /**
     * System.nanoTime() origin of the local timeline, taken from the server's localStart; zero
     * means not started, and then the clock reads UNSTARTED_MS.
     */
    public long starts;
    /// When the session finished or was cancelled locally.
    public long finishedAt;
    /// Start of the timeline shared by all participants; falls back to the local start.
    private long referenceStart;
    private long restartRequestedAt;
    /**
     * Stays -1 until the server sends a limit; canRestart blocks only at exactly zero, so a
     * negative count never stops restarts.
     */
    public int restartsLeft = -1;

    private final ClientBackend backend = ClientConnection.backend();
    private final UUID localId;
    private final HoldGesture leaveGesture = new HoldGesture(HOLD_NANOS);
    private final HoldGesture restartGesture = new HoldGesture(HOLD_NANOS);
    /**
     * Participant ids in the server's order; perform events name a performer by index into this
     * array.
     */
    private UUID[] roster = new UUID[0];
    private final int firstNoteMs;
    private final int lastNoteEndMs;
    /**
     * Numbers each input message sent, counting from zero again after every restart.
     */
    private int sequence;
    private int lastInput = NEVER_MS;
    private boolean introSkipped;
    private boolean skipRequested;
    private boolean restartLatch;
    private AudioTransfer transfer;
    private SongAudio audio;
    private CompletableFuture<SongAudio> decoding;

    /**
     * Expects the chart to hold at least one note, since the first note's time is read directly.
     */
    public ClientSession(JsonObject prepare, ClientSettings settings) {
        id = prepare.get("session").getAsString();
        chart = SongLibrary.JSON.fromJson(prepare.get("chart"), Chart.class);
        engine = new RhythmEngine(chart);
        this.settings = settings;
        firstNoteMs = chart.notes().get(0).timeMs();
        // The first note in the list gives firstNoteMs, and the end is the largest endMs, never
        // below it; notes at 1000 ending 1500 and at 1200 ending 2000 give 2000.
        int end = firstNoteMs;
        for (Note note : chart.notes()) end = Math.max(end, note.endMs());
        lastNoteEndMs = end;
        int expectedBytes = prepare.get("audioBytes").getAsInt();
        AudioTransfer.requireSize(expectedBytes);
        LocalPlayer who = Minecraft.getInstance().player;
        // With no player, localId stays null, so local strikes are not recorded and performAs does
        // nothing.
        localId = who == null ? null : who.getUUID();
        if (prepare.has("restartLimit")) restartsLeft = prepare.get("restartLimit").getAsInt();
        if (prepare.has("participants")) {
            JsonArray crew = prepare.getAsJsonArray("participants");
            roster = new UUID[crew.size()];
            for (int i = 0; i < roster.length; i++) {
                JsonObject seat = crew.get(i).getAsJsonObject();
                roster[i] = UUID.fromString(seat.get("id").getAsString());
                band.put(roster[i], new RemotePerformer(
                        Instrument.valueOf(seat.get("instrument").getAsString())));
            }
        }
        // Cached bytes are used only when the server advertised a hash and the cached length
        // equals the announced size; otherwise a transfer is opened and the audio requested.
        String advertised = prepare.has("audioHash") ? prepare.get("audioHash").getAsString() : null;
        byte[] cached = advertised == null ? null : AudioCache.client().get(advertised);
        if (cached != null && cached.length == expectedBytes) {
            status = I18n.get("session.juke.preparingAudio");
            // Decoding runs on the common pool; tick() collects the result.
            decoding = CompletableFuture.supplyAsync(() -> SongAudio.decode(cached));
            send(Messages.message("audio_have", id));
        } else {
            transfer = new AudioTransfer(expectedBytes, advertised);
            send(Messages.message("audio_need", id));
        }
    }

    public void audio(Wire.Audio payload) {
        // Chunks are ignored when no transfer is open: cached audio was used, the transfer already
        // finished, or the audio was closed.
        if (transfer == null) return;
        if (!transfer.accept(payload)) {
            status = I18n.get("session.juke.loadingSongProgress", transfer.percent());
            return;
        }
        status = I18n.get("session.juke.preparingAudio");
        // Clearing the transfer makes any later chunk a no-op.
        decoding = transfer.finish(SongAudio::decode);
        transfer = null;
    }

    public void message(JsonObject msg) {
        // Messages arriving after a cancel or a leave acknowledgement are dropped.
        if (cancelled || left) return;
        switch (msg.get("type").getAsString()) {
            case "ping" -> {
                // Replies with the server's echo value plus the client's current nanoTime reading.
                JsonObject pong = Messages.message("pong", id);
                pong.addProperty("echo", msg.get("echo").getAsLong());
                pong.addProperty("client", System.nanoTime());
                send(pong);
                status = I18n.get("session.juke.syncingStage");
            }
            case "start" -> {
                starts = msg.get("localStart").getAsLong();
                reference(msg);
                settings.rememberPlayed(chart.id());
                audio.start(starts, settings.volume);
            }
            case "intro_skip" -> {
                starts = msg.get("localStart").getAsLong();
                reference(msg);
                introSkipped = true;
                skipRequested = false;
                // Seeks to the later of the target and the time already played, so audio never
                // jumps back; target 12000 with 12500 elapsed seeks to 12500.
                int target = msg.get("targetMs").getAsInt();
                int elapsed = (int) ((System.nanoTime() - starts) / 1_000_000L);
                audio.seek(Math.max(target, elapsed));
            }
            case "board" -> board = msg.getAsJsonArray("rows");
            case "restart" -> {
                if (msg.has("restartsLeft")) restartsLeft = msg.get("restartsLeft").getAsInt();
                // restartFrom runs first so that reference() falls back to the new start, not the
                // old one.
                restartFrom(msg.get("localStart").getAsLong());
                reference(msg);
            }
            case "restart_denied" -> {
                // Clearing the latch lets beginRestartHold start a fresh hold.
                restarting = false;
                restartLatch = false;
                restartGesture.reset();
                status = ClientMessages.reason(msg);
            }
            case "perform" -> PerformEvents.decode(msg.getAsJsonArray("e"), (who, lane, time) -> {
                // Events with an out-of-range index or a lane outside 0 to 3 are dropped; the
                // local player's own echoes are skipped because input() already records them.
                if (who < 0 || who >= roster.length || lane < 0 || lane >= 4) return;
                if (roster[who].equals(localId)) return;
                RemotePerformer remote = band.get(roster[who]);
                if (remote != null) remote.lastPress[lane] = time;
            });
            case "finish" -> {
                board = msg.getAsJsonArray("rows");
                personalBest = msg.get("personalBest").getAsBoolean();
                finished = true;
                finishedAt = System.nanoTime();
                resetGestures();
                engine.finish();
                closeAudio();
            }
            case "cancel" -> {
                status = ClientMessages.reason(msg);
                cancelled = true;
                finishedAt = System.nanoTime();
                resetGestures();
                closeAudio();
            }
            case "leave_ack" -> {
                left = true;
                status = I18n.get("session.juke.leftMatch");
                closeAudio();
            }
            default -> throw new IllegalArgumentException("Unknown server message");
        }
    }

    /**
     * Without a referenceStart field, the shared clock equals the local clock.
     */
    private void reference(JsonObject msg) {
        referenceStart = msg.has("referenceStart") ? msg.get("referenceStart").getAsLong() : starts;
    }

    public int time() {
        return clock(starts);
    }

    /// Clock on the shared timeline, used to animate the other performers.
    private int sharedTime() {
        return clock(referenceStart);
    }

    /**
     * Milliseconds since the origin minus the calibration offset; 1500 ms after the origin with an
     * offset of 40 reads 1460.
     */
    private int clock(long origin) {
        if (origin == 0L) return UNSTARTED_MS;
        int elapsed = (int) ((System.nanoTime() - origin) / 1_000_000L);
        // The calibration offset shifts the judged time.
        return elapsed - settings.offsetMs;
    }

    private boolean active() {
        return !finished && !cancelled && !leaving && !restarting;
    }

    /**
     * Order per call: take finished decoding once and report loaded, let the audio check itself,
     * expire an unanswered restart, poll both gestures, then advance the engine once the match has
     * started.
     */
    public void tick() {
        if (decoding != null && decoding.isDone()) {
            // join throws a CompletionException if decoding failed.
            audio = decoding.join();
            decoding = null;
            send(Messages.message("loaded", id));
        }
        if (audio != null) audio.check();
        long now = System.nanoTime();
        if (restarting && now - restartRequestedAt > RESTART_ACK_TIMEOUT_NANOS) {
            LoggerFactory.getLogger("juke").warn("The server never confirmed the restart of {}; playing on", id);
            restarting = false;
            restartGesture.reset();
        }
        if (active() && leaveGesture.update(now)) requestLeave();
        if (active() && restartGesture.update(now)) {
            // A completed restart hold that is no longer allowed is reset rather than kept full.
            if (canRestart()) requestRestart();
            else restartGesture.reset();
        }
        if (starts != 0L && active()) engine.advance(time());
    }

    public void input(int lane, boolean down) {
        // Input times never move backwards.
        int time = Math.max(lastInput, time());
        // Rejects input before start, outside the chart's time span, while inactive, or when the
        // lane is already in that state, so repeated downs or ups are not sent twice.
        if (starts == 0L || time < 0 || time > chart.durationMs() || !active() || engine.down(lane) == down) return;
        lastInput = time;
        engine.input(lane, down, time);
        // Only presses are stored in the local performer's strike history, on the local clock.
        if (down && localId != null) {
            RemotePerformer self = band.get(localId);
            if (self != null) self.lastPress[lane] = time;
        }
        JsonObject msg = Messages.message("input", id);
        msg.addProperty("lane", lane);
        msg.addProperty("down", down);
        msg.addProperty("time", time);
        msg.addProperty("seq", sequence++);
        send(msg);
    }

    /**
     * Unlike canSkipIntro, ignores a skip that was sent but not yet confirmed.
     */
    boolean canSkipIntroRequested() {
        return starts != 0L && !restarting
                && IntroSkipPolicy.available(chart, time(), introSkipped);
    }

    public boolean canSkipIntro() {
        return starts != 0L && !restarting
                && IntroSkipPolicy.available(chart, time(), introSkipped || skipRequested);
    }

    public boolean requestIntroSkip() {
        if (!canSkipIntro()) return false;
        skipRequested = true;
        send(Messages.message("intro_skip", id));
        return true;
    }

    /// Lets go of every lane and ends both hold gestures.
    public void release() {
        // Lanes already up are skipped by input() itself.
        for (int lane = 0; lane < 4; lane++) input(lane, false);
        endLeaveHold();
        endRestartHold();
    }

    public void beginLeaveHold() {
        if (active()) leaveGesture.press(System.nanoTime());
    }

    public void endLeaveHold() {
        // Once leaving, the gesture is left untouched; leaveProgress reports full anyway.
        if (!leaving) leaveGesture.release();
    }

    public float leaveProgress() {
        return leaving ? 1f : leaveGesture.progress(System.nanoTime());
    }

    public void beginRestartHold() {
        // The latch, set by requestRestart and cleared when the key is released or the restart is
        // denied, stops a still-held key from starting another restart.
        if (!restartLatch && canRestart()) restartGesture.press(System.nanoTime());
    }

    public void endRestartHold() {
        restartLatch = false;
        if (!restarting) restartGesture.release();
    }

    public float restartProgress() {
        return restarting ? 1f : restartGesture.progress(System.nanoTime());
    }

    /// Only while the song is playing, the session is active and restarts remain.
    private boolean canRestart() {
        // Uses raw elapsed time without the offset; with a 90000 ms chart, 90000 ms elapsed is
        // already too late.
        if (starts == 0L || restartsLeft == 0 || !active()) return false;
        long elapsedMs = (System.nanoTime() - starts) / 1_000_000L;
        return elapsedMs >= 0 && elapsedMs < chart.durationMs();
    }

    /// Null for players who are not in the band.
    public PerformerAnimation.Pose poseFor(UUID who) {
        RemotePerformer performer = band.get(who);
        if (performer == null) return null;
        return PerformerAnimation.sample(timeOf(who), chart.bpm(), performer.lastPress, firstNoteMs, lastNoteEndMs);
    }

    public BandAnimation.Arms armsFor(UUID who) {
        RemotePerformer performer = band.get(who);
        if (performer == null) return null;
        return BandAnimation.sample(performer.instrument, timeOf(who), performer.lastPress, firstNoteMs, lastNoteEndMs);
    }

    public BandAnimation.DrumBody drumBodyFor(UUID who) {
        RemotePerformer performer = band.get(who);
        if (performer == null) return null;
        return BandAnimation.drumBody(timeOf(who), chart.bpm(), performer.lastPress, firstNoteMs, lastNoteEndMs);
    }

    // Our own strikes run on our clock; everyone else's on the shared clock.
    private int timeOf(UUID who) {
        return who.equals(localId) ? time() : sharedTime();
    }

    public Instrument instrumentFor(UUID who) {
        RemotePerformer performer = band.get(who);
        return performer == null ? null : performer.instrument;
    }

    /// Switches the local player's instrument, keeping the strike history.
    void performAs(Instrument instrument) {
        if (localId == null) return;
        RemotePerformer next = new RemotePerformer(instrument);
        RemotePerformer old = band.get(localId);
        if (old != null) System.arraycopy(old.lastPress, 0, next.lastPress, 0, next.lastPress.length);
        band.put(localId, next);
    }

    void requestLeave() {
        // Release held lanes before leaving.
        engine.releaseAll(starts == 0L ? 0 : Math.max(0, time()));
        leaving = true;
        status = I18n.get("session.juke.leavingMatch");
        send(Messages.message("leave", id));
    }

    /**
     * Releases held lanes before marking the restart so the engine holds no open notes when the
     * request goes out.
     */
    private void requestRestart() {
        restartLatch = true;
        engine.releaseAll(Math.max(0, time()));
        restarting = true;
        restartRequestedAt = System.nanoTime();
        status = I18n.get("session.juke.restartingMatch");
        send(Messages.message("restart", id));
    }

    /**
     * Resets only the local player's strike history; other performers keep theirs. cancelled is
     * left as it is.
     */
    private void restartFrom(long localStart) {
        starts = localStart;
        engine.reset();
        RemotePerformer self = localId == null ? null : band.get(localId);
        if (self != null) Arrays.fill(self.lastPress, NEVER_MS);
        board = new JsonArray();
        restarting = false;
        personalBest = false;
        leaving = false;
        finished = false;
        introSkipped = false;
        skipRequested = false;
        lastInput = NEVER_MS;
        sequence = 0;
        resetGestures();
        status = I18n.get("session.juke.syncingStage");
        // Audio restarts only when it has already been decoded.
        if (audio != null) audio.start(starts, settings.volume);
    }

    private void resetGestures() {
        // Clearing restarting here means a finish, cancel or close also ends a pending restart.
        restarting = false;
        leaveGesture.reset();
        restartGesture.reset();
    }

    /// Ends the session locally and reports the reason to the server.
    public void fail(String reason) {
        status = reason;
        cancelled = true;
        finishedAt = System.nanoTime();
        resetGestures();
        closeAudio();
        ClientMessages.sendError(backend, id, reason);
    }

    /**
     * Audio still decoding is closed once it completes; dropping the transfer makes audio() ignore
     * later chunks.
     */
    private void closeAudio() {
        if (audio != null) {
            audio.close();
            audio = null;
        }
        if (decoding != null) {
            // thenAccept runs only when decoding succeeds.
            decoding.thenAccept(SongAudio::close);
            decoding = null;
        }
        transfer = null;
    }

    private void send(JsonObject json) {
        backend.send(json);
    }

    @Override
    public void close() {
        resetGestures();
        closeAudio();
    }

    /**
     * One entry per band member, the local player included; lastPress holds the latest press time
     * of each of the four lanes.
     */
    public static final class RemotePerformer {
        public final Instrument instrument;
        public final int[] lastPress = new int[4];

        RemotePerformer(Instrument instrument) {
            this.instrument = instrument;
            Arrays.fill(lastPress, NEVER_MS);
        }
    }
}
