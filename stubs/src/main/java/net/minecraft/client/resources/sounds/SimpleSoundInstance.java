// Stand-in for Minecraft's SimpleSoundInstance, written from Juke's calls; not the game's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound to play once (the stand-in plays no sounds). */
public final class SimpleSoundInstance {
    /** A user-interface sound, heard at the listener. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance();
    }
}
