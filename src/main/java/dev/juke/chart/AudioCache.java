package dev.juke.chart;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Encoded song audio kept in memory, least recently used first out, bounded by total bytes. */
public final class AudioCache {
    /** The client's cache holds a few songs; each one is at most 16,000,000 bytes. */
    private static final long CLIENT_BYTES = 64L * 1024 * 1024;
    private static final AudioCache CLIENT = new AudioCache(CLIENT_BYTES);

    private final long maxBytes;
    private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;

    public AudioCache(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** The process-wide cache of the client, keyed by audio hash. */
    public static AudioCache client() {
        return CLIENT;
    }

    /** The cached bytes, or null when absent (also for a null key). */
    public synchronized byte[] get(String key) {
        return key == null ? null : entries.get(key);
    }

    /** Stores the bytes, evicting the least recently used entries; audio larger than the whole cache is not kept. */
    public synchronized void put(String key, byte[] audio) {
        var old = entries.remove(key);
        if (old != null) bytes -= old.length;
        if (audio.length > maxBytes) return;
        entries.put(key, audio);
        bytes += audio.length;
        for (Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator(); bytes > maxBytes && it.hasNext(); ) {
            var eldest = it.next();
            bytes -= eldest.getValue().length;
            it.remove();
        }
    }

    /** SHA-256 of the bytes as 64 lowercase hex characters. */
    public static String hash(byte[] audio) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(audio));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
