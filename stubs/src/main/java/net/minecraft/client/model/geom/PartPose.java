// Stand-in for Minecraft's PartPose, written from Juke's calls; not the game's code.
package net.minecraft.client.model.geom;

/** A model part's resting pivot. */
public record PartPose(float x, float y, float z) {
}
