// Stand-in for Minecraft's Direction, written from Juke's calls; not the game's code.
package net.minecraft.core;

/** A block face (the only one Juke names). */
public enum Direction {
    UP
}
