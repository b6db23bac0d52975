// Stand-in for Minecraft's SoundEvent, written from Juke's calls; not the game's code.
package net.minecraft.sounds;

/** A sound the game can play. */
public final class SoundEvent {
}
