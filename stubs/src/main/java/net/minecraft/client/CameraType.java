// Stand-in for Minecraft's CameraType, written from Juke's calls; not the game's code.
package net.minecraft.client;

/** Where the camera sits relative to the player. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK
}
