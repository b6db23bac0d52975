// Stand-in for Minecraft's BlockHitResult, written from Juke's calls; not the game's code.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A ray's end: at a block it hit, or its end point on a miss. */
public class BlockHitResult extends HitResult {
    private final Type type;
    private final BlockPos blockPos;

    public BlockHitResult(Type type, Vec3 location, BlockPos blockPos) {
        super(location);
        this.type = type;
        this.blockPos = blockPos;
    }

    @Override
    public Type getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
