// Stand-in for Minecraft's DataComponentType, written from Juke's calls; not the game's code.
package net.minecraft.core.component;

/** A kind of item data holding values of type T. */
public final class DataComponentType<T> {
}
