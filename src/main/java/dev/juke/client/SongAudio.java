package dev.juke.client;

import dev.juke.chart.AudioProbe;
import dev.juke.chart.Mp3Audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Plays a song's own audio file through the sound card, synchronized to chart time.
 *
 * <p>Ogg Vorbis and MP3 audio are decoded to PCM once. Playback waits until a
 * {@code System.nanoTime()} epoch and skips ahead by any lateness. The line buffer is kept short
 * so scheduled starts and seeks remain responsive.</p>
 */
public final class SongAudio implements AutoCloseable {

    /** Preview clip window in milliseconds. */
    public static final int PREVIEW_WINDOW_MS = 60_000;

    /** Maximum whole-song audio duration. */
    private static final long MAX_AUDIO_MS = 901_000L;

    /** The supported sample-rate range for source audio. */
    private static final int MIN_RATE = 8_000, MAX_RATE = 96_000;

    /** Reused decode chunk size in sample frames for Ogg streaming. */
    private static final int DECODE_CHUNK_FRAMES = 4096;

    /** Bytes written to the line in one chunk — ~23 ms at 44.1 kHz stereo. */
    private static final int WRITE_BYTES = 4096;

    /** Requested line buffer in milliseconds. */
    private static final int LINE_BUFFER_MS = 100;

    /** Decoded interleaved 16-bit little-endian PCM. */
    private final byte[] pcm;

    private final SourceDataLine line;
    private final int rate;

    /** Bytes per frame (channels × 2). */
    private final int frameBytes;

    private volatile boolean closed;

    /** Set once the playback thread has started the line. */
    private volatile boolean started;

    private volatile RuntimeException failure;

    /** Linear output gain in the inclusive range 0..1. */
    private volatile float volume = 0.75F;

    /** Pending client seek target in milliseconds; -1 means no seek is requested. */
    private final AtomicInteger seekMs = new AtomicInteger(-1);

    /** Monotonic start/stop generation used to supersede the current playback thread safely. */
    private final AtomicInteger generation = new AtomicInteger();

    private SongAudio(SourceDataLine line, byte[] pcm, int rate, int channels) {
        this.line = line;
        this.pcm = pcm;
        this.rate = rate;
        this.frameBytes = channels * 2;
    }

    /**
     * Decodes an Ogg Vorbis or MP3 file for playback.
     *
     * @param audio encoded audio file bytes
     * @return a ready {@link SongAudio}, not yet playing
     * @throws IllegalArgumentException for an unreadable format or one guarded against corrupt/hostile input
     * @throws IllegalStateException if no audio device is available
     */
    public static SongAudio decode(byte[] audio) {
        // A zero window means the whole file is decoded rather than a preview clip.
        return decode(audio, 0, 0);
    }

    /**
     * Decodes only the {@link #PREVIEW_WINDOW_MS} clip used by public set previews.
     *
     * @param audio encoded audio file bytes
     * @param fromMs preview clip start in milliseconds
     */
    public static SongAudio decodePreview(byte[] audio, int fromMs) {
        return decode(audio, fromMs, PREVIEW_WINDOW_MS);
    }

    private static SongAudio decode(byte[] audio, int fromMs, int windowMs) {
        AudioProbe.Format format = AudioProbe.require(audio, "song");
        if (format == AudioProbe.Format.MP3) {
            return decodeMp3(audio, fromMs, windowMs);
        }
        return decodeOgg(audio, fromMs, windowMs);
    }

    private static SongAudio decodeMp3(byte[] mp3, int fromMs, int windowMs) {
        try {
            Mp3Audio.Pcm decoded = windowMs > 0
                    ? Mp3Audio.decodeWindow(mp3, fromMs, windowMs)
                    : Mp3Audio.decode(mp3);
            return open(decoded.samples(), decoded.sampleRate(), decoded.channels());
        } catch (IOException ex) {
            throw new IllegalArgumentException("Could not decode the MP3: " + ex.getMessage(), ex);
        }
    }

    private static SongAudio decodeOgg(byte[] ogg, int fromMs, int windowMs) {
        ByteBuffer source = MemoryUtil.memAlloc(ogg.length);
        source.put(ogg).flip();
        long vorbis = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            vorbis = STBVorbis.stb_vorbis_open_memory(source, error, null);
            if (vorbis == MemoryUtil.NULL) {
                throw new IllegalArgumentException("Could not decode the Ogg Vorbis file (error "
                        + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbis.stb_vorbis_get_info(vorbis, STBVorbisInfo.malloc(stack));
            int rate = info.sample_rate();
            int channels = info.channels();
            requireFormat(rate, channels);
            long frames = STBVorbis.stb_vorbis_stream_length_in_samples(vorbis);
            if (frames <= 0) {
                throw new IllegalArgumentException("Could not read the length of the Ogg Vorbis file");
            }
            requireDuration(frames, rate);
            long first = 0;
            long count = frames;
            if (windowMs > 0) {
                // The clip start is converted from milliseconds to frames; for example, 30,000 ms
                // at 44,100 Hz gives frame 1,323,000. Negative starts are treated as 0.
                first = Math.max(0, fromMs) * (long) rate / 1000;
                if (first >= frames) {
                    first = 0; // clip start beyond the file — preview opens at the top
                }
                // The window is capped at the frames left after the start, so a clip near the end
                // is shorter than 60 seconds; 60,000 ms at 44,100 Hz is 2,646,000 frames.
                count = Math.min(frames - first, windowMs * (long) rate / 1000);
                // A seek happens only for a non-zero start; a file opened from the top is already
                // positioned there.
                if (first > 0 && !STBVorbis.stb_vorbis_seek(vorbis, (int) first)) {
                    throw new IllegalArgumentException("Could not seek in the Ogg Vorbis file");
                }
            }
            return open(readOgg(vorbis, channels, count), rate, channels);
        } finally {
            // The decoder and the native copy of the file are released on every path, including
            // the format and length rejections above.
            if (vorbis != MemoryUtil.NULL) {
                STBVorbis.stb_vorbis_close(vorbis);
            }
            MemoryUtil.memFree(source);
        }
    }

    /**
     * Reads up to {@code frames} frames from the decoder into one PCM array, bounded by
     * the duration guard. Loops because one read may decode fewer frames than requested.
     */
    private static byte[] readOgg(long vorbis, int channels, long frames) {
        // toIntExact throws rather than wrapping if the size exceeds an int. The duration guard
        // keeps it within range: 901 s of 96 kHz stereo is 345,984,000 bytes.
        byte[] pcm = new byte[Math.toIntExact(frames * channels * 2L)];
        ShortBuffer out = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] chunk = new short[DECODE_CHUNK_FRAMES * channels];
        while (out.hasRemaining()) {
            int read = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                    vorbis, channels, chunk);
            // The decoder returns 0 at end of stream, which ends the loop even if fewer frames
            // came out than the reported length.
            if (read <= 0) {
                break;
            }
            // The final chunk is clipped so the array never receives more than the requested
            // frames.
            out.put(chunk, 0, Math.min(read * channels, out.remaining()));
        }
        // The position counts shorts, so it is doubled to get bytes. The array is only trimmed
        // when the decoder ended early.
        return out.hasRemaining() ? Arrays.copyOf(pcm, out.position() * 2) : pcm;
    }

    private static void requireFormat(int rate, int channels) {
        if (channels < 1 || channels > 2 || rate < MIN_RATE || rate > MAX_RATE) {
            throw new IllegalArgumentException("Unsupported audio format (mono or stereo, "
                    + (MIN_RATE / 1000) + " to " + (MAX_RATE / 1000) + " kHz)");
        }
    }

    private static void requireDuration(long frames, int rate) {
        // For example, 44,100 Hz × 901 s is 39,734,100 frames, which still passes. One frame more
        // does not.
        if (frames * 1000 / rate > MAX_AUDIO_MS) {
            throw new IllegalArgumentException("The audio is longer than 15 minutes");
        }
    }

    private static SongAudio open(byte[] pcm, int rate, int channels) {
        requireFormat(rate, channels);
        if (pcm.length == 0) {
            throw new IllegalArgumentException("The audio holds no sound");
        }
        // The limits are checked again here because the MP3 path reaches this method without
        // having checked them.
        requireDuration(pcm.length / (channels * 2), rate);
        try {
            AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            // The buffer is 100 ms of audio; at 44,100 Hz stereo that is 44,100 × 2 × 2 / 10 =
            // 17,640 bytes.
            line.open(format, rate * channels * 2 * LINE_BUFFER_MS / 1000);
            return new SongAudio(line, pcm, rate, channels);
        } catch (LineUnavailableException ex) {
            throw new IllegalStateException("No audio device available", ex);
        }
    }

    /**
     * Starts playback at a scheduled wall-clock time.
     *
     * @param epoch {@code System.nanoTime()} at which chart time zero is heard
     * @param volume linear song volume in the inclusive range 0..1
     */
    public void start(long epoch, float volume) {
        startAt(epoch, 0, false, volume);
    }

    /**
     * Plays the preview clip on a loop from the given position — stops with {@link #close()}.
     *
     * @param positionMs clip offset in milliseconds
     */
    public void startPreview(int positionMs, float volume) {
        startAt(System.nanoTime(), positionMs, true, volume);
    }

    private void startAt(long epoch, int positionMs, boolean loop, float volume) {
        this.volume = clamp(volume);
        // The generation is bumped before the line is halted, so the running thread sees that it
        // is stale and exits instead of writing again.
        int generation = this.generation.incrementAndGet();
        halt();
        Thread.ofPlatform().daemon()
                .name(loop ? "juke-preview-audio" : "juke-game-audio")
                .start(() -> play(generation, epoch, positionMs, loop));
    }

    private void play(int generation, long epoch, int positionMs, boolean loop) {
        try {
            // Parking lasts at most 1 ms, so a close or restart during the lead-in is noticed
            // within about a millisecond.
            while (!closed && this.generation.get() == generation && System.nanoTime() < epoch) {
                LockSupport.parkNanos(Math.min(1_000_000L, epoch - System.nanoTime()));
            }
            if (closed || this.generation.get() != generation) {
                return;
            }
            // Lateness past the epoch is skipped rather than played late; 50 ms late at 44,100 Hz
            // skips 2,205 frames.
            long late = Math.max(0L, System.nanoTime() - epoch);
            long requestedFrame = Math.max(0, positionMs) * (long) rate / 1000
                    + late * rate / 1_000_000_000L;
            // The offset is clamped to the data and rounded down to a whole frame, so channels
            // never swap.
            int startOffset = align((int) Math.min(pcm.length, requestedFrame * frameBytes));
            // A start past the end wraps to the beginning instead of playing nothing.
            if (startOffset >= pcm.length) {
                startOffset = 0;
            }
            int offset = startOffset;
            applyGain();
            line.start();
            started = true;
            // Fallback gain scaler used only when the line cannot expose a master-gain control.
            byte[] adjusted = line.isControlSupported(FloatControl.Type.MASTER_GAIN) ? null : new byte[WRITE_BYTES];
            while (!closed && this.generation.get() == generation) {
                // getAndSet consumes each seek request exactly once.
                int requestedMs = seekMs.getAndSet(-1);
                if (requestedMs >= 0) {
                    offset = byteOffset(requestedMs);
                    // Flushing drops the audio still queued from the old position, so the seek is
                    // heard within the short line buffer.
                    line.flush();
                }
                if (offset >= pcm.length) {
                    if (!loop) {
                        line.drain();
                        return; // song finished
                    }
                    // The preview loops back to its own start offset, not to the start of the
                    // clip.
                    offset = startOffset;
                }
                int length = Math.min(WRITE_BYTES, pcm.length - offset);
                int written = write(offset, length, adjusted);
                // A write of nothing on an open line is treated as a failure. A write cut short by
                // close simply ends the loop.
                if (written <= 0 && !closed) {
                    throw new IllegalStateException("Audio output stopped responding");
                }
                offset += written;
            }
        } catch (RuntimeException ex) {
            // Only the current, non-closed playback records a failure, so superseded threads never
            // report errors through check().
            if (!closed && this.generation.get() == generation) {
                failure = ex;
            }
        } finally {
            // A playback that ends by itself stops the line; a superseded one leaves it to its
            // successor, for which startAt has already halted it.
            if (!closed && this.generation.get() == generation) {
                halt();
            }
        }
    }

    private void halt() {
        try {
            line.stop();
            line.flush();
        } catch (RuntimeException ex) {
            LoggerFactory.getLogger("juke").warn("Could not stop the audio line", ex);
        }
    }

    /** Applies volume immediately, even while a line write is waiting in the playback thread. */
    public void setVolume(float volume) {
        this.volume = clamp(volume);
        applyGain();
    }

    /** Requests that the next written byte come from {@code positionMs}. */
    public void seek(int positionMs) {
        if (!closed) {
            seekMs.set(Math.max(0, positionMs));
        }
    }

    private void applyGain() {
        if (closed || !line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            return;
        }
        FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        // The linear volume is converted to decibels; 0.5 gives about −6 dB. The 0.001 floor (−60
        // dB) avoids log10(0). The result is clamped to the control's range.
        float db = (float) (20 * Math.log10(Math.max(0.001F, volume)));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
    }

    private int write(int offset, int length, byte[] adjusted) {
        if (adjusted == null) {
            return line.write(pcm, offset, length);
        }
        float level = volume;
        // The length is rounded down to an even count so no half sample is scaled.
        int usable = length - length % 2;
        for (int i = 0; i < usable; i += 2) {
            // Two bytes are reassembled as one little-endian signed sample; only the high byte
            // keeps its sign.
            short value = (short) (pcm[offset + i] & 0xff | pcm[offset + i + 1] << 8);
            short scaled = (short) (value * level);
            adjusted[i] = (byte) scaled;
            adjusted[i + 1] = (byte) (scaled >> 8);
        }
        return line.write(adjusted, 0, usable);
    }

    private int align(int offset) {
        // The offset is rounded down to a frame boundary; with stereo (4 bytes per frame), 10
        // becomes 8.
        return offset - offset % frameBytes;
    }

    private int byteOffset(int positionMs) {
        long frame = positionMs * (long) rate / 1000;
        // Positions past the end clamp to the array length, which the playback loop treats as
        // finished (or looped).
        return align((int) Math.min(pcm.length, frame * frameBytes));
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }

    /** Rethrows a playback failure, if any. */
    public void check() {
        if (failure != null) {
            throw failure;
        }
    }

    /** {@code true} once playback has started on the line (false during the lead-in). */
    public boolean started() {
        return started;
    }

    @Override
    public void close() {
        closed = true;
        // The generation is bumped so the playback thread leaves its loop even while it is parked
        // in the lead-in.
        generation.incrementAndGet();
        line.stop();
        line.flush();
        line.close();
    }
}
