package dev.juke.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The three payloads of the juke channel: JSON text up to the server ({@link Up}), JSON text
 * down to the client cut into frames ({@link Down}), and song audio chunks ({@link Audio}).
 * Each encodes to bytes and decodes back, throwing IllegalArgumentException on malformed bytes.
 */
public final class Wire {
    /** Characters per downstream frame. */
    public static final int FRAME_CHARS = 8192;
    /** The longest message the assembler rebuilds. */
    public static final int MAX_MESSAGE_CHARS = 8_000_000;
    /** The longest upstream message; client messages are small. */
    public static final int MAX_UP_CHARS = 32_768;
    /** Audio chunks are 24576 bytes, the last one shorter. */
    public static final int MAX_AUDIO_CHUNK = 24_576;

    private Wire() {}

    /** One client-to-server JSON message. */
    public record Up(String json) {
        public byte[] encode() {
            return bytes(out -> writeText(out, json));
        }

        public static Up decode(byte[] data) {
            return read(data, in -> new Up(readText(in, MAX_UP_CHARS)));
        }
    }

    /** One frame of a server-to-client JSON message: part {@code part} of {@code parts}. */
    public record Down(int part, int parts, String text) {
        public byte[] encode() {
            return bytes(out -> {
                out.writeInt(part);
                out.writeInt(parts);
                writeText(out, text);
            });
        }

        public static Down decode(byte[] data) {
            return read(data, in -> new Down(in.readInt(), in.readInt(), readText(in, FRAME_CHARS)));
        }
    }

    /** One chunk of song audio for a match id or a preview token; index counts 0, 1, 2... */
    public record Audio(String session, int index, byte[] bytes) {
        public byte[] encode() {
            return Wire.bytes(out -> {
                writeText(out, session);
                out.writeInt(index);
                out.writeInt(bytes.length);
                out.write(bytes);
            });
        }

        public static Audio decode(byte[] data) {
            return read(data, in -> {
                String session = readText(in, 256);
                int index = in.readInt();
                int length = in.readInt();
                if (length < 0 || length > MAX_AUDIO_CHUNK) throw new IllegalArgumentException("Bad audio chunk size " + length);
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                return new Audio(session, index, bytes);
            });
        }
    }

    /** Cuts a message into frames of at most FRAME_CHARS characters, never inside a surrogate pair. */
    public static List<Down> split(String json) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        do {
            int end = Math.min(json.length(), start + FRAME_CHARS);
            if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
            parts.add(json.substring(start, end));
            start = end;
        } while (start < json.length());
        List<Down> frames = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) frames.add(new Down(i, parts.size(), parts.get(i)));
        return frames;
    }

    /** Rebuilds messages from their frames, which must arrive in order. */
    public static final class Assembler {
        private final StringBuilder text = new StringBuilder();
        private int next;
        private int parts;

        /**
         * Takes the next frame; returns the whole message once its last frame is in, else null.
         * Part 0 starts a new message and drops any partial one.
         */
        public String accept(Down frame) {
            if (frame == null || frame.text() == null || frame.parts() < 1 || frame.part() < 0
                    || frame.part() >= frame.parts() || frame.parts() > MAX_MESSAGE_CHARS / FRAME_CHARS + 1) {
                throw new IllegalArgumentException("Malformed frame");
            }
            if (frame.part() == 0) {
                reset();
                parts = frame.parts();
            } else if (frame.part() != next || frame.parts() != parts) {
                throw new IllegalArgumentException("Frame " + frame.part() + "/" + frame.parts()
                        + " out of order, expected " + next + "/" + parts);
            }
            if (text.length() + frame.text().length() > MAX_MESSAGE_CHARS) throw new IllegalArgumentException("Message too long");
            text.append(frame.text());
            next = frame.part() + 1;
            if (next < parts) return null;
            String message = text.toString();
            reset();
            return message;
        }

        /** Drops a partly received message. */
        public void reset() {
            text.setLength(0);
            next = 0;
            parts = 0;
        }
    }

    private interface Writer {
        void write(DataOutput out) throws IOException;
    }

    private interface Reader<T> {
        T read(DataInput in) throws IOException;
    }

    private static byte[] bytes(Writer writer) {
        var buffer = new ByteArrayOutputStream();
        try {
            writer.write(new DataOutputStream(buffer));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return buffer.toByteArray();
    }

    private static <T> T read(byte[] data, Reader<T> reader) {
        var in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            T value = reader.read(in);
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes in payload");
            return value;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Truncated payload", ex);
        }
    }

    private static void writeText(DataOutput out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readText(DataInput in, int maxChars) throws IOException {
        int length = in.readInt();
        // UTF-8 takes at most three bytes per char.
        if (length < 0 || length > maxChars * 3) throw new IllegalArgumentException("Bad text length " + length);
        byte[] utf8 = new byte[length];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
