package dev.juke.client;

import com.google.gson.JsonObject;

import dev.juke.network.Messages;

/** One pending duel request, held client-side until it is accepted or
 * declined. Both answers carry the id of the session that raised it. */
public final class DuelInvite {
    public final String id;
    public final String challengerName;
    public final String title;
    public final String artist;
    public final int stars;

    /**
     * Every field is required; a missing key fails here, in construction.
     */
    public DuelInvite(JsonObject message) {
        id = message.get("session").getAsString();
        challengerName = message.get("challenger").getAsString();
        title = message.get("title").getAsString();
        artist = message.get("artist").getAsString();
        stars = message.get("stars").getAsInt();
    }

    /**
     * Both answers send the same session id with a different message type.
     */
    public void accept() {
        ClientConnection.send(Messages.message("duel_accept", id));
    }

    public void decline() {
        ClientConnection.send(Messages.message("duel_decline", id));
    }
}
