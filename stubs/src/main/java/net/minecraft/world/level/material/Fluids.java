// Stand-in for Minecraft's Fluids, written from Juke's calls; not the game's code.
package net.minecraft.world.level.material;

/** The fluids the mod names. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid LAVA = new Fluid();

    private Fluids() {
    }
}
