// Stand-in for Minecraft's BlockPos, written from Juke's calls; not the game's code.
package net.minecraft.core;

/** The integer coordinates of a block. */
public record BlockPos(int getX, int getY, int getZ) {
    /** The block holding the point (coordinates rounded down). */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX + dx, getY + dy, getZ + dz);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }
}
