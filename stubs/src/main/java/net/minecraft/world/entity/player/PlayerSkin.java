// Stand-in for Minecraft's PlayerSkin, written from Juke's calls; not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's look: the 64x64 body texture. */
public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {
    }
}
