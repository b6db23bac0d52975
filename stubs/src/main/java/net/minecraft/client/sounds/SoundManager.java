// Stand-in for Minecraft's SoundManager, written from Juke's calls; not the game's code.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Game sounds are not played by the stand-in. */
public final class SoundManager {
    public void play(SimpleSoundInstance sound) {
    }
}
