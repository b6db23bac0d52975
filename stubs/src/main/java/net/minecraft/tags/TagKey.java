// Stand-in for Minecraft's TagKey, written from Juke's calls; not the game's code.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** A named group of blocks (or other entries). */
public record TagKey<T>(Identifier location) {
}
