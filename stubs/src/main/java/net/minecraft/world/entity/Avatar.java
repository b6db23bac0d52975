// Stand-in for Minecraft's Avatar, written from Juke's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player-shaped entity: a body that turns separately from its head, 1.8 blocks tall. */
public abstract class Avatar extends Entity {
    /** Last tick's yaw and pitch, for smoothing between ticks (the stand-in does not smooth). */
    public float yRotO;
    public float xRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    /** Ticks lived. */
    public int tickCount;

    protected Avatar(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    /** The position between last tick's and this one's; the stand-in does not move players smoothly. */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public void tick() {
        tickCount++;
    }
}
