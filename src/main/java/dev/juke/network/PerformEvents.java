package dev.juke.network;

import com.google.gson.JsonArray;
import java.util.Arrays;

/**
 * Lane presses relayed to the other players of a match, sent as a flat array of
 * (seat, lane, time) triples.
 */
public final class PerformEvents {
    private PerformEvents() {}

    /** Receives one decoded press. */
    @FunctionalInterface
    public interface Sink {
        void accept(int seat, int lane, int timeMs);
    }

    /** Presses gathered during one tick. */
    public static final class Batch {
        private int[] values = new int[24];
        private int size;

        public void add(int seat, int lane, int timeMs) {
            if (size + 3 > values.length) values = Arrays.copyOf(values, values.length * 2);
            values[size++] = seat;
            values[size++] = lane;
            values[size++] = timeMs;
        }

        public boolean isEmpty() {
            return size == 0;
        }

        public JsonArray toJson() {
            JsonArray array = new JsonArray(size);
            for (int i = 0; i < size; i++) array.add(values[i]);
            return array;
        }

        public void clear() {
            size = 0;
        }
    }

    /** Replays the triples in order; throws IllegalArgumentException for a malformed array. */
    public static void decode(JsonArray events, Sink sink) {
        if (events == null || events.size() % 3 != 0) throw new IllegalArgumentException("Malformed perform events");
        int[] values = new int[events.size()];
        try {
            for (int i = 0; i < values.length; i++) values[i] = events.get(i).getAsInt();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Malformed perform events", ex);
        }
        for (int i = 0; i < values.length; i += 3) sink.accept(values[i], values[i + 1], values[i + 2]);
    }
}
