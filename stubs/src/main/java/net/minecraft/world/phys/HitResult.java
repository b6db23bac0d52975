// Stand-in for Minecraft's HitResult, written from Juke's calls; not the game's code.
package net.minecraft.world.phys;

/** Where a ray stopped, and whether it hit something. */
public abstract class HitResult {
    public enum Type { MISS, BLOCK }

    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public Vec3 getLocation() {
        return location;
    }
}
