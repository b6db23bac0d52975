// Stand-in for Minecraft's BlockHitResult, written from Juke's calls; not the game's code.
package net.minecraft.world.phys;

/** A ray's end: at a block it hit, or its end point on a miss. */
public class BlockHitResult extends HitResult {
    private final Type type;

    public BlockHitResult(Type type, Vec3 location) {
        super(location);
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
