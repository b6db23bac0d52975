// Stand-in for Minecraft's DataComponentType, written from Juke's calls; not the game's code.
package net.minecraft.core.component;

/** A named kind of item data holding values of type T. */
public record DataComponentType<T>(String name) {
}
