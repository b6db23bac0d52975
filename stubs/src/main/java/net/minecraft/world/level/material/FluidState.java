// Stand-in for Minecraft's FluidState, written from Juke's calls; not the game's code.
package net.minecraft.world.level.material;

/** The fluid a block holds, {@link Fluids#EMPTY} for none. */
public record FluidState(Fluid fluid) {
    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }
}
