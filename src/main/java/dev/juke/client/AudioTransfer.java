/*
 * Reassembles one audio payload of fixed size from numbered chunks, then verifies it against an
 * expected hash, caches it client-side and decodes it off the calling thread. The constructor
 * fixes the size, accept must see chunks 0, 1, 2 and so on until the buffer is exactly full, and
 * only then may finish run.
 */
package dev.juke.client;

import dev.juke.chart.AudioCache;
import dev.juke.network.Wire;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/** Client-side reassembly of a chunked audio transfer. */
final class AudioTransfer {
    private static final int MIN_AUDIO_BYTES = 4;
    private final byte[] bytes;
    private final String hash;
    private int received;
    /**
     * Index expected next; it advances even when a chunk is rejected.
     */
    private int chunk;

    AudioTransfer(int expectedBytes, String hash) {
        requireSize(expectedBytes);
        bytes = new byte[expectedBytes];
        this.hash = hash;
    }

    static boolean validSize(int bytes) {
        return bytes >= MIN_AUDIO_BYTES && bytes <= 16_000_000;
    }

    static void requireSize(int bytes) {
        if (!validSize(bytes)) throw new IllegalArgumentException("Invalid audio size: " + bytes);
    }

    /** Returns true once the full audio has arrived, rejecting gaps and any other length. */
    boolean accept(Wire.Audio payload) {
        var part = payload.bytes();
        // A chunk out of order, or one that would overrun the expected size, throws.
        if (payload.index() != chunk++ || received + part.length > bytes.length) {
            throw new IllegalArgumentException("Incomplete audio transfer");
        }

        System.arraycopy(part, 0, bytes, received, part.length);
        received += part.length;
        return received == bytes.length;
    }

    int percent() {
        // 4,000,000 of 16,000,000 bytes gives 25.
        return (int) (received * 100L / bytes.length);
    }

    /** Verifies the hash, caches the audio and decodes it on a worker thread. */
    <T> CompletableFuture<T> finish(Function<byte[], T> decode) {
        if (received != bytes.length) throw new IllegalStateException("The audio has not fully arrived");
        return CompletableFuture.supplyAsync(() -> {
            // Without a hash the audio is only decoded; failures here complete the future
            // exceptionally.
            if (hash != null) {
                if (!AudioCache.hash(bytes).equals(hash)) {
                    throw new IllegalArgumentException("The song audio arrived damaged");
                }

                AudioCache.client().put(hash, bytes);
            }

            return decode.apply(bytes);
        });
    }
}
