// Stand-in for Minecraft's DefaultPlayerSkin, written from Juke's calls; not the game's code.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins, one picked per player id. */
public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return skin(NAMES[Math.floorMod(id.hashCode(), NAMES.length)]);
    }

    public static PlayerSkin getDefaultSkin() {
        return skin("steve");
    }

    private static PlayerSkin skin(String name) {
        return new PlayerSkin(new PlayerSkin.Texture(
                Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/" + name + ".png")));
    }
}
