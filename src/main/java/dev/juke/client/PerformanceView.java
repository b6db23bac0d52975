/*
 * Switches the client to a third-person back camera at a fixed field of view while pinning the
 * player's facing, then puts the saved view back. begin saves the camera type, field of view, yaw
 * and pitch. tick re-applies the saved yaw with level pitch while active. restore brings back the
 * saved settings and the original pitch. The active flag makes begin do nothing while already
 * active and restore do nothing when not active.
 */
package dev.juke.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Owns a temporary third-person camera and field-of-view override, and restores the previous settings. */
final class PerformanceView {
    private static final int PERFORMANCE_FOV = 70;

    private CameraType cameraType;
    private Integer fov;
    private float yaw;
    private float pitch;
    private boolean active;

    /** Captures the player pose and camera settings, then imposes the performance camera. */
    void begin(Minecraft client) {
        if (active || client.player == null) return;
        LocalPlayer player = client.player;
        cameraType = client.options.getCameraType();
        // Boxed, so restore can clear it along with the camera type.
        fov = client.options.fov().get();
        yaw = player.getYRot();
        pitch = player.getXRot();
        active = true;

        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        client.options.fov().set(PERFORMANCE_FOV);
        applyPlayerPose(player);
    }

    void tick(Minecraft client) {
        if (active && client.player != null) applyPlayerPose(client.player);
    }

    float stageYaw() { return yaw; }

    /** Restores every player-visible setting changed by {@link #begin(Minecraft)}. */
    void restore(Minecraft client) {
        if (!active) return;
        if (client.player != null) setRotation(client.player, yaw, pitch);
        client.options.setCameraType(cameraType);
        client.options.fov().set(fov);
        cameraType = null;
        fov = null;
        active = false;
    }

    private void applyPlayerPose(LocalPlayer player) {
        // Pitch is held level while head and body turn to the saved yaw; the previous-tick fields
        // get the same values, so nothing blends from the old pose.
        setRotation(player, yaw, 0f);
        player.setYHeadRot(yaw);
        player.yHeadRotO = yaw;
        player.yBodyRot = yaw;
        player.yBodyRotO = yaw;
    }

    private static void setRotation(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.yRotO = yaw;
        player.setXRot(pitch);
        player.xRotO = pitch;
    }
}
