package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.client.platform.ClientPlatform;
import dev.juke.network.Messages;
import dev.juke.network.Wire;

/** The backend of the current connection, chosen on first use. */
final class ClientConnection {
    /** Sends messages to a server that runs Juke. */
    private static final ClientBackend REMOTE =
            message -> ClientPlatform.send(new Wire.Up(message.toString()));

    private static ClientBackend active;

    private ClientConnection() {
    }

    static ClientBackend backend() {
        // Chosen once and kept until disconnect, so a server that gains or loses Juke
        // mid-connection is not noticed.
        if (active == null) active = ClientPlatform.serverHasJuke() ? REMOTE : new LocalBackend();
        return active;
    }

    static void send(JsonObject message) {
        backend().send(message);
    }

    /** The menu opens by asking the backend for it. */
    static void openMenu() {
        send(Messages.message("menu_request", ""));
    }

    static void tick(ClientSession session) {
        // Does nothing before the first send, since no backend is chosen yet.
        if (active != null) active.tick(session);
    }

    /** Closes the backend, so the next connection chooses one again. */
    static void disconnect() {
        if (active != null) active.close();
        active = null;
    }
}
