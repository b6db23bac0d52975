// Stand-in for Minecraft's Level, written from Juke's calls; not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The one world, the flat overworld: solid stone below y=64, air from y=64 up. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(
            Identifier.fromNamespaceAndPath("minecraft", "dimension"),
            Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    /** The lowest air layer; players stand at this height. */
    public static final int GROUND = 64;

    private static final BlockState STONE = new BlockState(true);
    private static final BlockState AIR = new BlockState(false);

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND ? STONE : AIR;
    }

    /** Casts the ray down into the ground, if it goes there. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.y < GROUND) {
            return new BlockHitResult(HitResult.Type.BLOCK, from);
        }
        if (to.y >= GROUND) {
            return new BlockHitResult(HitResult.Type.MISS, to);
        }
        Vec3 hit = from.add(to.subtract(from).scale((from.y - GROUND) / (from.y - to.y)));
        return new BlockHitResult(HitResult.Type.BLOCK, hit);
    }
}
