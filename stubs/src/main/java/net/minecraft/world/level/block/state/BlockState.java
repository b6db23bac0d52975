// Stand-in for Minecraft's BlockState, written from Juke's calls; not the game's code.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/** A block as the flat world holds it: air or a full solid block. */
public final class BlockState {
    private final String name;
    private final boolean solid;
    private final FluidState fluid;
    private final Set<TagKey<?>> tags;

    public BlockState(String name, boolean solid, FluidState fluid, Set<TagKey<?>> tags) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        this.tags = tags;
    }

    public boolean isAir() {
        return !solid && fluid.isEmpty();
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return solid;
    }

    public boolean isSuffocating(Level level, BlockPos pos) {
        return solid;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean is(TagKey<?> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
