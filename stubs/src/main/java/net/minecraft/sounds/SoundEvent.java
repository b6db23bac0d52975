// Stand-in for Minecraft's SoundEvent, written from Juke's calls; not the game's code.
package net.minecraft.sounds;

/** A named sound. */
public record SoundEvent(String name) {
}
