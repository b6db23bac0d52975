// Stand-in for Minecraft's Item, written from Juke's calls; not the game's code.
package net.minecraft.world.item;

/** A kind of item. */
public final class Item {
}
