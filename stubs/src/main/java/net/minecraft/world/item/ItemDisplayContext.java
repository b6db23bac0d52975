// Stand-in for Minecraft's ItemDisplayContext, written from Juke's calls; not the game's code.
package net.minecraft.world.item;

/** Where an item is shown. */
public enum ItemDisplayContext {
    HEAD, THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND
}
