// Stand-in for Minecraft's MusicManager, written from Juke's calls; not the game's code.
package net.minecraft.client.sounds;

/** The game's soundtrack; the stand-in plays none. */
public final class MusicManager {
    public void stopPlaying() {
    }
}
