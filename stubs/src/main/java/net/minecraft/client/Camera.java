// Stand-in for Minecraft's Camera, written from Juke's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The point the world is seen from (a mixin target); the stand-in draws no world, so it has no camera. */
public class Camera {
    /** Where the game puts the camera at the player's eyes each frame. */
    public void alignWithEntity(float partialTick) {
    }

    protected void setRotation(float yRot, float xRot) {
    }

    protected void setPosition(Vec3 position) {
    }
}
