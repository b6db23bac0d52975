package dev.juke.chart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Tells Ogg Vorbis from MP3 by their bytes and measures their length; pure Java, as it runs on servers too. */
public final class AudioProbe {
    /** The supported formats, in the order the library looks for them beside a chart. */
    public enum Format {
        OGG("ogg"), MP3("mp3");

        public final String extension;

        Format(String extension) {
            this.extension = extension;
        }
    }

    /** Bytes read from a file to recognise it. */
    private static final int HEAD_BYTES = 64;
    /** How far past an ID3v2 tag the first MPEG frame is looked for. */
    private static final int MP3_SEARCH_BYTES = 64 * 1024;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    private AudioProbe() {}

    /** The format of the audio, or null when it is neither. */
    public static Format formatOf(byte[] audio) {
        if (audio == null || audio.length < 4) return null;
        if (vorbisHeader(audio) >= 0) return Format.OGG;
        return firstFrame(audio) >= 0 ? Format.MP3 : null;
    }

    /** The format of a file from its first bytes, or null; an ID3v2 tag alone counts as MP3, since cover art can make it large. */
    public static Format formatOfFile(Path file) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(file)) {
            head = in.readNBytes(HEAD_BYTES);
        }
        if (head.length >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') return Format.MP3;
        return formatOf(head);
    }

    /** The format, or an IllegalArgumentException naming what the audio was for. */
    public static Format require(byte[] audio, String what) {
        Format format = formatOf(audio);
        if (format == null) throw new IllegalArgumentException("Unrecognized " + what + " audio (Ogg Vorbis or MP3 are supported)");
        return format;
    }

    /** The playing time in milliseconds. */
    public static int durationMs(byte[] audio) throws IOException {
        Format format = formatOf(audio);
        if (format == Format.OGG) return oggDurationMs(audio);
        if (format == Format.MP3) return mp3DurationMs(audio);
        throw new IOException("Unrecognized audio (Ogg Vorbis or MP3 are supported)");
    }

    /** Offset of the Vorbis identification packet in the first Ogg page, or -1. */
    private static int vorbisHeader(byte[] b) {
        if (b.length < 27 || !ascii(b, 0, "OggS")) return -1;
        int packet = 27 + (b[26] & 0xFF);
        if (b.length < packet + 16 || b[packet] != 1 || !ascii(b, packet + 1, "vorbis")) return -1;
        return packet;
    }

    private static int oggDurationMs(byte[] b) throws IOException {
        int packet = vorbisHeader(b);
        long rate = le(b, packet + 12, 4);
        if (rate <= 0) throw new IOException("The Ogg Vorbis header has no sample rate");
        // The last page with a granule position holds the total number of samples.
        for (int page = b.length - 27; page >= 0; page--) {
            if (b[page] == 'O' && ascii(b, page, "OggS")) {
                long granule = le(b, page + 6, 8);
                if (granule >= 0) return (int) Math.min(Integer.MAX_VALUE, granule * 1000 / rate);
            }
        }
        throw new IOException("No Ogg page gives the length");
    }

    private static int mp3DurationMs(byte[] b) throws IOException {
        int offset = firstFrame(b);
        long samples = 0;
        int rate = 0;
        while (offset >= 0 && offset + 4 <= b.length && frameHeader(b, offset)) {
            int version = (b[offset + 1] >> 3) & 3;
            boolean mpeg1 = version == 3;
            rate = sampleRate(b, offset);
            int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(b[offset + 2] >> 4) & 0xF];
            int padding = (b[offset + 2] >> 1) & 1;
            samples += mpeg1 ? 1152 : 576;
            offset += (mpeg1 ? 144 : 72) * kbps * 1000 / rate + padding;
        }
        if (samples == 0) throw new IOException("No MPEG audio frames");
        return (int) Math.min(Integer.MAX_VALUE, samples * 1000 / rate);
    }

    /** Offset of the first MPEG Layer III frame: at 0, or after an ID3v2 tag; -1 when there is none. */
    private static int firstFrame(byte[] b) {
        if (b.length >= 10 && ascii(b, 0, "ID3")) {
            int size = ((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F);
            int start = 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
            int end = (int) Math.min(b.length - 4L, (long) start + MP3_SEARCH_BYTES);
            for (int i = start; i <= end; i++) if (frameHeader(b, i)) return i;
            return -1;
        }
        return frameHeader(b, 0) ? 0 : -1;
    }

    private static boolean frameHeader(byte[] b, int i) {
        if (i < 0 || i + 4 > b.length) return false;
        int b1 = b[i + 1] & 0xFF, b2 = b[i + 2] & 0xFF;
        return (b[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0
                && ((b1 >> 3) & 3) != 1 && ((b1 >> 1) & 3) == 1
                && (b2 >> 4) != 0 && (b2 >> 4) != 15 && ((b2 >> 2) & 3) != 3;
    }

    /** 44.1/48/32 kHz for MPEG1, halved for MPEG2 and quartered for MPEG2.5. */
    private static int sampleRate(byte[] b, int i) {
        int version = (b[i + 1] >> 3) & 3;
        int base = MPEG1_RATES[(b[i + 2] >> 2) & 3];
        return version == 3 ? base : version == 2 ? base / 2 : base / 4;
    }

    private static boolean ascii(byte[] b, int at, String text) {
        if (at < 0 || at + text.length() > b.length) return false;
        for (int i = 0; i < text.length(); i++) if (b[at + i] != text.charAt(i)) return false;
        return true;
    }

    /** Little-endian value of {@code count} bytes; eight bytes give a signed long. */
    private static long le(byte[] b, int at, int count) {
        if (at + count > b.length) return -1;
        long value = 0;
        for (int i = count - 1; i >= 0; i--) value = (value << 8) | (b[at + i] & 0xFF);
        return value;
    }
}
