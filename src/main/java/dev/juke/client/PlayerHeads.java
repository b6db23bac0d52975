package dev.juke.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

/**
 * Skin textures for drawing player heads.
 */
final class PlayerHeads {
    private PlayerHeads() {}

    /** That player's real skin where the tab list still has it; the default skin where it doesn't. */
    static Identifier skin(UUID id) {
        // No connection, as on a menu outside any world, falls back to the default skin.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        // A player no longer in the tab list, having left for instance, gets the default skin for
        // that id.
        if (info == null) return defaultSkin(id);
        return info.getSkin().body().texturePath();
    }

    /** The default skin for {@code id}; needs no connection. */
    static Identifier defaultSkin(UUID id) {
        return DefaultPlayerSkin.get(id).body().texturePath();
    }

    /**
     * The no-id default, for rows without a usable id and when there is no local player.
     */
    private static Identifier defaultSkin() {
        return DefaultPlayerSkin.getDefaultSkin().body().texturePath();
    }

    private static final Map<String, UUID> PARSED = new HashMap<>();

    /** The parse cache is cleared once it holds this many entries. */
    private static final int MAX_PARSED = 512;

    /** The keys a row may name its player under. */
    private static final String[] ID_FIELDS = {"uuid", "playerId"};

    /**
     * Parses a UUID string, caching the result since rows are drawn every frame.
     * The whole cache is dropped once it fills. Returns null for malformed text.
     */
    private static UUID parse(String text) {
        UUID id = PARSED.get(text);
        // Malformed text is never cached, so it is parsed again on every call.
        if (id != null) return id;
        try {
            id = UUID.fromString(text);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        // Clearing everything, rather than evicting one entry, keeps the cache at no more than 512
        // entries.
        if (PARSED.size() >= MAX_PARSED) PARSED.clear();
        PARSED.put(text, id);
        return id;
    }

    /** The skin of the player a row names by id; the default skin when the row names none. */
    static Identifier skin(JsonObject row) {
        // uuid or playerId
        for (String field : ID_FIELDS) {
            JsonElement value = row.get(field);
            // Missing or non-primitive values fall through to the next field.
            if (value == null || !value.isJsonPrimitive()) continue;
            UUID id = parse(value.getAsString());
            if (id != null) return skin(id);
            // The first field that holds a primitive decides: a malformed uuid does not fall back
            // to playerId.
            break;
        }
        return defaultSkin();
    }

    /** Our own skin; the default skin while there is no local player. */
    static Identifier localSkin() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return defaultSkin();
        return player.getSkin().body().texturePath();
    }
}
