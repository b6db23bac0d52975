package dev.juke.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.juke.network.Messages;

import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Message and error helpers shared by all client backends. */
final class ClientMessages {
    /** Longest failure text sent in an error message. */
    static final int MAX_ERROR_CHARS = 300;

    private ClientMessages() {
    }

    /** True when the message answers this session. */
    static boolean about(JsonObject message, String id) {
        JsonElement session = message.get("session");
        // A null id never matches, and a non-primitive session field is ignored instead of
        // throwing.
        return id != null && session != null && session.isJsonPrimitive() && id.equals(session.getAsString());
    }

    /** Resolves a protocol reason against the client locale. */
    static String reason(JsonObject message) {
        JsonArray reasonArgs = message.getAsJsonArray("reasonArgs");
        // A missing reasonArgs means no format arguments; reasonKey itself must be present.
        Object[] args = new Object[reasonArgs == null ? 0 : reasonArgs.size()];
        for (int i = 0; i < args.length; i++) args[i] = reasonArgs.get(i).getAsString();
        return I18n.get(message.get("reasonKey").getAsString(), args);
    }

    /** The failure cause is shown, not its completion wrapper. */
    static String detail(Throwable failure) {
        // Async failures arrive wrapped in CompletionException; the cause carries the useful
        // message.
        var cause = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure;
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    /** Sends an error message, cut to MAX_ERROR_CHARS. */
    static void sendError(ClientBackend backend, String session, String reason) {
        JsonObject message = Messages.message("error", session);
        // A reason shorter than the limit is sent whole.
        message.addProperty("message", reason.substring(0, Math.min(MAX_ERROR_CHARS, reason.length())));
        backend.send(message);
    }

    static void notifyChat(String detail) {
        Minecraft client = Minecraft.getInstance();
        // Without a player, such as at the title screen, the error is dropped.
        if (client.player != null) client.gui.chatListener().handleSystemMessage(
                Component.translatable("gui.juke.error", detail), false);
    }
}
