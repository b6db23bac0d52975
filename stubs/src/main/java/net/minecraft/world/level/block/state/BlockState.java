// Stand-in for Minecraft's BlockState, written from Juke's calls; not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A block as the flat world holds it: air or a full solid block, with no fluid and no tags. */
public final class BlockState {
    private static final FluidState NO_FLUID = new FluidState(Fluids.EMPTY);

    private final boolean solid;

    public BlockState(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return !solid;
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return solid;
    }

    public boolean isSuffocating(Level level, BlockPos pos) {
        return solid;
    }

    public FluidState getFluidState() {
        return NO_FLUID;
    }

    public boolean is(TagKey<?> tag) {
        return false;
    }
}
