package dev.juke.chart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/** Decodes MP3 to 16-bit PCM through JLayer; only the client plays audio. */
public final class Mp3Audio {
    /** Interleaved, signed, 16-bit little-endian samples. */
    public record Pcm(byte[] samples, int sampleRate, int channels) {}

    /** Decoding stops past this much audio, so a small file at a low bitrate cannot fill the memory. */
    private static final long MAX_MS = 901_000;
    /** Frames decoded and discarded before a window so the bit reservoir is primed. */
    private static final int PRIMING_FRAMES = 2;

    private Mp3Audio() {}

    /** The whole file. */
    public static Pcm decode(byte[] mp3) throws IOException {
        return decode(mp3, 0, -1);
    }

    /** A clip of at most {@code windowMs} from {@code fromMs}; a start at or past the end opens at the top. */
    public static Pcm decodeWindow(byte[] mp3, int fromMs, int windowMs) throws IOException {
        Pcm clip = decode(mp3, Math.max(0, fromMs), windowMs);
        return clip != null ? clip : decode(mp3, 0, windowMs);
    }

    /** Null when the stream ends before {@code fromMs}; a negative window means to the end. */
    private static Pcm decode(byte[] mp3, long fromMs, long windowMs) throws IOException {
        Bitstream stream = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        byte[] out = new byte[64 * 1024];
        int size = 0, rate = 0, channels = 0, frames = 0;
        long position = 0; // sample frames since the start of the stream
        try {
            for (Header header = stream.readFrame(); header != null; header = stream.readFrame()) {
                frames++;
                int frequency = header.frequency();
                int perFrame = header.version() == Header.MPEG1 ? 1152 : 576;
                long start = fromMs * frequency / 1000;
                if (position * 1000 / frequency > MAX_MS) throw new IOException("The audio is longer than 15 minutes");
                if (position + (long) perFrame * (PRIMING_FRAMES + 1) <= start) {
                    // Far before the window: skipped without decoding.
                    stream.closeFrame();
                    position += perFrame;
                    continue;
                }
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
                stream.closeFrame();
                rate = buffer.getSampleFrequency();
                channels = buffer.getChannelCount();
                short[] samples = buffer.getBuffer();
                int count = buffer.getBufferLength() / channels;
                // Only the sample frames inside the window are kept.
                int first = (int) Math.max(0, Math.min(count, start - position));
                int last = count;
                if (windowMs >= 0) {
                    long end = start + windowMs * frequency / 1000;
                    last = (int) Math.max(first, Math.min(count, end - position));
                }
                position += count;
                int bytes = (last - first) * channels * 2;
                if (size + bytes > out.length) out = Arrays.copyOf(out, Math.max(size + bytes, out.length * 2));
                for (int i = first * channels; i < last * channels; i++) {
                    out[size++] = (byte) samples[i];
                    out[size++] = (byte) (samples[i] >> 8);
                }
                if (windowMs >= 0 && position >= start + windowMs * frequency / 1000) break;
            }
        } catch (JavaLayerException | RuntimeException e) {
            throw new IOException("Corrupt MP3: " + e, e);
        } finally {
            try {
                stream.close();
            } catch (JavaLayerException ignored) {
                // A byte array stream has nothing to release.
            }
        }
        if (frames == 0) throw new IOException("No MPEG audio frames");
        if (size == 0 && fromMs > 0) return null;
        if (rate == 0) throw new IOException("No MPEG audio frames");
        return new Pcm(Arrays.copyOf(out, size), rate, channels);
    }
}
