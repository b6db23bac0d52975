// Stand-in for Minecraft's Level, written from Juke's calls; not the game's code.
package net.minecraft.world.level;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A flat world: solid stone below y=64, air from y=64 up. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            Identifier.fromNamespaceAndPath("minecraft", "dimension"),
            Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    /** The lowest air layer; players stand at this height. */
    public static final int GROUND = 64;

    private static final FluidState NO_FLUID = new FluidState(Fluids.EMPTY);
    private static final BlockState STONE = new BlockState("stone", true, NO_FLUID, Set.of());
    private static final BlockState AIR = new BlockState("air", false, NO_FLUID, Set.of());

    private final ResourceKey<Level> dimension;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND ? STONE : AIR;
    }

    /** Casts the ray down into the ground, if it goes there. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.y < GROUND) {
            return new BlockHitResult(HitResult.Type.BLOCK, from, BlockPos.containing(from.x, from.y, from.z));
        }
        if (to.y >= GROUND) {
            return new BlockHitResult(HitResult.Type.MISS, to, BlockPos.containing(to.x, to.y, to.z));
        }
        Vec3 hit = from.add(to.subtract(from).scale((from.y - GROUND) / (from.y - to.y)));
        return new BlockHitResult(HitResult.Type.BLOCK, hit, BlockPos.containing(hit.x, GROUND - 1, hit.z));
    }
}
