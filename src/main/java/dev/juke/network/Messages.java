package dev.juke.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.List;

/** Builds and reads the JSON messages both sides exchange: {@code {"type": ..., "session": ...}}. */
public final class Messages {
    private Messages() {}

    /** A new message of the given type for the given session. */
    public static JsonObject message(String type, String session) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("session", session);
        return message;
    }

    /** Adds a translation key and its arguments, shown to the player by the client; returns the same message. */
    public static JsonObject withReason(JsonObject message, String reasonKey, List<String> args) {
        message.addProperty("reasonKey", reasonKey);
        JsonArray array = new JsonArray();
        for (String arg : args) array.add(arg);
        message.add("reasonArgs", array);
        return message;
    }

    /** Reads one message; throws IllegalArgumentException for text that is not a JSON object. */
    public static JsonObject parse(String json) {
        JsonElement element;
        try {
            element = json == null ? null : JsonParser.parseString(json);
        } catch (JsonParseException ex) {
            throw new IllegalArgumentException("Malformed message: " + ex.getMessage(), ex);
        }
        if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("A message must be a JSON object");
        return element.getAsJsonObject();
    }
}
