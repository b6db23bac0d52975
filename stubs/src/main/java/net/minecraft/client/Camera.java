// Stand-in for Minecraft's Camera, written from Juke's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The point the world is seen from; it follows the player each frame. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;

    /** Puts the camera at the player's eyes, looking where the player looks. */
    public void alignWithEntity(float partialTick) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        setPosition(player.getPosition(partialTick).add(0, player.getEyeHeight(), 0));
        setRotation(player.getYRot(), player.getXRot());
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }
}
