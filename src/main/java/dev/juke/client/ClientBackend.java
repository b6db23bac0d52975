package dev.juke.client;

import com.google.gson.JsonObject;

/** The one path every client-to-server message leaves through. */
interface ClientBackend {
    /**
     * Every outgoing message goes through this method, whichever backend is active.
     */
    void send(JsonObject message);

    /** True when answers arrive synchronously. */
    default boolean local() { return false; }

    /** Drives backend-internal timing. */
    default void tick(ClientSession session) {}

    /** Releases backend resources at disconnect. */
    default void close() {}
}
