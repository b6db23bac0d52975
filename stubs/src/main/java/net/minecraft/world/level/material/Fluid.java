// Stand-in for Minecraft's Fluid, written from Juke's calls; not the game's code.
package net.minecraft.world.level.material;

/** A kind of fluid. */
public final class Fluid {
}
