/*
 * Holds client preferences read once from a JSON file in the config directory and shared through
 * load(). Values read from disk are clamped or reset by sanitize(), and each setter clamps its
 * input before scheduling a save. save() coalesces changes: the first one queues a flush half a
 * second later, and changes made before it runs go into the same write. flush() snapshots the JSON
 * under the instance lock and writes it outside that lock.
 */
package dev.juke.client;

import com.google.gson.JsonParseException;

import dev.juke.chart.SongLibrary;
import dev.juke.io.AtomicFiles;
import dev.juke.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientSettings {
    private static final Logger LOGGER = LoggerFactory.getLogger("juke");
    private static final Path PATH = Platform.configDir().resolve("juke/client.json");
    public static final int MAX_OFFSET_MS = 200;
    public static final float DEFAULT_VOLUME = 0.75f;
    /// Longest chart id accepted from the settings file.
    private static final int MAX_CHART_ID_CHARS = 200;
    private static final long SAVE_DELAY_MS = 500L;
    /**
     * Runs each task half a second after submission on the common pool.
     */
    private static final Executor SAVER =
            CompletableFuture.delayedExecutor(SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    private static ClientSettings shared;

    /// Positive values judge inputs earlier.
    public int offsetMs = 0;
    public float volume = DEFAULT_VOLUME;
    public boolean reducedMotion = false;
    /// The chart most recently started.
    public String lastPlayedChartId;
    /**
     * Transient, so it is left out of the saved JSON.
     */
    private transient boolean savePending;

    /**
     * Synchronized so concurrent callers read the file once and share one instance.
     */
    public static synchronized ClientSettings load() {
        if (shared == null) {
            shared = read();
        }
        return shared;
    }

    /**
     * A missing file yields defaults that are saved at once; an empty file, a read error or a
     * parse error yields defaults without saving.
     */
    private static ClientSettings read() {
        if (Files.notExists(PATH)) {
            ClientSettings defaults = new ClientSettings();
            defaults.save();
            return defaults;
        }
        try {
            ClientSettings settings = SongLibrary.JSON.fromJson(Files.readString(PATH), ClientSettings.class);
            if (settings == null) {
                LOGGER.warn("{} is empty; using the default settings", PATH);
                return new ClientSettings();
            }
            settings.sanitize();
            return settings;
        } catch (IOException | JsonParseException ex) {
            LOGGER.error("Could not read {}; using the default settings", PATH, ex);
            return new ClientSettings();
        }
    }

    /**
     * Offset 350 becomes 200, a NaN volume becomes 0.75, and a blank or 201-character chart id
     * becomes null; one warning is logged if anything changed.
     */
    private void sanitize() {
        int offset = Math.clamp(offsetMs, -MAX_OFFSET_MS, MAX_OFFSET_MS);
        float level = Float.isFinite(volume) ? Math.clamp(volume, 0f, 1f) : DEFAULT_VOLUME;
        String chart = lastPlayedChartId == null || lastPlayedChartId.isBlank()
                || lastPlayedChartId.length() > MAX_CHART_ID_CHARS ? null : lastPlayedChartId;
        if (offset != offsetMs || level != volume || !Objects.equals(chart, lastPlayedChartId)) {
            LOGGER.warn("{} held out-of-range values; using offset {} ms, volume {}", PATH, offset, level);
        }
        offsetMs = offset;
        volume = level;
        lastPlayedChartId = chart;
    }

    public synchronized void rememberPlayed(String chartId) {
        // An unchanged id causes no write.
        if (chartId.equals(lastPlayedChartId)) return;
        lastPlayedChartId = chartId;
        save();
    }

    public synchronized void setVolume(float volume) {
        if (!Float.isFinite(volume)) {
            LOGGER.warn("Ignoring a non-finite volume");
            return;
        }
        this.volume = Math.clamp(volume, 0f, 1f);
        save();
    }

    public synchronized void setOffsetMs(int offsetMs) {
        this.offsetMs = Math.clamp(offsetMs, -MAX_OFFSET_MS, MAX_OFFSET_MS);
        save();
    }

    public synchronized void setReducedMotion(boolean reducedMotion) {
        this.reducedMotion = reducedMotion;
        save();
    }

    /// Coalesces changes into one delayed write.
    private synchronized void save() {
        if (savePending) return;
        savePending = true;
        SAVER.execute(this::flush);
    }

    private void flush() {
        String json;
        synchronized (this) {
            // The flag is cleared before the snapshot, so a change made during the write schedules
            // another save.
            savePending = false;
            json = SongLibrary.JSON.toJson(this);
        }
        write(json);
    }

    /**
     * The class lock keeps writes from overlapping.
     */
    private static synchronized void write(String json) {
        try {
            AtomicFiles.writeString(PATH, json);
        } catch (IOException ex) {
            LOGGER.error("Could not save {}", PATH, ex);
        }
    }
}
