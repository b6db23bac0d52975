package dev.juke.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A player's position before Juke's arena teleport, including dimension and facing. */
record SavedPose(
        ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {}
