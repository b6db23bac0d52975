package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.network.Messages;

import net.minecraft.client.resources.language.I18n;

/** State for the local player's server-created duel wait. The server's
 * session id is kept and sent back verbatim to cancel it. */
public final class DuelWaitSession {
    public final String id;
    public String status;
    public boolean closed;
    /** Whether the server's message asked to return to the menu. */
    public final boolean returnToMenu;

    /** Capture the message's session id before later messages may
     * change the human-readable status. */
    public DuelWaitSession(JsonObject message) {
        this.id = message.get("session").getAsString();
        // menu is optional and defaults to false when absent.
        this.returnToMenu = message.has("menu") && message.get("menu").getAsBoolean();
        this.status = I18n.get("gui.juke.duel.waitingFor", message.get("target").getAsString());
    }

    /** Applies the server's close message; other message types are ignored. */
    public void message(JsonObject message) {
        // Any message without a type field throws here rather than being ignored.
        if (!message.get("type").getAsString().equals("duel_wait_close")) return;
        status = ClientMessages.reason(message);
        closed = true;
        // Timing is client presentation, so it reads the client's own clock.
        closedAt = System.nanoTime();
    }

    /** Ask the server to cancel this wait. */
    public void cancel() {
        ClientConnection.send(Messages.message("duel_cancel", id));
    }

    /** {@link System#nanoTime} when the wait closed; {@code 0} while the
     * wait is open. */
    public long closedAt;
}
