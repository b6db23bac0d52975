// Stand-in for Minecraft's DefaultPlayerSkin, written from Juke's calls; not the game's code.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skin; the stand-in has one for every player (textures are drawn as plain boxes anyway). */
public final class DefaultPlayerSkin {
    private static final PlayerSkin SKIN = new PlayerSkin(new PlayerSkin.Texture(
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")));

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return SKIN;
    }

    public static PlayerSkin getDefaultSkin() {
        return SKIN;
    }
}
