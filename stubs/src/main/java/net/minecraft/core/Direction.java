// Stand-in for Minecraft's Direction, written from Juke's calls; not the game's code.
package net.minecraft.core;

/** The six block faces. */
public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
