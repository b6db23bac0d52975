// Stand-in for Minecraft's ResourceKey, written from Juke's calls; not the game's code.
package net.minecraft.resources;

/** The id of an entry (e.g. a dimension) within a registry. */
public record ResourceKey<T>(Identifier registry, Identifier location) {
}
