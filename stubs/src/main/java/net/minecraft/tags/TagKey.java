// Stand-in for Minecraft's TagKey, written from Juke's calls; not the game's code.
package net.minecraft.tags;

/** A group of blocks (or other entries). */
public final class TagKey<T> {
}
