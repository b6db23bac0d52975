// Stand-in for Minecraft's PlayerInfo, written from Juke's calls; not the game's code.
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** An entry of the server's player list, as a client sees it. */
public class PlayerInfo {
    private final Profile profile;

    public PlayerInfo(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.id());
    }

    /** A player's id and name. */
    public record Profile(UUID id, String name) {
        /** The profile of an offline-mode player: the id derived from the name, as servers give it. */
        public static Profile offline(String name) {
            return new Profile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        }
    }
}
