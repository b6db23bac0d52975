// Stand-in for Minecraft's HumanoidArm, written from Juke's calls; not the game's code.
package net.minecraft.world.entity;

/** An arm. */
public enum HumanoidArm {
    LEFT, RIGHT
}
